/*
 * Message subtype; a cancelled tip entry in the tests yields one.
 */
package unnamed;

import com.raltevan.sdk.miura.messages.Message;

public class ez extends Message {

	public ez(String message) {
		super(message);
	}
}
