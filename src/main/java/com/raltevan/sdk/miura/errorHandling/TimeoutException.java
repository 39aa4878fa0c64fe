/*
 * Unchecked and message-less, so it passes through methods without throws clauses.
 */
package com.raltevan.sdk.miura.errorHandling;

public class TimeoutException extends RuntimeException {
}
