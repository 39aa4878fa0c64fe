/*
 * Holds a tag as hex text, uppercased so that b() comparisons ignore case.
 */
package unnamed;

public class ew {

	private final String a;

	public ew(String a) {
		this.a = a.toUpperCase();
	}

	public String b() {
		return a;
	}
}
