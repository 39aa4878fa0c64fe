package unnamed;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.logging.LogsEnum;

import java.util.ArrayList;
import java.util.List;

/** The PED's commands. */
public class dg {

	/** The log entries of the last command built. */
	public static final List<ex> b = new ArrayList<ex>();

	private static di a(int cla, int ins, int p1, int p2, byte[] data) {
		di command = new di(cla, ins, p1, p2, data);
		b.clear();
		b.add(new ex(LogsEnum.log_request, ISOUtil.hexString(command.a())));
		return command;
	}

	/** Reset device. */
	public static di a() {
		return a(0xD0, 0x00, 0x00, 0x00, null);
	}

	/** Reset and reboot. */
	public static di b() {
		return a(0xD0, 0x00, 0x01, 0x00, null);
	}

	/** P2PE status. */
	public static di c() {
		return a(0xEE, 0xE0, 0x00, 0x00, null);
	}

	/** Get configuration. */
	public static di d() {
		return a(0xD0, 0x01, 0x00, 0x00, null);
	}

	/** Battery status. */
	public static di e() {
		return a(0xD0, 0x62, 0x00, 0x00, null);
	}

	/** P2PE initialise. */
	public static di f() {
		return a(0xEE, 0xE1, 0x00, 0x00, null);
	}

	/** P2PE import keys. */
	public static di g() {
		return a(0xEE, 0xE2, 0x00, 0x00, null);
	}

	/** Continue transaction, no host data. */
	public static di h() {
		return a(0xDE, 0xD2, 0x00, 0x00, null);
	}

	/** Read the system clock. */
	public static di i() {
		return a(0xD0, 0x10, 0x00, 0x00, null);
	}

	/** Abort. */
	public static di j() {
		return a(0xD0, 0xFF, 0x00, 0x00, null);
	}

	/** Disconnect. */
	public static di k() {
		return a(0xD0, 0x03, 0x00, 0x00, null);
	}

	/** Display text. */
	public static di a(byte[] text) {
		return a(0xD2, 0x01, 0x00, 0x00, text);
	}

	/** Keyboard status; P1 1 reports key presses. */
	public static di a(byte p1) {
		return a(0xD0, 0x61, p1, 0x00, null);
	}

	/** Card status; P1 1 answers the state only, other values also report card events. */
	public static di a(byte[] data, byte p1) {
		return a(0xD0, 0x60, p1, 0x00, data);
	}

	/** System log: 00 00 archives it, 00 01 removes it. */
	public static di a(byte p1, byte p2) {
		return a(0xD0, 0xE1, p1, p2, null);
	}

	/** Select file: P1 00 for reading, 01 for writing. */
	public static di a(byte p1, byte p2, byte[] name) {
		return a(0x00, 0xA4, p1, p2, name);
	}

	/** Read binary. */
	public static di a(int offset, int length) {
		return a(0x00, 0xB0, 0x00, 0x00, new byte[] {(byte) (offset >> 24), (byte) (offset >> 16),
				(byte) (offset >> 8), (byte) offset, (byte) length});
	}

	/** Numeric entry. */
	public static di b(byte[] tlv) {
		return a(0xD2, 0x04, 0x00, 0x00, tlv);
	}

	/** Stream binary; P1 1 for the last chunk. */
	public static di b(byte p1, byte p2, byte[] tlv) {
		return a(0x00, 0xD7, p1, p2, tlv);
	}

	/** Online PIN. */
	public static di g(byte[] tlv) {
		return a(0xDE, 0xD6, 0x00, 0x00, tlv);
	}

	/** Start transaction. */
	public static di h(byte[] tlv) {
		return a(0xDE, 0xD1, 0x00, 0x00, tlv);
	}

	/** Continue transaction with host data. */
	public static di i(byte[] tlv) {
		return a(0xDE, 0xD2, 0x00, 0x00, tlv);
	}

	/** Set the system clock. */
	public static di j(byte[] tlv) {
		return a(0xD0, 0x10, 0x01, 0x00, tlv);
	}
}
