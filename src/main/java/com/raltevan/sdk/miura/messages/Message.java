/*
 * Immutable wrapper for one text; getMessage and toString both return it, null included.
 */
package com.raltevan.sdk.miura.messages;

public class Message {

	private final String message;

	public Message(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
