package com.raltevan.sdk.miura.errorHandling;

public class NoTlvsFoundException extends Exception {

	public NoTlvsFoundException() {
	}

	public NoTlvsFoundException(String message) {
		super(message);
	}
}
