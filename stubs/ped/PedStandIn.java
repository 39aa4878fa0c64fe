// A stand-in for the PIN entry device (PED), for the tests and the example: no PED is attached here.
// It answers the commands of the PED link (../shared/ped-protocol.md) from its own state and settings.
package ped;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import unnamed.dj;
import unnamed.eq;
import unnamed.ew;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PedStandIn {

	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyMMddHHmmss");

	private static final int OK = 0x9000;

	private final Properties set = new Properties();

	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private final StringBuilder log = new StringBuilder();

	private final SecureRandom random = new SecureRandom();

	private Duration clock = Duration.ZERO;

	private int p2pe;

	private int cardState;

	private boolean keyReports;

	private String selected;

	private int atc;

	private boolean afterCashbackCheck;

	private byte[] amount, type, currency, date, time, unpredictable;

	private OutputStream out;

	public PedStandIn(Properties settings) {
		set.setProperty("battery", "75");
		set.setProperty("p2peStatus", "02");
		set.setProperty("p2peStatusError", "");
		set.setProperty("p2peImportError", "");
		set.setProperty("terminalId", "PED00001");
		set.setProperty("mpiName", "MPI");
		set.setProperty("mpiVersion", "1-52");
		set.setProperty("osName", "PED-OS");
		set.setProperty("osVersion", "7-4");
		// chip, swipe, unusable (chip not usable), cancel (no card, the cancel key) or inserted
		set.setProperty("card", "chip");
		set.setProperty("track2", "4000123412341234=29122011000012300000");
		set.setProperty("maskedTrack2", "400012******1234=2912");
		set.setProperty("cardholder", "TEST/CARDHOLDER");
		set.setProperty("ksn", "FFFF9876543210E00001");
		set.setProperty("aid", "F0000000011010");
		set.setProperty("label", "TEST CARD");
		set.setProperty("auc", "FF00");
		set.setProperty("terminalCountry", "0826");
		set.setProperty("issuerCountry", "0826");
		set.setProperty("tvr", "0000000000");
		// PIN block (hex); empty: no PIN entered
		set.setProperty("pinBlock", "");
		set.setProperty("pinKsn", "FFFF9876543210E00002");
		// online, approved, declined, cashback, or an error SW such as 9F25
		set.setProperty("chipResult", "online");
		// the digits entered at numeric entry, or cancel
		set.setProperty("numericEntry", "");
		// empty: the PIN block and KSN; else the one byte answered (08 cancelled)
		set.setProperty("onlinePin", "");
		set.putAll(settings);
		p2pe = Integer.parseInt(s("p2peStatus"), 16);
		cardState = s("card").equals("inserted") ? 0x0300 : 0;
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		if (args.length > 1)
			try (InputStream in = new FileInputStream(args[1])) {
				settings.load(in);
			}
		PedStandIn ped = new PedStandIn(settings);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1,
				InetAddress.getLoopbackAddress())) {
			System.out.println("PED stand-in listening on " + server.getLocalSocketAddress());
			while (true)
				try (Socket socket = server.accept()) {
					ped.serve(socket.getInputStream(), socket.getOutputStream());
				}
		}
	}

	private String s(String key) {
		return set.getProperty(key);
	}

	private byte[] ascii(String key) {
		return s(key).getBytes();
	}

	/** Answers one connection's commands until it closes. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		this.out = out;
		while (true) {
			byte[] head = read(in, 3);
			if (head == null)
				return;
			byte[] body = read(in, (head[2] & 0xFF) + 1);
			if (body == null)
				return;
			byte[] data = body.length > 5 ? Arrays.copyOfRange(body, 5, 5 + (body[4] & 0xFF)) : new byte[0];
			try {
				handle(ISOUtil.hexString(body, 0, 4), data, in);
			} catch (Exception e) {
				answer(null, 0x6F00);
			}
		}
	}

	private static byte[] read(InputStream in, int length) throws IOException {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			int c = in.read();
			if (c < 0)
				return null;
			b[i] = (byte) c;
		}
		return b;
	}

	private void handle(String command, byte[] data, InputStream in) throws Exception {
		if (!command.startsWith("D0E1"))
			log.append(command).append(command.startsWith("D201") ? " " + new String(data) : "").append('\n');
		String p1 = command.substring(4, 6);
		switch (command.substring(0, 4)) {
		case "D201": // display text
		case "D0FF": // abort
		case "D003": // disconnect
			answer(null, OK);
			break;
		case "D061":
			keyReports = p1.equals("01");
			answer(null, OK);
			break;
		case "D062":
			answer(e1(eq.a(dj.bX, Integer.parseInt(s("battery")))), OK);
			break;
		case "EEE0":
			if (s("p2peStatusError").isEmpty())
				answer(e1(eq.a(dj.by, p2pe)), OK);
			else
				answer(null, Integer.parseInt(s("p2peStatusError"), 16));
			break;
		case "EEE1":
			p2pe |= 0x01;
			answer(null, OK);
			break;
		case "EEE2":
			if (s("p2peImportError").isEmpty()) {
				p2pe |= 0x02;
				answer(null, OK);
			} else
				answer(null, Integer.parseInt(s("p2peImportError"), 16));
			break;
		case "D000":
			if (p1.equals("01")) {
				answer(null, OK);
				send(software("os").b(), OK, true);
			} else
				answer(e1(eq.a(dj.ao, ascii("terminalId")), software("mpi"), software("os")), OK);
			break;
		case "D001":
			answer(e1(software("mpi"), software("os")), OK);
			break;
		case "D010":
			if (p1.equals("01")) {
				List<eq> tlvs = eq.a(data, true);
				clock = Duration.between(LocalDateTime.now(), LocalDateTime.parse(
						eq.a(tlvs, dj.bV).d() + eq.a(tlvs, dj.bW).d(), CLOCK));
				answer(null, OK);
			} else {
				String now = LocalDateTime.now().plus(clock).format(CLOCK);
				answer(e1(eq.a(dj.bV, now.substring(0, 6)), eq.a(dj.bW, now.substring(6))), OK);
			}
			break;
		case "D0E1":
			if (command.substring(6, 8).equals("01"))
				log.setLength(0);
			else
				files.put(".log", log.toString().getBytes());
			answer(null, OK);
			break;
		case "00A4":
			selected = new String(data);
			if (p1.equals("01")) {
				files.put(selected, new byte[0]);
				answer(null, OK);
			} else if (files.containsKey(selected))
				answer(eq.a(dj.s, Arrays.asList(eq.a(dj.v, String.format("%08X", files.get(selected).length)))).b(), OK);
			else
				answer(null, 0x6A82);
			break;
		case "00B0": {
			byte[] file = files.get(selected);
			int offset = Integer.parseInt(ISOUtil.hexString(data, 0, 4), 16);
			answer(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (data[4] & 0xFF))), OK);
			break;
		}
		case "00D7": {
			List<eq> tlvs = eq.a(data, true);
			int offset = Integer.parseInt(eq.a(tlvs, dj.bu).d(), 16);
			byte[] chunk = read(in, Integer.parseInt(eq.a(tlvs, dj.bv).d(), 16));
			byte[] file = files.get(selected);
			file = Arrays.copyOf(file, Math.max(file.length, offset + chunk.length));
			System.arraycopy(chunk, 0, file, offset, chunk.length);
			files.put(selected, file);
			if (p1.equals("01"))
				answer(e1(eq.a(dj.bx, MessageDigest.getInstance("MD5").digest(file))), OK);
			else
				answer(null, OK);
			break;
		}
		case "D060":
			cardStatus(!p1.equals("01"));
			break;
		case "D204":
			if (s("numericEntry").equals("cancel"))
				answer(null, 0x9F41);
			else
				answer(e1(eq.a(dj.bs, ascii("numericEntry"))), OK);
			break;
		case "DED6":
			if (s("onlinePin").isEmpty())
				answer(e1(eq.a(dj.bB, s("pinBlock")), eq.a(dj.bC, s("pinKsn"))), OK);
			else
				answer(ISOUtil.hex2byte(s("onlinePin")), OK);
			break;
		case "DED1":
			startTransaction(eq.a(data, true));
			break;
		case "DED2":
			eq code = eq.a(eq.a(data, true), new ew("8A"));
			if (afterCashbackCheck)
				answer(eq.a(dj.be, chipData(0x80)).b(), OK);
			else if (code != null && new String(code.f()).equals("00"))
				answer(eq.a(dj.bd, chipData(0x40)).b(), OK);
			else
				answer(eq.a(dj.bf, chipData(0x00)).b(), OK);
			afterCashbackCheck = false;
			break;
		default:
			answer(null, 0x6D00);
		}
	}

	private void cardStatus(boolean events) throws IOException {
		answer(e1(eq.a(dj.d, String.format("%04X", cardState))), OK);
		if (!events || cardState != 0)
			return;
		String card = s("card");
		if (card.equals("cancel")) {
			if (keyReports)
				send(e1(eq.a(dj.bp, 0x1B)), OK, true);
		} else if (card.equals("swipe"))
			send(e1(eq.a(dj.d, "0007"), eq.a(dj.bz, ascii("track2")), eq.a(dj.bA, s("ksn")),
					eq.a(dj.bD, ascii("maskedTrack2"))), OK, true);
		else {
			cardState = card.equals("unusable") ? 0x0100 : 0x0300;
			send(e1(eq.a(dj.d, String.format("%04X", cardState))), OK, true);
		}
	}

	private void startTransaction(List<eq> tlvs) throws IOException, NoSuchAlgorithmException {
		String result = s("chipResult");
		if (result.matches("[0-9A-Fa-f]{4}")) {
			answer(null, Integer.parseInt(result, 16));
			return;
		}
		String now = LocalDateTime.now().plus(clock).format(CLOCK);
		amount = eq.a(tlvs, dj.T).f();
		type = eq.a(tlvs, dj.O).f();
		currency = eq.a(tlvs, dj.m).f();
		date = eq.a(tlvs, dj.bV).f().length > 0 ? eq.a(tlvs, dj.bV).f() : ISOUtil.hex2byte(now.substring(0, 6));
		time = eq.a(tlvs, dj.bW).f().length > 0 ? eq.a(tlvs, dj.bW).f() : ISOUtil.hex2byte(now.substring(6));
		atc++;
		unpredictable = new byte[4];
		random.nextBytes(unpredictable);
		if (!s("pinBlock").isEmpty())
			send(eq.a(dj.b, Arrays.asList(eq.a(dj.bm, 0x02))).b(), OK, true);
		if (result.equals("cashback")) {
			afterCashbackCheck = true;
			answer(eq.a(dj.bc, Arrays.asList(eq.a(dj.al, s("terminalCountry")), eq.a(dj.n, s("issuerCountry")),
					eq.a(dj.Y, s("auc")))).b(), OK);
		} else if (result.equals("approved"))
			answer(eq.a(dj.bd, chipData(0x40)).b(), OK);
		else if (result.equals("declined"))
			answer(eq.a(dj.bf, chipData(0x00)).b(), OK);
		else
			answer(eq.a(dj.be, chipData(0x80)).b(), OK);
	}

	/** The card's and terminal's data for the host, with a cryptogram of the kind that cid names. */
	private List<eq> chipData(int cid) throws NoSuchAlgorithmException {
		boolean pin = !s("pinBlock").isEmpty();
		byte[] counter = {(byte) (atc >> 8), (byte) atc};
		// The cryptogram is the first eight bytes of a SHA-256 hash over the amount, type,
		// currency, date, time, ATC, unpredictable number and cid, with no card key. A real EMV
		// card computes its application cryptogram as a MAC under a key it holds, so these values
		// cannot be checked the way an issuer checks one.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (byte[] b : new byte[][] {amount, type, currency, date, time, counter, unpredictable, {(byte) cid}})
			digest.update(b);
		List<eq> t = new ArrayList<eq>(Arrays.asList(eq.a(dj.x, "1C00"), eq.a(dj.L, s("tvr")), eq.a(dj.bV, date),
				eq.a(dj.bW, time), eq.a(dj.O, type), eq.a(dj.m, currency), eq.a(dj.ay, "E0F8C8"), eq.a(dj.p, "01"),
				eq.a(dj.az, pin ? "420300" : "1F0302"), eq.a(dj.T, amount), eq.a(dj.U, "000000000000"),
				eq.a(dj.af, "06010A03A00000"), eq.a(dj.al, s("terminalCountry")), eq.a(dj.ao, ascii("terminalId")),
				eq.a(dj.as, Arrays.copyOf(digest.digest(), 8)), eq.a(dj.at, cid), eq.a(dj.aB, counter),
				eq.a(dj.aC, unpredictable), eq.a(dj.N, "E800"), eq.a(dj.X, s("aid")), eq.a(dj.f, ascii("label")),
				eq.a(dj.i, ascii("cardholder")), eq.a(dj.bz, ascii("track2")), eq.a(dj.bA, s("ksn")),
				eq.a(dj.bE, ascii("maskedTrack2"))));
		if (pin) {
			t.add(eq.a(dj.bB, s("pinBlock")));
			t.add(eq.a(dj.bC, s("pinKsn")));
		}
		return t;
	}

	private eq software(String which) {
		return eq.a(dj.bh, Arrays.asList(eq.a(dj.aY, ascii(which + "Name")), eq.a(dj.ba, ascii(which + "Version"))));
	}

	private static byte[] e1(eq... tlvs) {
		return eq.a(dj.c, Arrays.asList(tlvs)).b();
	}

	private void answer(byte[] data, int sw) throws IOException {
		send(data, sw, false);
	}

	/** Sends data and SW, chained in packets of at most 254 bytes; unsolicited ones are marked 0x40. */
	private void send(byte[] data, int sw, boolean unsolicited) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		if (data != null)
			payload.write(data);
		payload.write(sw >> 8);
		payload.write(sw);
		byte[] all = payload.toByteArray();
		for (int offset = 0; offset < all.length; offset += 254) {
			int length = Math.min(254, all.length - offset);
			byte[] packet = new byte[length + 4];
			packet[0] = 0x01;
			packet[1] = (byte) ((unsolicited ? 0x40 : 0) | (offset + length < all.length ? 0x01 : 0));
			packet[2] = (byte) length;
			System.arraycopy(all, offset, packet, 3, length);
			for (int i = 0; i < packet.length - 1; i++)
				packet[length + 3] ^= packet[i];
			out.write(packet);
		}
		out.flush();
	}
}
