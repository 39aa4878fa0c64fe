/*
 * Log entry of a kind and optional text; toString drops the ": " part when the text is null.
 */
package unnamed;

import com.raltevan.sdk.miura.logging.LogsEnum;

public class ex {

	private final LogsEnum a;

	private final String b;

	public ex(LogsEnum a, String b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public String toString() {
		return b == null ? a.name() : a.name() + ": " + b;
	}
}
