package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** A constructed TLV (a template): its value is its children encoded. */
public class er extends eq {

	private final List<eq> c;

	er(ew tag, List<eq> children) {
		super(tag, encode(children));
		this.c = children;
	}

	private static byte[] encode(List<eq> children) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (eq t : children) {
			byte[] b = t.b();
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** The first TLV below this one with that tag, at any depth, or null. */
	public eq a(ew tag) {
		return eq.a(c, tag);
	}

	@Override
	public List<eq> g() {
		return c;
	}
}
