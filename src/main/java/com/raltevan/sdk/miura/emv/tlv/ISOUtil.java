/*
 * Converts between hex text and bytes. hex2byte takes two characters per byte, so an odd trailing
 * character is ignored. hexString writes two uppercase digits per byte, e.g. {0x0A, (byte) 0xFF}
 * gives "0AFF".
 */
package com.raltevan.sdk.miura.emv.tlv;

public class ISOUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static byte[] hex2byte(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String hexString(byte[] b) {
		return hexString(b, 0, b.length);
	}

	public static String hexString(byte[] b, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++)
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		return sb.toString();
	}
}
