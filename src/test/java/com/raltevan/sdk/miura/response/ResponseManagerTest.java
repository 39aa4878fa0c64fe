/*
 * Drives ResponseManager over a real loopback TCP connection to a PedStandIn served on a
 * background thread, configured per test with key/value settings. It asserts the HostRequest,
 * Message, log entries and device log that each call leaves. A test may build several managers in
 * turn: connect closes the previous client socket, and each server thread accepts a single
 * connection. Device log lines begin with the CLA INS P1 P2 hex of the commands built in dg, e.g.
 * D0620000 for a battery read.
 */
package com.raltevan.sdk.miura.response;

import static org.junit.Assert.*;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.ErrorsEnum;
import com.raltevan.sdk.miura.errorHandling.NoTlvsFoundException;
import com.raltevan.sdk.miura.request.HostRequest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import ped.PedStandIn;
import unnamed.dj;
import unnamed.eq;
import unnamed.ew;
import unnamed.ex;
import unnamed.ez;

/** Each job of ResponseManager as a caller runs it, against the PED stand-in on a loopback socket. */
public class ResponseManagerTest {

	/**
	 * Fails any test that runs past 60 seconds instead of letting it hang.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private Socket socket;

	@After
	public void close() throws IOException {
		// Only the latest socket is still open here, because connect closes the ones before it.
		if (socket != null)
			socket.close();
	}

	/** Connects to a new stand-in with these settings (key, value, ...). */
	private void connect(String... settings) throws IOException {
		Properties p = new Properties();
		// Settings come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
		// settings[i + 1].
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		final PedStandIn ped = new PedStandIn(p);
		// Port 0 takes any free port, with backlog 1 and bound to loopback only. Binding before
		// the thread starts lets the client connect before accept runs.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// Closes the server and the accepted socket after one session, so each PedStandIn
			// serves one client. An IOException ends the thread quietly, and the test sees it only
			// as a closed or silent link.
			try (ServerSocket s = server; Socket c = s.accept()) {
				ped.serve(c.getInputStream(), c.getOutputStream());
			} catch (IOException e) {
			}
		});
		// A daemon thread cannot keep the JVM alive if the session never ends.
		thread.setDaemon(true);
		thread.start();
		if (socket != null)
			socket.close();
		socket = new Socket(server.getInetAddress(), server.getLocalPort());
		// A read that gets no answer fails after 10 seconds with SocketTimeoutException, well
		// within the 60-second rule.
		socket.setSoTimeout(10000);
	}

	private ResponseManager manager(String... settings) throws IOException {
		connect(settings);
		return new ResponseManager(socket.getInputStream(), socket.getOutputStream(), "");
	}

	private static String hex(String ascii) {
		return ISOUtil.hexString(ascii.getBytes());
	}

	private static void assertMessage(ErrorsEnum expected, ResponseManager manager) {
		assertNotNull("no message", manager.getMessage());
		// Compares texts, not constants, so two constants with the same text would pass for each
		// other here.
		assertEquals(expected.getMessage(), manager.getMessage().getMessage());
	}

	private static String log(ResponseManager manager) {
		// Throws NullPointerException when there is no system log, so systemLog checks the null
		// case directly.
		return new String(manager.getSystemLog());
	}

	@Test
	public void chipPayment() throws IOException {
		ResponseManager manager = manager("pinBlock", "1234567890ABCDEF");
		manager.startTransaction();
		HostRequest request = manager.getHostRequest();
		assertNull(manager.getMessage());
		assertTrue(request.isEMVTransaction() && request.isTransactionApproved() && request.isPinVerifiedFlag());
		assertEquals(hex("4000123412341234=29122011000012300000"), request.getTrack2());
		assertEquals(hex("400012******1234=2912"), request.getMaskedTrack());
		assertEquals("FFFF9876543210E00001", request.getKsn());
		assertEquals(hex("TEST/CARDHOLDER"), request.getCardHolderName());
		assertEquals("1234567890ABCDEF", request.getPinData());
		assertEquals("FFFF9876543210E00002", request.getPinKsn());
		String icc = ISOUtil.hexString(request.getIccData());
		// The ICC data opens with 82 02 1C00 (application interchange profile), then 95 05 with
		// five zero bytes (TVR), then 9A 03 (date). Next, 9F02 00 is an amount authorised of zero
		// length beside the empty amount from manager(), 9F03 06 carries six zero bytes, and 9F36
		// 02 0001 precedes a four-byte unpredictable number.
		assertTrue(icc, icc.startsWith("82021C00950500000000009A03") && icc.contains("9C01005F2A00")
				&& icc.contains("9F02009F0306000000000000") && icc.contains("9F360200019F3704"));
	}

	@Test
	public void chipPaymentRefusals() throws IOException {
		connect();
		// Built directly because this manager needs the amount "100", which manager() cannot pass.
		ResponseManager manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), "100");
		manager.startTransaction();
		assertMessage(ErrorsEnum.validate_amount, manager);
		assertFalse(manager.getHostRequest().isEMVTransaction());

		manager = manager("chipResult", "9F25");
		manager.startTransaction();
		assertMessage(ErrorsEnum.chip_transaction_card_blocked, manager);
		// After a refused start, the next command must still match its own answer, not a left-over
		// one.
		assertTrue("the next command reads its own answer", manager.C_batteryStatus());

		manager = manager("chipResult", "9F23");
		manager.startTransaction();
		// This text is not one of the ErrorsEnum texts, so assertMessage cannot check it.
		assertEquals("Card removed from slot.", manager.getMessage().getMessage());
		assertTrue(manager.getHostRequest().isCardRemovedFromSlotFlag());

		manager = manager("chipResult", "declined");
		manager.startTransaction();
		assertTrue(manager.getHostRequest().isTerminalDeclined());
		assertFalse(manager.getHostRequest().isTransactionApproved());
	}

	@Test
	public void swipedCard() throws IOException {
		ResponseManager manager = manager("card", "swipe", "pinBlock", "99887766554433AA");
		manager.startTransaction();
		HostRequest request = manager.getHostRequest();
		assertEquals(hex("400012******1234=2912"), request.getMaskedTrack());
		// A swiped card first fills only the masked track and reports invalid data, with neither
		// transaction flag set.
		assertFalse(request.isEMVTransaction() || request.isSwipeTransaction());
		assertMessage(ErrorsEnum.swipe_transaction_rejected_due_to_invalid_data, manager);

		// Without a PIN, the swipe continuation fills track 2 and KSN but no PIN block.
		manager.C_SwipeTransaction(false, null);
		assertEquals(hex("4000123412341234=29122011000012300000"), request.getTrack2());
		assertEquals("FFFF9876543210E00001", request.getKsn());
		assertNull(request.getPinData());

		// With a PIN, the same request object gains the pinBlock setting as PIN data and a PIN
		// KSN.
		manager.C_SwipeTransaction(true, "TEST CARD");
		assertEquals("99887766554433AA", request.getPinData());
		assertEquals("FFFF9876543210E00002", request.getPinKsn());

		manager = manager("card", "swipe", "onlinePin", "08");
		manager.startTransaction();
		manager.C_SwipeTransaction(true, "TEST CARD");
		assertMessage(ErrorsEnum.swipe_transaction_cancelled, manager);
		assertNull(manager.getHostRequest().getPinData());
	}

	@Test
	public void chipNotAccepted() throws IOException {
		ResponseManager manager = manager("chipResult", "9F28");
		manager.startTransaction();
		assertMessage(ErrorsEnum.chip_transaction_unsupported_card, manager);
		assertTrue(manager.isChipTransactionUnsupportedFallbackAllowed());
		// The device log must show an abort, D0FF0000, and then a display-text command, D2010000,
		// with the text.
		assertTrue(log(manager).contains("D0FF0000\nD2010000 CHIP Not Accepted."));
	}

	@Test
	public void cancelKeyWhileWaitingForCard() throws IOException {
		ResponseManager manager = manager("card", "cancel");
		manager.startTransaction();
		assertMessage(ErrorsEnum.chip_transaction_user_cancelled, manager);
		assertFalse(manager.getHostRequest().isEMVTransaction());
	}

	@Test
	public void continueWithTheHostAnswer() throws IOException {
		ResponseManager manager = manager();
		manager.startTransaction();
		// Host data E0 04 is a command-data template holding one two-byte 8A entry. Changing only
		// its last byte, as below, turns approval into decline.
		manager.C_ChipTransaction_Continue(ISOUtil.hex2byte("E0048A023030"));
		HostRequest request = manager.getHostRequest();
		assertTrue(request.isTransactionApproved());
		assertEquals("0000000000", request.getTVR());
		assertEquals("E800", request.getTSI());
		assertEquals("F0000000011010", request.getAID());
		assertEquals(hex("TEST CARD"), request.getAIDName());
		assertEquals(16, request.getTC().length());
		// After this continuation the cryptogram information data reads 9F27 01 40, while the
		// cashback test expects 80.
		assertTrue(ISOUtil.hexString(request.getIccData()).contains("9F270140"));

		manager = manager();
		manager.startTransaction();
		manager.C_ChipTransaction_Continue(ISOUtil.hex2byte("E0048A023035"));
		assertFalse(manager.getHostRequest().isTransactionApproved());
		// The last log entry carries no text, so ex prints only the kind name.
		assertEquals("chip_transaction_declined", manager.getLogs().get(manager.getLogs().size() - 1).toString());
	}

	@Test
	public void cashback() throws IOException {
		connect("chipResult", "cashback");
		// With the extra arguments false and "500", the cashback continue flag is set.
		ResponseManager manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), "",
				false, "500");
		manager.startTransaction();
		assertTrue(manager.isCashbackContinueFlag());

		connect("chipResult", "cashback");
		// With this form the flag stays clear and no card data arrives until
		// cashAtPOSContinueTransaction runs.
		manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), "", false, false, true);
		manager.startTransaction();
		assertFalse(manager.isCashbackContinueFlag());
		assertNull(manager.getHostRequest().getTrack2());
		manager.cashAtPOSContinueTransaction();
		assertEquals(hex("4000123412341234=29122011000012300000"), manager.getHostRequest().getTrack2());
		assertTrue(ISOUtil.hexString(manager.getHostRequest().getIccData()).contains("9F270180"));
	}

	@Test
	public void tip() throws IOException {
		ResponseManager manager = manager();
		manager.tipTransaction();
		// With default settings the tip comes back as an empty string, not null, and there is no
		// message.
		assertEquals("", manager.getHostRequest().getTipAmount());
		assertNull(manager.getMessage());

		manager = manager("numericEntry", "250");
		manager.tipTransaction();
		assertMessage(ErrorsEnum.tip_validaiton_exception, manager);
		assertNull(manager.getHostRequest().getTipAmount());

		manager = manager("numericEntry", "cancel");
		manager.tipTransaction();
		assertTrue(manager.getMessage() instanceof ez);
		assertMessage(ErrorsEnum.chip_transaction_user_cancelled, manager);
	}

	@Test
	public void battery() throws IOException {
		ResponseManager manager = manager("battery", "4");
		assertTrue(manager.C_batteryStatus());
		assertTrue(manager.getLogs().toString().contains("battery_status_battery_percentage: 4"));

		manager = manager("battery", "3");
		// A battery of 3 ends startTransaction with the low-battery text and no EMV flag, while 4
		// passes.
		manager.startTransaction();
		assertMessage(ErrorsEnum.battery_status_low_batttery, manager);
		assertFalse(manager.getHostRequest().isEMVTransaction());

		// An empty input stream gives end of stream at once, so the status read fails without any
		// socket.
		manager = new ResponseManager(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), "");
		assertFalse("a closed link ends the read", manager.C_batteryStatus());
		assertMessage(ErrorsEnum.battery_status, manager);
	}

	@Test
	public void p2pe() throws IOException {
		ResponseManager manager = manager("p2peStatus", "00");
		// On one connection the status read climbs from 0 to 1 after initialise and to 2 after
		// import.
		assertEquals(0, manager.C_getp2peStatus());
		assertTrue(manager.C_p2peInitialize());
		assertEquals(1, manager.C_getp2peStatus());
		assertTrue(manager.C_p2peInject());
		assertNull(manager.getMessage());
		assertEquals(2, manager.C_getp2peStatus());

		assertEquals(4, manager("p2peStatus", "04").C_getp2peStatus());

		manager = manager("p2peStatusError", "9F83");
		// A status error returns 0, the same value as setting 00, so only the message tells the
		// two apart.
		assertEquals(0, manager.C_getp2peStatus());
		assertMessage(ErrorsEnum.p2pe_status_terminal_certificate_error, manager);

		manager = manager("p2peImportError", "9FE3");
		assertFalse(manager.C_p2peInject());
		assertMessage(ErrorsEnum.p2pe_inject_failed_to_validate_transport_key, manager);

		manager = manager("p2peImportError", "9FE7");
		assertFalse(manager.C_p2peInject());
		// 9FE7 has no specific constant in these tests and maps to the general p2peInject text.
		assertMessage(ErrorsEnum.p2peInject, manager);
	}

	@Test
	public void resetDevice() throws IOException {
		ResponseManager manager = manager();
		assertTrue(manager.C_resetDevice());
		TerminalInfo info = manager.getTerminalInfo();
		assertEquals("PED00001 MPI 1-52 PED-OS 7-4", info.getTerminalId() + " " + info.getMpiName() + " "
				+ info.getMpiVersion() + " " + info.getOsName() + " " + info.getOsVersion());

		assertTrue(manager.C_resetDeviceReboot());
		assertTrue(manager.C_readPowerON());
		// DF0D (software name), length 06, then the six ASCII bytes of PED-OS; the expected text
		// has two spaces after the first colon.
		assertTrue(manager.getLogs().toString().contains("read_power_on_tag:  value is : DF0D06" + hex("PED-OS")));
	}

	@Test
	public void configuration() throws IOException {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("MPI", "1-52");
		expected.put("PED-OS", "7-4");
		assertEquals(expected, manager().getConfiguration());
	}

	@Test
	public void dateAndTime() throws IOException {
		ResponseManager manager = manager();
		assertTrue(manager.setDate("261216", "120000"));
		manager.getDate();
		// getDate still ends with the getDate failure text, so the answer is checked in the logs
		// instead.
		assertMessage(ErrorsEnum.getDate, manager);
		String answer = manager.getLogs().get(manager.getLogs().size() - 1).toString();
		// After 9A 03 comes the date set above, and after 9F21 03 the hour; only the next digit is
		// compared, leaving the rest of the time free.
		assertTrue(answer, answer.contains("9A032612169F2103120"));
	}

	@Test
	public void files() throws IOException {
		ResponseManager manager = manager();
		byte[] data = new byte[20000];
		// A fixed seed gives the same 20000 bytes on each run, far more than the one-byte data
		// length that di writes per command.
		new Random(7).nextBytes(data);
		// The test expects false from putFile with no message, and then a read back that matches
		// byte for byte.
		assertFalse(manager.putFile(data, data.length, "", "data", ".bin"));
		assertNull(manager.getMessage());
		assertArrayEquals(data, manager.getFile("", "data.bin"));
		assertNull(manager.getFile("", "missing.bin"));
	}

	@Test
	public void systemLog() throws IOException {
		ResponseManager manager = manager();
		manager.C_batteryStatus();
		assertTrue(log(manager).startsWith("D0620000\n"));
		assertTrue(manager.removeSystemLog());
		assertNull(manager.getSystemLog());
		assertMessage(ErrorsEnum.get_file_file_size_exception, manager);
	}

	@Test
	public void messagesOnThePed() throws IOException {
		ResponseManager manager = manager();
		manager.showText("Hello");
		manager.transactionApproved();
		manager.transactionDeclined();
		manager.abortTransaction();
		manager.disconnect();
		// Each call adds a line: displayed text appears as D2010000 plus the text,
		// abortTransaction adds D0FF0000 and then a displayed Transaction Aborted., and disconnect
		// adds D0030000.
		assertTrue(log(manager).startsWith("D2010000 Hello\nD2010000 Transaction Approved\n"
				+ "D2010000 Transaction Declined\nD0FF0000\nD2010000 Transaction Aborted.\nD0030000\n"));
		assertNull(manager.getMessage());
	}

	@Test
	public void helpersAndLogs() throws Exception {
		assertEquals(2, ResponseManager.getKBs(20480, 10));
		assertEquals(12, ResponseManager.getPercent(25, 200));

		ResponseManager manager = manager();
		// E1 14 holds 20 bytes: two ED 08 templates, each with DF0D 01 and DF0E 01 entries.
		// templates=true turns E1 and ED, whose first bytes carry bit 0x20, into er so findTlvs
		// can descend, while DF0D stays primitive.
		List<eq> answer = eq.a(ISOUtil.hex2byte("E114ED08DF0D0141DF0E0131ED08DF0D0142DF0E0132"), true);
		// The path E1, ED, DF0D collects the DF0D under every ED, in order.
		List<eq> names = manager.findTlvs(answer, new ew[] {dj.c, dj.bh, dj.aY});
		assertEquals(Arrays.asList("DF0D:41", "DF0D:42"), Arrays.asList(names.get(0).toString(), names.get(1).toString()));
		assertNull(manager.findTlvs(answer, new ew[0]));
		// firstMatch searches at any depth and stops at the first DF0E, so "31" from the first ED
		// wins.
		assertEquals("31", ResponseManager.firstMatch(answer, dj.ba).d());
		assertNull(ResponseManager.firstMatch(answer, dj.bX));
		try {
			// 48 has bit 0x20 clear, so the parse gives a plain eq with no children, and the test
			// expects firstMatch to throw.
			ResponseManager.firstMatch(eq.a(ISOUtil.hex2byte("480103"), true), dj.d);
			fail("a primitive first TLV has nothing to search");
		} catch (NoTlvsFoundException expected) {
		}

		manager.C_batteryStatus();
		List<ex> logs = manager.getLogs();
		// The frame is 01 NAD, 00 PCB, 04 length with no data, D0 62 00 00 from dg.e, then the LRC
		// 01^04^D0^62 = B7, the XOR of all bytes before it.
		assertEquals("log_request: 010004D0620000B7", logs.get(0).toString());
		// The answer is one E1 template of 5 bytes holding DF8113 (battery percent) with the
		// single byte 4B.
		assertEquals("log_response: E105DF8113014B", logs.get(1).toString());
	}
}
