package unnamed;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One TLV: a tag and its value. */
public class eq {

	private final ew a;

	private final byte[] b;

	eq(ew a, byte[] b) {
		this.a = a;
		this.b = b;
	}

	public static eq a(ew tag, byte[] value) {
		return new eq(tag, value);
	}

	public static eq a(ew tag, String hex) {
		return new eq(tag, ISOUtil.hex2byte(hex));
	}

	/** The value in as few big-endian bytes as it needs, at least one. */
	public static eq a(ew tag, int value) {
		int n = 1;
		while (n < 4 && (value >>> (8 * n)) != 0)
			n++;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (value >>> (8 * (n - 1 - i)));
		return new eq(tag, b);
	}

	public static eq a(ew tag, List<eq> children) {
		return new er(tag, children);
	}

	/** Parses one TLV from the start of the buffer. */
	public static eq a(byte[] data) throws TLVParseException {
		List<eq> list = new ArrayList<eq>();
		a(data, 0, true, list);
		return list.get(0);
	}

	/** Parses the whole buffer; with templates, tags with bit 0x20 in their first byte, into er. */
	public static List<eq> a(byte[] data, boolean templates) throws TLVParseException {
		List<eq> list = new ArrayList<eq>();
		int i = 0;
		while (i < data.length)
			i = a(data, i, templates, list);
		return list;
	}

	private static int a(byte[] d, int i, boolean templates, List<eq> list) throws TLVParseException {
		try {
			int start = i;
			if ((d[i++] & 0x1F) == 0x1F)
				while ((d[i++] & 0x80) != 0)
					;
			ew tag = new ew(ISOUtil.hexString(d, start, i - start));
			int length = d[i++] & 0xFF;
			if (length > 0x82 || length == 0x80)
				throw new TLVParseException("unsupported length at " + (i - 1));
			if (length > 0x80) {
				int n = length - 0x80;
				length = 0;
				while (n-- > 0)
					length = (length << 8) | (d[i++] & 0xFF);
			}
			if (i + length > d.length)
				throw new TLVParseException("value past the end at " + i);
			byte[] value = new byte[length];
			System.arraycopy(d, i, value, 0, length);
			if (templates && (d[start] & 0x20) != 0)
				list.add(new er(tag, a(value, true)));
			else
				list.add(new eq(tag, value));
			return i + length;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new TLVParseException("truncated TLV at " + i);
		}
	}

	/** The first TLV with that tag at any depth, or null. */
	public static eq a(List<eq> tlvs, ew tag) {
		for (eq t : tlvs) {
			if (t.a.b().equals(tag.b()))
				return t;
			eq found = a(t.g(), tag);
			if (found != null)
				return found;
		}
		return null;
	}

	public ew a() {
		return a;
	}

	/** Tag, BER length and value. */
	public byte[] b() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tag = ISOUtil.hex2byte(a.b());
		out.write(tag, 0, tag.length);
		if (b.length > 0xFF) {
			out.write(0x82);
			out.write(b.length >> 8);
		} else if (b.length > 0x7F)
			out.write(0x81);
		out.write(b.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	public String d() {
		return ISOUtil.hexString(b);
	}

	public byte[] f() {
		return b;
	}

	public List<eq> g() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return a.b() + ":" + d();
	}
}
