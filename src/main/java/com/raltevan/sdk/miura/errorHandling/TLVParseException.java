/*
 * Checked exception; eq sets its message to the byte offset where parsing failed.
 */
package com.raltevan.sdk.miura.errorHandling;

public class TLVParseException extends Exception {

	public TLVParseException(String message) {
		super(message);
	}
}
