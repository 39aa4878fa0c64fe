/*
 * Checked and message-less; the tests expect firstMatch to throw it on a primitive first TLV.
 */
package com.raltevan.sdk.miura.errorHandling;

public class NoTlvsFoundException extends Exception {
}
