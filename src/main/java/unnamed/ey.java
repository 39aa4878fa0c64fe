/*
 * Message subtype that adds no state; only its type sets it apart.
 */
package unnamed;

import com.raltevan.sdk.miura.messages.Message;

public class ey extends Message {

	public ey(String message) {
		super(message);
	}
}
