package unnamed;

/** A command to the PED, framed as NAD PCB LEN CLA INS P1 P2 [Lc data] LRC. */
public class di {

	private final byte[] a;

	di(int cla, int ins, int p1, int p2, byte[] data) {
		int length = data == null ? 4 : 5 + data.length;
		a = new byte[length + 4];
		a[0] = 0x01;
		a[2] = (byte) length;
		a[3] = (byte) cla;
		a[4] = (byte) ins;
		a[5] = (byte) p1;
		a[6] = (byte) p2;
		if (data != null) {
			a[7] = (byte) data.length;
			System.arraycopy(data, 0, a, 8, data.length);
		}
		for (int i = 0; i < a.length - 1; i++)
			a[a.length - 1] ^= a[i];
	}

	/** The packet's bytes. */
	public byte[] a() {
		return a;
	}
}
