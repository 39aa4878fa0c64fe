/*
 * Drives a card terminal over one input and one output byte stream. Each operation writes a
 * request built with dg, reads the reply through getResponseWithDefaultTimeout, checks the reply's
 * two trailing status bytes and pulls values out of the reply data with eq, firstMatch and
 * findTlvs. Failures are not thrown to callers: each method catches them and records an error with
 * setMessage. Values go into the shared hostRequest and terminalInfo objects, and every exchange
 * adds entries to logs. startTransaction runs the device checks, waits for a card and runs the
 * chip exchange; a swiped card's data is kept for a later C_SwipeTransaction call, and
 * C_ChipTransaction_Continue carries a chip transaction on with host data. Replies are read
 * strictly in order from one stream, so two calls running at once on the same instance would mix
 * their replies.
 */
package com.raltevan.sdk.miura.response;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.ErrorsEnum;
import com.raltevan.sdk.miura.errorHandling.NoTlvsFoundException;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;
import com.raltevan.sdk.miura.errorHandling.TimeoutException;
import com.raltevan.sdk.miura.logging.LogsEnum;
import com.raltevan.sdk.miura.messages.Message;
import com.raltevan.sdk.miura.request.HostRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.dg;
import unnamed.dj;
import unnamed.eq;
import unnamed.er;
import unnamed.ew;
import unnamed.ex;
import unnamed.ey;
import unnamed.ez;

/**
 * Holds the state of one terminal session: the stream pair, the transaction options given to the
 * constructor, and the results gathered by the exchanges. Callers read those results from
 * getMessage, getHostRequest, getTerminalInfo and the flag getters after each call, not from
 * return values.
 */
public class ResponseManager {

	/**
	 * parseServiceCode compiles this on every call and takes its seventh capture group as the
	 * service code.
	 */
	public static final String TRACK2_REGEX = "";

	/**
	 * Used by C_ChipTransaction to format terminalInfo's date into the request. It is static,
	 * public and non-final, so every manager shares it and any code may replace it.
	 * SimpleDateFormat is not synchronized.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("");

	/**
	 * Used by C_ChipTransaction to format the time part of terminalInfo's date. It is shared
	 * across all instances in the same way as dateFormat.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("");

	/**
	 * getDate parses the device's date and time hex strings, joined together, with this format.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("");

	/**
	 * Grows with every request (through logRequest) and every reply (through logResponse), plus a
	 * few status entries. getLogs returns this list itself, not a copy.
	 */
	private final List<ex> logs = new ArrayList<ex>();

	/**
	 * Filled only by C_waitForCardStatus when it reports a swipe. C_SwipeTransaction and the swipe
	 * branch of startTransaction read it afterwards, so they depend on that earlier wait.
	 */
	private final List<eq> swipeCardResponse = new ArrayList<eq>();

	/**
	 * Collects the card data, flags and amounts that the transaction methods extract. Callers get
	 * this object through getHostRequest.
	 */
	private final HostRequest hostRequest = new HostRequest();

	/**
	 * Filled by C_resetDevice and getDate. C_ChipTransaction reads its date to build the chip
	 * request.
	 */
	private final TerminalInfo terminalInfo = new TerminalInfo();

	/**
	 * Every reply byte comes from this stream through read(). End of stream raises EOFException in
	 * the middle of a reply.
	 */
	private final InputStream inputStream;

	/**
	 * Hex digit string passed through ISOUtil.hex2byte when the chip and fallback swipe requests
	 * are built. startTransaction checks it with validateAmount first. The two-argument
	 * constructor leaves it null, which makes that check throw.
	 */
	private String amount;

	/**
	 * When true, startTransaction shows the mag-stripe prompt, skips the chip path, and accepts
	 * swiped chip cards as fallback transactions.
	 */
	private boolean fallback;

	/**
	 * Every request is written straight to this stream. Nothing here flushes or closes it.
	 */
	private final OutputStream outputStream;

	/**
	 * Only the most recent error is kept, because each setMessage call replaces the previous
	 * value.
	 */
	private Message message;

	/**
	 * Service code parsed from the masked track during a swipe in startTransaction.
	 */
	private String serviceCode;

	/**
	 * Set by C_ChipTransaction on status 9F28 and by startTransaction when the card wait returns
	 * 3. startTransaction checks it right after the chip exchange.
	 */
	private boolean chipTransactionUnsupportedFallbackAllowed;

	/**
	 * When set, tipTransaction runs before the processing prompt on the approved chip path and on
	 * both swipe paths.
	 */
	private boolean tipFlag;

	/**
	 * Set only when the cashback reply passes both checks in C_ChipTransaction. Callers read it
	 * through isCashbackContinueFlag.
	 */
	private boolean cashbackContinueFlag;

	/**
	 * Adds a cashback marker entry to the chip request and skips the cashback checks when the
	 * reply asks for them.
	 */
	private boolean cashAtPOSFlag;

	/**
	 * Leaves amount null and every flag false, so this instance suits the device and file
	 * operations but fails the amount check in startTransaction.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	public ResponseManager(InputStream inputStream, OutputStream outputStream,
			String amount) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.amount = amount;
	}

	/**
	 * Chains to the amount constructor and then records whether fallback to the magnetic stripe is
	 * in effect.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream,
			String amount, boolean fallback) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
	}

	/**
	 * A non-empty cashBackAmount stored in hostRequest makes C_ChipTransaction add the cashback
	 * marker entry to its request.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream,
			String amount, boolean fallback, String cashBackAmount) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		this.hostRequest.setCashbackAmount(cashBackAmount);
	}

	public ResponseManager(InputStream inputStream, OutputStream outputStream,
			String amount, boolean fallback, boolean tipFlag) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		this.tipFlag = tipFlag;
	}

	/**
	 * Tip and cash-at-POS options together. The cash-at-POS flag also selects the branch that
	 * skips the cashback checks.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream,
			String amount, boolean fallback, boolean tipFlag,
			boolean cashAtPOSFlag) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		this.tipFlag = tipFlag;
		this.cashAtPOSFlag = cashAtPOSFlag;
	}

	/**
	 * Sends the chip transaction request and reads replies until one of them ends the exchange.
	 * Error statuses set a message; approved or declined replies update hostRequest. An approved
	 * reply also fills hostRequest from the reply data through
	 * generateHostRequestForChipTransaction. Every return yields false, so callers must read the
	 * outcome from message, hostRequest and the flags.
	 */
	private boolean C_ChipTransaction() {

		try {
			PEDResponse pedResponse = null;
			final List<eq> tlvs = new ArrayList<eq>();
			// A non-empty cashback amount adds the dj.bn entry with value 1.
			if (hostRequest.getCashbackAmount() != null
					&& hostRequest.getCashbackAmount().length() > 0) {
				tlvs.add(eq.a(
								dj.bn, 1));
			}
			// Cash at POS adds the same kind of entry. When both conditions hold, the list gets
			// two such entries.
			if (cashAtPOSFlag) {
				tlvs.add(eq.a(
								dj.bn, 1));
			}
			tlvs.add(eq.a(
					dj.O, 0));
			// The amount string is hex-decoded here, so a null amount throws. The catch blocks
			// below turn that into a chip_transaction message.
			tlvs.add(eq.a(
					dj.T, ISOUtil.hex2byte(amount)));
			tlvs.add(eq.a(
					dj.m, new byte[] {}));
			tlvs.add(eq.a(
					dj.q, 2));
			// terminalInfo must already hold a date, as getDate stores, for these two format calls
			// to work.
			tlvs.add(eq.a(
					dj.bV, dateFormat.format(terminalInfo.getDateTime())));
			tlvs.add(eq.a(
					dj.bW, timeFormat.format(terminalInfo.getDateTime())));
			tlvs.add(eq.a(
					dj.bo, 1));
			// The entries are nested under one dj.bb element. Its bytes are passed to dg.h, and
			// the result's a() bytes are written to the stream.
			final eq chipTransactionRequestTlv = eq.a(dj.bb, tlvs);
			final byte[] chipTransactionRequest = chipTransactionRequestTlv
					.b();
			getOutputStream().write(dg.h(chipTransactionRequest)
					.a());
			// Copies the entries of dg.b into logs. Every write in this class is followed by this
			// call, except a few display writes.
			logRequest();
			// Each pass reads one reply. Only a break or return leaves the loop, so a reply whose
			// first element matches no case makes it read the next reply.
			while (true) {
				pedResponse = getResponseWithDefaultTimeout();
				// Status 9000 skips this block. Each listed 9Fxx code sets its own message and
				// ends the exchange. An unlisted error status falls through and its data is parsed
				// like a success.
				if (!validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2())) {
					if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x21)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_invalid_data_in_command_APDU
										.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x22)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_terminal_not_ready
										.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x23))
					{
						// Records the removal so callers can tell it apart from other errors. The
						// same flag is set below when a reply carries no elements.
						setMessage(new ey("Card removed from slot."));
						hostRequest.setCardRemovedFromSlotFlag(true);
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x25)) {
						// The device is told to show the text and the thread waits 2000 ms. The
						// device's reply to the display request is then read and dropped before
						// the blocked-card message is set.
						getOutputStream().write(dg.a("Application Blocked."
								.getBytes()).a());
						Thread.sleep(2000);
						logRequest();
						getResponseWithDefaultTimeout();
						setMessage(new ey(ErrorsEnum.chip_transaction_card_blocked
										.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x26)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_transaction_already_in_progress
										.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x27)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_data_missing_from_command_APDU
										.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x28)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_unsupported_card
										.getMessage()));
						// Only this status enables the fallback offer. startTransaction checks it
						// right after this method returns.
						chipTransactionUnsupportedFallbackAllowed = true;
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x2a)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_missing_file.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x30)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_ICC_read_error
										.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x40)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_invalid_issuer_public_key_hash_check_failed
										.getMessage()));
						break;
					} else if (validateSw1Sw2(pedResponse.getSw1(),
							pedResponse.getSw2(), 0x9f,
							0x41)) {
						setMessage(new ey(ErrorsEnum.chip_transaction_user_cancelled
								.getMessage()));
						break;
					}
				}
				// The first parsed element decides the outcome by comparing its a().b() string
				// with the tags below. An empty list is treated as card removal.
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				if (!responseTlvs.isEmpty()) {
					eq responseTlv = responseTlvs.get(0);
					// transaction approved
					if (responseTlv.a().b()
							.equals(dj.be.b())) {
						// The tip is requested before the expiry check and before the host request
						// is built, so the tip amount is already in hostRequest when the chip data
						// is gathered.
						if (tipFlag)
							tipTransaction();
						// Expired Application
						String tvr = eq.a(responseTlv.g(), dj.L).d();
						// Bit 0x40 of the second decoded byte triggers the extra display. For
						// example "0040000000" decodes to 00 40 00 00 00, and 0x40 & 0x40 is 0x40.
						if (tvr != null && (ISOUtil.hex2byte(tvr)[1] & 0x40) == 0x40) {
							getOutputStream().write(dg.a("Expired Application."
									.getBytes()).a());
							Thread.sleep(2000);
							logRequest();
							getResponseWithDefaultTimeout();
						}
						// The approval is recorded before the processing prompt. If a later step
						// throws, hostRequest still shows the approval even though the ICC data
						// may be missing.
						hostRequest.setTransactionApproved(true);
						getOutputStream().write(dg.a("Request Processing..".getBytes())
								.a());
						logRequest();
						getResponseWithDefaultTimeout();
						generateHostRequestForChipTransaction(pedResponse.getData(), true);
						break;
					}
					// cashback
					else if (responseTlv.a().b()
							.equals(dj.bc.b())) {
						if (!cashAtPOSFlag) {
							// Each lookup runs over the whole reply list through firstMatch. A
							// missing element yields null and leads to a NullPointerException
							// below, which the catch turns into a chip_transaction message.
							eq terminalCountryTlv = firstMatch(responseTlvs, dj.al);
							eq issuerCountryTlv = firstMatch(responseTlvs,
									dj.n);
							eq usageControlTlv = firstMatch(responseTlvs,
									dj.Y);
							if (!ISOUtil
									.hexString(usageControlTlv.f())
									.endsWith(
											""))
								if (!ISOUtil
										.hexString(usageControlTlv.f())
										.endsWith(
												"80"))
								{
									// Reached when the hex form of the usage-control value does
									// not end in 80. Cashback is refused and the method returns at
									// once.
									setMessage(new ey(
											ErrorsEnum.cashback_not_allowed.getMessage()));
									return false;
								} else if (!Arrays.equals(
										terminalCountryTlv.f(),
										issuerCountryTlv.f())) {
									// Reached when the value ends in 80 but the two country values
									// differ byte for byte.
									setMessage(new ey(
											ErrorsEnum.cashback_not_allowed.getMessage()));
									return false;
								}
							// Reached only when neither refusal returned. startTransaction does
							// not read this flag; callers read it through isCashbackContinueFlag.
							cashbackContinueFlag = true;
						}
						// Ends the loop after the checks pass, and always when cashAtPOSFlag is
						// set. This path does not change the approval state.
						break;
					}
					else if (responseTlv.a().b()
							.equals(dj.bd.b())) {
						// Same steps as the approved branch but without the tip request or the
						// expiry check.
						hostRequest.setTransactionApproved(true);
						getOutputStream().write(dg.a("Request Processing..".getBytes())
								.a());
						logRequest();
						getResponseWithDefaultTimeout();
						generateHostRequestForChipTransaction(pedResponse.getData(), true);
						break;
					}
					// declined
					else if (responseTlv.a().b()
							.equals(dj.bf.b())) {
						// Declined by the terminal. Only the flags and the display change; no host
						// request data is gathered.
						hostRequest.setTransactionApproved(false);
						hostRequest.setTerminalDeclined(true);
						getOutputStream().write(dg.a("Transaction Declined..".getBytes())
								.a());
						logRequest();
						getResponseWithDefaultTimeout();
						break;
					} else if (responseTlv.a().b().equals(dj.b.b())) {
						// This case has no break, so after the PIN status is checked the loop
						// reads the next reply. Only the value 02 sets the PIN flag.
						eq pinStatusTlv = firstMatch(responseTlvs, dj.bm);
						if (pinStatusTlv != null
								&& ISOUtil.hexString(pinStatusTlv.f()).equals("02")) {
							hostRequest.setPinVerifiedFlag(true);
						}
					}
				} else {
					// An empty element list means the card was removed. The message is set, the
					// device is asked to display it, and the reply to that request is read and
					// dropped.
					hostRequest.setCardRemovedFromSlotFlag(true);
					setMessage(new ey("Card removed from slot."));
					getOutputStream().write(dg.a("Card removed from slot."
							.getBytes()).a());
					logRequest();
					getResponseWithDefaultTimeout();
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException aioe) {
			// Each catch records the same generic chip_transaction message and prints the trace.
			// The method then returns false.
			setMessage(new ey(ErrorsEnum.chip_transaction.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.chip_transaction.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.chip_transaction.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.chip_transaction.getMessage()));
			ioe.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		}
		// Shared exit for a break out of the loop and for every caught exception.
		return false;
	}

	/**
	 * Asks for the card status and returns the value bytes of the dj.d element in the reply. It
	 * returns null, with a card_status message, on a failed status or any exception.
	 */
	private byte[] C_getCardStatus(byte fallback) {
		try {
			getOutputStream().write(dg.a(
							dj.d.b().getBytes(),
							fallback).a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			// With status 9000, a reply lacking dj.d makes firstMatch return null. The f() call
			// then throws, and the catch records the message and returns null.
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				eq cardStatusTlv = firstMatch(responseTlvs,
						dj.d);
				return cardStatusTlv.f();
			} else
				setMessage(new ey(ErrorsEnum.card_status.getMessage()));
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.card_status.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.card_status.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.card_status.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.card_status.getMessage()));
			ioe.printStackTrace();
		} catch (NoTlvsFoundException ntlve) {
			setMessage(new ey(ErrorsEnum.card_status.getMessage()));
			ntlve.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prompts for a card and waits for a card status report. It returns 1 when the report's first
	 * byte is 3 or more and its second byte is zero. It returns 3 when the first byte is 1 or 2
	 * and the second is zero. It returns 2 when the data was stored in swipeCardResponse. It
	 * returns 0 on a match with the expected sw1/sw2, on cancellation or on error. For example,
	 * status 03 00 gives 1, 01 00 gives 3, and 03 07 gives 2.
	 */
	private int C_waitForCardStatus(final byte sw1, final byte sw2,
									byte fallback, String promptMsg) {
		int swipe = 0;
		try {
			// Every reply to the prompt is skipped until one is both solicited and 9000. Only then
			// are the next requests sent.
			getOutputStream().write(dg.a(promptMsg.getBytes()).a());
			logRequest();
			PEDResponse pedResponse = null;
			do {
				pedResponse = getResponseWithDefaultTimeout();
				if (pedResponse.isSolicited() && validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2()))
					break;
			} while (true);
			// The dg.a((byte) 1) request is written before the card status request that carries
			// the fallback byte. Neither reply is read separately; the loop below reads them as
			// they come.
			getOutputStream().write(dg.a((byte) 1).a());
			logRequest();
			getOutputStream().write(dg.a(
							dj.d.b().getBytes(),
							fallback).a());
			logRequest();
			List<eq> responseTlvs = null;
			while (true) {
				pedResponse = getResponseWithDefaultTimeout();
				// Replies with no data bytes are skipped without parsing.
				if (pedResponse.getData() != null && pedResponse.getData().length > 0) {
					responseTlvs = eq.a(pedResponse.getData(), true);
					if (firstMatch(responseTlvs, dj.d) != null) {
						// The bytes become signed ints, so values 0x80 and above are negative and
						// fail the "> 0" tests below.
						int sw1Actual = firstMatch(responseTlvs, dj.d)
								.f()[0];
						int sw2Actual = firstMatch(responseTlvs, dj.d)
								.f()[1];
						// Outside fallback, any positive byte decides at once. A positive second
						// byte breaks out to the swipe path even when the first byte has already
						// set swipe to 1 or 3.
						if ((sw1Actual > 0 || sw2Actual > 0) && !this.fallback) {
							if (sw1Actual > 0) {
								swipe = 3;
								if (sw1Actual >= 3)
									swipe = 1;
							}
							if (sw2Actual > 0)
								break;
							return swipe;
						}
						// In fallback mode only a positive second byte leads to the swipe path. A
						// first byte alone is ignored unless both bytes equal the expected sw1 and
						// sw2, in which case the current swipe value, 0, is returned.
						if (sw2Actual > 0 && this.fallback)
							break;
						if (sw1 == sw1Actual && sw2 == sw2Actual)
							return swipe;
					}
					// A dj.bp element records the user-cancelled message whatever its value. Only
					// the value 0x1b ends the wait; any other value keeps the loop reading.
					if (firstMatch(responseTlvs, dj.bp) != null) {
						setMessage(new ey(ErrorsEnum.chip_transaction_user_cancelled
										.getMessage()));
						int action = firstMatch(responseTlvs, dj.bp)
								.f()[0];
						// The cancel text is shown, the thread waits 2000 ms, and the reply to the
						// display request is read before 0 is returned.
						if (action == 0x1b)
						{
							getOutputStream().write(dg.a("Transaction Cancelled"
									.getBytes()).a());
							Thread.sleep(2000);
							logRequest();
							getResponseWithDefaultTimeout();
							return swipe;
						}
					}
				}
			}
			// a swiped card: keep its data for the swipe transaction
			swipe = 2;
			// addAll appends, so a second wait on the same instance adds to what an earlier wait
			// stored.
			swipeCardResponse.addAll(responseTlvs);
			return swipe;
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.wait_for_card_status.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.wait_for_card_status.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.wait_for_card_status.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.wait_for_card_status.getMessage()));
			ioe.printStackTrace();
		} catch (NoTlvsFoundException ntlve) {
			setMessage(new ey(ErrorsEnum.wait_for_card_status.getMessage()));
			ntlve.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		}
		// After an exception the value may already have been set to 1 or 3 before the failure, so
		// callers can get a non-zero result together with a wait_for_card_status message.
		return swipe;
	}

	/**
	 * Appends the bytes from b() of the first match of tag to orderedIccArray. A missing tag
	 * appends nothing, so a missing element does not shift the later ones.
	 */
	private void createTagListToByteArray(final List<eq> responseTlvs,
										  final ByteArrayOutputStream orderedIccArray, final ew tag)
			throws NoTlvsFoundException, IOException {
		eq responseTlv = firstMatch(responseTlvs, tag);
		if (responseTlv != null)
			orderedIccArray.write(responseTlv.b());
	}

	/**
	 * Only the first list element is used: it is cast to er and asked for the tag with a(tag). An
	 * empty list gives null. Any exception inside, including a null list or a failed cast, is
	 * printed and turned into NoTlvsFoundException.
	 */
	public static eq firstMatch(List<eq> tlvs, ew tag)
			throws NoTlvsFoundException {
		try {
			Iterator<eq> iterator = tlvs.iterator();
			if (iterator.hasNext())
				return ((er) iterator.next()).a(tag);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new NoTlvsFoundException();
	}

	/**
	 * Builds a run of number zero characters, for example 2 gives "00". Zero or a negative count
	 * gives the empty string because the loop never runs.
	 */
	private String formZeroString(int number) {

		String s = "";
		for (int i = 0; i < number; i++) {
			s += "0";
		}
		return s;
	}

	/**
	 * Fills hostRequest from a chip reply: masked track, ICC data built from a fixed tag order,
	 * track 2, KSN, cardholder name and, when present, PIN data. The overwrite argument is not
	 * read in this body. Any uncaught failure sets generate_host_request_for_chip and stops at
	 * that point.
	 */
	private void generateHostRequestForChipTransaction(final byte[] data,
													   final boolean overwrite) {

		try {
			final List<eq> tlvs = eq.a(data, true);
			try {
				// Wrapped alone so that a missing or unreadable masked track leaves the other
				// fields to be filled.
				hostRequest.setMaskedTrack(firstMatch(tlvs,dj.bE).d());
			} catch (Exception e) {}
			final ByteArrayOutputStream orderedIccArray = new ByteArrayOutputStream();
			// The ICC data is the tags' bytes joined in exactly this order. Reordering these calls
			// changes the byte string stored in hostRequest.
			createTagListToByteArray(tlvs, orderedIccArray, dj.x);
			createTagListToByteArray(tlvs, orderedIccArray, dj.L);
			createTagListToByteArray(tlvs, orderedIccArray, dj.bV);
			createTagListToByteArray(tlvs, orderedIccArray, dj.O);
			createTagListToByteArray(tlvs, orderedIccArray, dj.m);
			createTagListToByteArray(tlvs, orderedIccArray, dj.ay);
			// These lookups run in their own try blocks, so an exception from any one of them does
			// not stop the rest. An exception from an unguarded lookup ends the method in the
			// outer catch.
			try {
			createTagListToByteArray(tlvs, orderedIccArray, dj.p);
			}catch(Exception e){}
			try {
			createTagListToByteArray(tlvs, orderedIccArray, dj.az);
			}catch(Exception e){}
			createTagListToByteArray(tlvs, orderedIccArray, dj.T);
			try {
			createTagListToByteArray(tlvs, orderedIccArray, dj.U);
			}catch(Exception e){}
			try {
			createTagListToByteArray(tlvs, orderedIccArray, dj.af);
			}catch(Exception e){}
			createTagListToByteArray(tlvs, orderedIccArray, dj.al);
			createTagListToByteArray(tlvs, orderedIccArray, dj.ao);
			createTagListToByteArray(tlvs, orderedIccArray, dj.as);
			createTagListToByteArray(tlvs, orderedIccArray, dj.at);
			createTagListToByteArray(tlvs, orderedIccArray, dj.aB);
			createTagListToByteArray(tlvs, orderedIccArray, dj.aC);
			try {
			createTagListToByteArray(tlvs, orderedIccArray, dj.aQ);
			}catch(Exception e){}
			// The ICC data is stored before the track and name lookups, so it is kept even if
			// those lookups fail. Closing a ByteArrayOutputStream has no effect.
			hostRequest.setIccData(orderedIccArray.toByteArray());
			orderedIccArray.close();

			// A missing track 2, KSN or name element makes firstMatch return null, and d() then
			// throws. The outer catch sets the message, and the fields after the failing one stay
			// unset.
			hostRequest.setTrack2(firstMatch(tlvs, dj.bz)
					.d());
			hostRequest.setKsn(firstMatch(tlvs, dj.bA)
					.d());
			hostRequest.setCardHolderName(firstMatch(tlvs, dj.i)
					.d());
			// PIN data and PIN KSN share one try, so when the PIN data element is missing the PIN
			// KSN is not set either.
			try {
				hostRequest.setPinData(firstMatch(tlvs, dj.bB)
						.d());
				hostRequest.setPinKsn(firstMatch(tlvs, dj.bC)
						.d());
			} catch (Exception e) {}

		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.generate_host_request_for_chip
					.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ey(ErrorsEnum.generate_host_request_for_chip
					.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ey(ErrorsEnum.generate_host_request_for_chip
					.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.generate_host_request_for_chip
					.getMessage()));
		}
	}

	/**
	 * A new 1024-byte buffer is made for each packet. The largest packet fills index 3 + 255 = 258
	 * at most.
	 */
	private byte[] getByteArray() {
		return new byte[1024];
	}

	/**
	 * Integer division at each step: 2048000 bytes over 1000 ms gives 2048, then 2048 / 1024 gives
	 * 2. A zero millisecond argument throws ArithmeticException.
	 */
	public static long getKBs(long byteValue, long millisecond) {
		return byteValue / millisecond / 1024;
	}

	/**
	 * The algorithm named in the getInstance argument is applied to the whole input. It returns
	 * null when that algorithm is not available, and putFile's final comparison then fails.
	 */
	private byte[] getMD5Sum(final byte[] inputBytes) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("");
			md.update(inputBytes);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads one frame: three header bytes, then the number of payload bytes given by the third
	 * header byte, plus one more byte. That extra byte stays in the buffer but is never copied
	 * into a reply.
	 */
	private byte[] getPacket() throws IOException {
		final byte[] packet = getByteArray();
		packet[0] = read();
		packet[1] = read();
		packet[2] = read();
		// The mask turns the signed byte into 0 to 255, so a length byte of 0xFF means 255 and not
		// -1.
		final int length = packet[2] & 0xFF;
		// For length 4 this reads 5 bytes into indexes 3 to 7; the payload is indexes 3 to 6.
		for (int i = 0; i < length + 1; ++i)
			packet[i + 3] = read();
		return packet;
	}

	/**
	 * The multiplication comes first so that small fractions survive integer division: 3 of 8
	 * gives 300 / 8 = 37. A zero total throws ArithmeticException.
	 */
	public static long getPercent(long partialValue, long totalValue) {
		return partialValue * 100 / totalValue;
	}

	/**
	 * Joins the payloads of consecutive frames until one has bit 0x01 of its second header byte
	 * clear. It then splits off the last two bytes as sw1 and sw2. For example, one frame with
	 * payload d0 d1 90 00 gives data d0 d1 with status 9000. There is no time limit here: read()
	 * blocks until the stream delivers bytes or ends.
	 */
	private PEDResponse getResponseWithDefaultTimeout() throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PEDResponse response = new PEDResponse();
		byte[] packet = null;
		while (true) {
			packet = getPacket();
			final int length = packet[2] & 0xFF;
			final byte[] data = Arrays.copyOfRange(packet, 3, 3 + length);
			baos.write(data);
			// A set bit 0x01 means more frames follow. Only the payload of each frame is kept.
			if ((packet[1] & 0x01) == 0)
				break;
		}
		response.setSolicited(true);
		// Only the flags of the last frame decide whether the reply counts as solicited. Bit 0x40
		// marks it as unsolicited.
		if ((packet[1] & 0x40) == 0x40)
			response.setSolicited(false);
		final byte[] responseBytes = baos.toByteArray();
		// A reply with fewer than two bytes makes these indexes invalid and throws
		// ArrayIndexOutOfBoundsException, which the callers' catch blocks handle.
		response.setSw1(responseBytes[responseBytes.length - 2]);
		response.setSw2(responseBytes[responseBytes.length - 1]);
		response.setData(Arrays.copyOfRange(responseBytes, 0,
				responseBytes.length - 2));
		response.setLength(responseBytes.length - 2);
		// Only the data part, without the status bytes, is written to the log as hex.
		logResponse(response.getData(), response.getLength());
		return response;
	}

	/**
	 * Copies every entry currently in dg.b into logs. Calling it twice after one write adds those
	 * entries twice.
	 */
	private void logRequest() {
		logs.addAll(dg.b);
	}

	/**
	 * Adds one response entry holding the first limit bytes of data as a hex string.
	 */
	private void logResponse(final byte[] data, final int limit) {
		logs.add(new ex(LogsEnum.log_response,
				ISOUtil.hexString(data, 0, limit)));
	}

	/**
	 * Returns the seventh capture group of TRACK2_REGEX when the whole track string matches. It
	 * returns null when there is no match or when any exception occurs, such as a pattern with
	 * fewer than seven groups.
	 */
	private String parseServiceCode(final byte[] track2Data) {
		String code = null;
		// The bytes are decoded with the platform default charset.
		final String track2 = new String(track2Data);
		try {
			final Pattern regex = Pattern.compile(TRACK2_REGEX);
			final Matcher regexMatcher = regex.matcher(track2);
			if (regexMatcher.matches()) {
				code = regexMatcher.group(7);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Returns the next stream byte as a signed byte. A value of -1 from the stream means end of
	 * stream and becomes EOFException, so an incomplete frame fails instead of being padded.
	 */
	private byte read() throws IOException {
		final int data = getInputStream().read();
		if (data < 0)
			throw new EOFException();
		return (byte) data;
	}

	/**
	 * Returns false and sets validate_amount when the whole amount does not match the pattern. A
	 * null amount throws NullPointerException here, which startTransaction catches.
	 */
	private boolean validateAmount(String amount) {
		if (!amount.matches("")) {
			setMessage(new ey(ErrorsEnum.validate_amount
					.getMessage()));
			return false;
		}
		return true;
	}

	/**
	 * Both bytes are masked because Java bytes are signed: (byte) 0x90 is -112, and masking gives
	 * 0x90 back, so only 90 00 passes.
	 */
	private boolean validateSw1Sw2(final byte sw1, final byte sw2) {
		return (sw1 & 0xff) == 0x90 && (sw2 & 0xff) == 0;
	}

	/**
	 * Compares the masked status bytes with an expected pair given as ints, such as 0x9f and 0x41.
	 */
	private boolean validateSw1Sw2(final byte sw1, final byte sw2,
			final int sw1v, final int sw2v) {
		return (sw1 & 0xff) == sw1v && (sw2 & 0xff) == sw2v;
	}

	/**
	 * True only when the whole tip string matches the pattern. A null tip throws
	 * NullPointerException, which tipTransaction catches.
	 */
	private boolean validateTip(String tip) {
		if (!tip.matches(""))
			return false;
		return true;
	}

	/**
	 * Continues a chip transaction: it sends authResp when that is non-empty, otherwise a request
	 * without it, and then reads replies until a decisive one arrives. An approved or declined
	 * result fills hostRequest and the logs. A non-9000 status is recorded as user cancellation.
	 */
	public void C_ChipTransaction_Continue(byte[] authResp) {

		try {
			PEDResponse pedResponse = null;
			// A null or zero-length authResp selects the no-argument dg.h() request instead of
			// dg.i.
			if (authResp != null && authResp.length > 0)
				getOutputStream().write(dg.i(authResp).a());
			else
				getOutputStream().write(dg.h().a());
			logRequest();
			while (true) {
				pedResponse = getResponseWithDefaultTimeout();
				if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2())) {
					List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
					// A 9000 reply is expected to parse to at least one element; the first one
					// decides the outcome.
					eq responseTlv = responseTlvs.get(0);
					if (responseTlv.a().b()
							.equals(dj.be.b())) {
						// Matching the dj.be tag shows the processing prompt, drops the prompt's
						// reply, and builds the host request from the reply before this one. The
						// approval flag is left as it was.
						getOutputStream().write(dg.a("Request Processing..".getBytes())
								.a());
						logRequest();
						getResponseWithDefaultTimeout();
						generateHostRequestForChipTransaction(pedResponse.getData(), true);
						break;
					} else if (responseTlv.a().b()
							.equals(dj.bf.b())) {
						// Declined: the flag is cleared and the card data is still copied into
						// hostRequest, so callers can see the ICC data of a declined card.
						hostRequest.setTransactionApproved(false);
						generateHostRequestForChipTransaction(pedResponse.getData(), false);
						logs.add(new ex(
								LogsEnum.chip_transaction_declined, null));
						break;
					} else if (responseTlv.a().b().equals(dj.bd.b())) {
						// Each receipt field is read from the first element's children in its own
						// try block, so one missing field does not stop the others.
						try {
							hostRequest.setTVR(eq.a(responseTlv.g(), dj.L)
									.d());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							hostRequest.setTSI(eq.a(responseTlv.g(), dj.N)
									.d());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							hostRequest.setAID(eq.a(responseTlv.g(), dj.X)
									.d());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							hostRequest.setAIDName(eq.a(responseTlv.g(), dj.f)
								.d());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							hostRequest.setTC(eq.a(responseTlv.g(), dj.as)
									.d());
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The approval is recorded after the receipt fields and before the host
						// request data, so it holds even if generating the data fails.
						hostRequest.setTransactionApproved(true);
						generateHostRequestForChipTransaction(pedResponse.getData(), false);
						logs.add(new ex(
								LogsEnum.chip_transaction_approved, null));
						break;
					}
				} else {
					// Any non-9000 status ends the loop and is recorded as user cancellation,
					// whatever the actual code.
					setMessage(new ey(ErrorsEnum.chip_transaction_user_cancelled
									.getMessage()));
					break;
				}
			}
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.chip_card_continue_transaction
					.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ey(ErrorsEnum.chip_card_continue_transaction
					.getMessage()));
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.chip_card_continue_transaction
					.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.chip_card_continue_transaction
					.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.chip_card_continue_transaction
					.getMessage()));
			npe.printStackTrace();
		} catch (TimeoutException te) {
			setMessage(new ey(ErrorsEnum.chip_card_continue_transaction
					.getMessage()));
			te.printStackTrace();
		}
	}

	/**
	 * Completes a transaction from the data stored by the card wait. Without fallback it only
	 * copies track 2 and KSN into hostRequest, runs the optional tip and shows the processing
	 * prompt. With fallback it sends a full request built from the amount, application label and
	 * card data, then reads replies for PIN data.
	 */
	public void C_SwipeTransaction(boolean fallback, String applicationLabel) {

		try {
			List<eq> responseTlvs = null;
			// swipeCardResponse is a final field set when the object is created, so this test
			// always passes. An empty list makes the lookups below return null, and the catch then
			// sets swipe_transaction. The fallback parameter here hides the field of the same
			// name.
			if ((responseTlvs = swipeCardResponse) != null) {
				final String track2Data = firstMatch(responseTlvs,
						dj.bz).d();
				final String ksn = firstMatch(responseTlvs,
						dj.bA).d();
				String cardData = firstMatch(responseTlvs,
						dj.bD).d();
				// The caller's argument chooses the path; the instance's fallback setting is not
				// consulted.
				if (!fallback) {
					hostRequest.setTrack2(track2Data);
					hostRequest.setKsn(ksn);
					if (tipFlag)
						tipTransaction();
					getOutputStream().write(dg.a("Request Processing..".getBytes())
							.a());
					logRequest();
					getResponseWithDefaultTimeout();
				} else {
					// The amount is hex-decoded here, so a null or malformed amount ends in the
					// swipe_transaction message.
					final List<eq> tlvs = new ArrayList<eq>();
					tlvs.add(eq.a(
							dj.T, ISOUtil.hex2byte(amount)));
					// A null label becomes zero bytes, so the request always carries the element.
					tlvs.add(eq.a(
							dj.f, (applicationLabel == null) ? "".getBytes() : applicationLabel.getBytes()));
					tlvs.add(eq.a(
							dj.bD, cardData));
					tlvs.add(eq.a(
									dj.m,
									new byte[] {}));
					tlvs.add(eq.a(
							dj.q, 2));
					final eq emvTransactionRequestTlv = eq.a(dj.bb, tlvs);
					final byte[] emvTransactionRequest = emvTransactionRequestTlv.b();
					// This path uses dg.g with the request bytes, while the chip path uses dg.h.
					getOutputStream().write(dg.g(emvTransactionRequest)
							.a());
					logRequest();
					while (true) {
						PEDResponse pedResponse = getResponseWithDefaultTimeout();
						if (validateSw1Sw2(pedResponse.getSw1(),
								pedResponse.getSw2())) {
							// A one-byte 9000 reply ends the loop: the byte 0x08 records a
							// cancellation and any other value a generic swipe error.
							if (pedResponse.getData().length == 1) {
								if (pedResponse.getData()[0] == 0x08)
									setMessage(new ey(ErrorsEnum.swipe_transaction_cancelled
													.getMessage()));
								else
									setMessage(new ey(ErrorsEnum.swipe_transaction_error
											.getMessage()));
								break;
							}
							List<eq> emvTransactionResponseTlvs = eq.a(pedResponse.getData(), true);
							eq emvTransactionResponseTlv = emvTransactionResponseTlvs.get(0);
							// Unsolicited replies are skipped so the loop waits for the answer to
							// this request. A solicited reply whose first element is not dj.c sets
							// swipe_transaction and keeps reading.
							if (pedResponse.isSolicited()) {
								if (emvTransactionResponseTlv.a().b()
										.equals(dj.c.b())) {
									if (tipFlag)
										tipTransaction();
									getOutputStream().write(dg.a("Request Processing..".getBytes())
											.a());
									logRequest();
									getResponseWithDefaultTimeout();
									hostRequest.setTrack2(track2Data);
									hostRequest.setKsn(ksn);
									// PIN data comes from the device's reply, while track 2 and
									// KSN come from the stored swipe data. A missing PIN element
									// throws and ends the method in the catch, after track 2 and
									// KSN have already been set.
									hostRequest.setPinData(firstMatch(emvTransactionResponseTlvs,
											dj.bB).d());
									hostRequest.setPinKsn(firstMatch(
											emvTransactionResponseTlvs, dj.bC).d());
									break;
								} else
									setMessage(new ey(ErrorsEnum.swipe_transaction
											.getMessage()));
							}
						} else {
							// Any non-9000 status ends the exchange with the generic swipe
							// message.
							setMessage(new ey(ErrorsEnum.swipe_transaction
									.getMessage()));
							break;
						}
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.swipe_transaction.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.swipe_transaction.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.swipe_transaction.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.swipe_transaction.getMessage()));
			ioe.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Reads the battery level and returns true only when it is above 3. At 3 or below it shows the
	 * low-battery text, reads the reply, sets the low-battery message and returns false. Any other
	 * failure sets battery_status and returns false.
	 */
	public boolean C_batteryStatus() {

		try {
			getOutputStream().write(dg.e().a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				eq batteryPercentageTlv = firstMatch(responseTlvs,
						dj.bX);
				// The first value byte is sign-extended, so a byte of 0x80 or above gives a
				// negative level and takes the low-battery path.
				int percentage = batteryPercentageTlv.f()[0];
				logs.add(new ex(
						LogsEnum.battery_status_battery_percentage,
						String.valueOf(percentage)));
				// With a level of 3 the test fails and the abort text is shown; 4 passes.
				if (percentage > 3)
					return true;
				else {
					getOutputStream().write(dg.a(
							"Transaction Aborted.Battery too low."
									.getBytes()).a());
					getResponseWithDefaultTimeout();
					setMessage(new ey(ErrorsEnum.battery_status_low_batttery
									.getMessage()));
					return false;
				}
			} else
				setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
			ioe.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns 0, 1, 2 or 4 from the first byte of the status value, testing it in order. A byte of
	 * 0 gives 0. Low three bits equal to 001 give 1. Otherwise bit 0x02 gives 2, and otherwise bit
	 * 0x04 gives 4. For example 0x03 gives 2 and 0x05 gives 4. Error statuses 9F81 to 9F85 each
	 * set their own message and return 0.
	 */
	public int C_getp2peStatus() {

		try {
			getOutputStream().write(dg.c().a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				eq p2pestatusTlv = firstMatch(responseTlvs,
						dj.by);
				// The later tests are reached only when the masked low bits are not exactly 001.
				// That is why 0x07 gives 2 and not 1.
				if ((p2pestatusTlv.f()[0] & 0xFF) == 0x00) {
					logs.add(new ex(
							LogsEnum.p2pe_status_uninitialize, null));
					return 0;
				} else if ((p2pestatusTlv.f()[0] & 0x07) == 0x01) {
					logs.add(new ex(
							LogsEnum.p2pe_status_initialised, null));
					return 1;
				} else if ((p2pestatusTlv.f()[0] & 0x02) == 0x02) {
					logs.add(new ex(
							LogsEnum.p2pe_status_pin_ready, null));
					return 2;
				} else if ((p2pestatusTlv.f()[0] & 0x04) == 0x04) {
					logs.add(new ex(
							LogsEnum.p2pe_status_sred_ready, null));
					return 4;
				}
			} else if (validateSw1Sw2(pedResponse.getSw1(),
					pedResponse.getSw2(), 0x9f,
					0x81))

				setMessage(new ey(ErrorsEnum.p2pe_status_root_certificate_error
						.getMessage()));
			else if (validateSw1Sw2(pedResponse.getSw1(),
					pedResponse.getSw2(), 0x9f,
					0x82))

				setMessage(new ey(ErrorsEnum.p2pe_status_product_certificate_error
						.getMessage()));
			else if (validateSw1Sw2(pedResponse.getSw1(),
					pedResponse.getSw2(), 0x9f,
					0x83))

				setMessage(new ey(ErrorsEnum.p2pe_status_terminal_certificate_error
						.getMessage()));
			else if (validateSw1Sw2(pedResponse.getSw1(),
					pedResponse.getSw2(), 0x9f,
					0x84))

				setMessage(new ey(ErrorsEnum.p2pe_status_key_signing_key_error
						.getMessage()));
			else if (validateSw1Sw2(pedResponse.getSw1(),
					pedResponse.getSw2(), 0x9f,
					0x85))

				setMessage(new ey(ErrorsEnum.p2pe_status_internal_error
						.getMessage()));

			else setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
			ioe.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		}
		// Also reached on success when no test matches, for example a byte of 0x08. That case
		// returns 0 without setting any message.
		return 0;
	}

	/**
	 * Sends the initialize request and reads one reply. It returns true whenever that completes
	 * without an exception; the status bytes are not checked.
	 */
	public boolean C_p2peInitialize() {

		try {
			getOutputStream().write(dg.f().a());
			logRequest();
			getResponseWithDefaultTimeout();
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.p2pe_initialize_reading_response_exception
					.getMessage()));
			return false;
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.p2pe_initialize_reading_response_exception
					.getMessage()));
			return false;
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.p2pe_initialize_reading_response_exception
					.getMessage()));
			return false;
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.p2pe_initialize_reading_response_exception
					.getMessage()));
			return false;
		} catch (TimeoutException ioe) {
			setMessage(new ey(ErrorsEnum.p2pe_initialize_reading_response_exception
					.getMessage()));
			return false;
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.p2pe_initialize_reading_response_exception
					.getMessage()));
			return false;
		}
		return true;
	}

	/**
	 * Sends the inject request. It returns true only on 9000. Statuses 9FE0 to 9FE6 each set a
	 * specific message, and any other status or exception sets p2peInject; all of those return
	 * false.
	 */
	public boolean C_p2peInject() {
		try {
			getOutputStream().write(dg.g().a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (!validateSw1Sw2(pedResponse.getSw1(),
					pedResponse.getSw2())) {
				if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2(), 0x9f,
						0xe0)) {

					setMessage(new ey(ErrorsEnum.p2pe_inject_HSM_files_missing
							.getMessage()));
					return false;
				} else if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2(), 0x9f,
						0xe1)) {
					setMessage(new ey(ErrorsEnum.p2pe_inject_failed_to_validate_HSM_crt
									.getMessage()));
					return false;
				} else if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2(), 0x9f,
						0xe2)) {
					setMessage(new ey(ErrorsEnum.p2pe_inject_failed_to_load_RSA_key
							.getMessage()));
					return false;
				} else if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2(), 0x9f,
						0xe3)) {
					setMessage(new ey(ErrorsEnum.p2pe_inject_failed_to_validate_transport_key
									.getMessage()));
					return false;
				} else if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2(), 0x9f,
						0xe4)) {
					setMessage(new ey(ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_key
							.getMessage()));
					return false;
				} else if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2(), 0x9f,
						0xe5)) {
					setMessage(new ey(ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_initial_key_serial_number
									.getMessage()));
					return false;
				} else if (validateSw1Sw2(pedResponse.getSw1(),
						pedResponse.getSw2(), 0x9f,
						0xe6)) {
					setMessage(new ey(ErrorsEnum.p2pe_inject_internal_error
							.getMessage()));
					return false;
				}
				// Reached for a failing status outside 9FE0 to 9FE6.
				setMessage(new ey(ErrorsEnum.p2peInject.getMessage()));
				return false;
			}
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.p2peInject.getMessage()));
			aioe.printStackTrace();
			return false;
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.p2peInject.getMessage()));
			iae.printStackTrace();
			return false;
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.p2peInject.getMessage()));
			npe.printStackTrace();
			return false;
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.p2peInject.getMessage()));
			ioe.printStackTrace();
			return false;
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Writes nothing: it reads the next pending reply, parses all of its data as one element with
	 * eq.a, and logs that element's value. It returns true on 9000.
	 */
	public boolean C_readPowerON() {

		try {
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				eq powerOnTlv = eq.a(pedResponse.getData());
				logs.add(new ex(LogsEnum.read_power_on_tag,
						" value is : " + powerOnTlv.d()));
				return true;
			} else
				setMessage(new ey(ErrorsEnum.read_power_on.getMessage()));
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.read_power_on.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.read_power_on.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.read_power_on.getMessage()));
			ioe.printStackTrace();
		} catch (TimeoutException ioe) {
			setMessage(new ey(ErrorsEnum.read_power_on.getMessage()));
			ioe.printStackTrace();
		} catch (TLVParseException tlvpe) {
			setMessage(new ey(ErrorsEnum.read_power_on.getMessage()));
			tlvpe.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.read_power_on.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Resets the device and records the terminal id, the MPI name and version, and the OS name and
	 * version in terminalInfo. It returns true only when all of them are found. It needs a 9000
	 * reply that has the dj.ao element and at least two name and version pairs under the dj.c and
	 * dj.bh path.
	 */
	public boolean C_resetDevice() {
		try {
			getOutputStream().write(dg.a().a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				// The value bytes are decoded with the platform default charset.
				String terminalId = new String(firstMatch(responseTlvs,
						dj.ao).f());
				terminalInfo.setTerminalId(terminalId);
				// Collects every dj.bh element that sits directly inside a top-level dj.c element.
				List<eq> devicesTlv = findTlvs(responseTlvs, new ew[] {dj.c, dj.bh});
				if (!devicesTlv.isEmpty()) {
					// By position, the first name and version found belong to the MPI and the
					// second to the OS. With fewer than two pairs, get(1) throws and the catch
					// sets reset_device.
					terminalInfo.setMpiName(new String(findTlvs(devicesTlv, new ew[] {dj.bh, dj.aY}).get(0).f()));
					terminalInfo.setMpiVersion(new String(findTlvs(devicesTlv, new ew[] {dj.bh, dj.ba}).get(0).f()));
					terminalInfo.setOsName(new String(findTlvs(devicesTlv, new ew[] {dj.bh, dj.aY}).get(1).f()));
					terminalInfo.setOsVersion(new String(findTlvs(devicesTlv, new ew[] {dj.bh, dj.ba}).get(1).f()));
					logs.add(new ex(LogsEnum.terminal_info, terminalInfo
							.toString()));
				} else {
					// The dj.bh path was found but matched nothing, so the reset is reported as
					// failed even though the terminal id was already stored.
					setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
					return false;
				}
				return true;
			} else
				setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
			ioe.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends the reboot request and returns true only on 9000. Otherwise it sets
	 * reset_device_reboot and returns false.
	 */
	public boolean C_resetDeviceReboot() {

		try {
			getOutputStream().write(dg.b().a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (!validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				setMessage(new ey(ErrorsEnum.reset_device_reboot.getMessage()));
				return false;
			}
			return true;
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.reset_device_reboot.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.reset_device_reboot.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.reset_device_reboot.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.reset_device_reboot.getMessage()));
			ioe.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends the same no-argument dg.j() request that startTransaction uses before its rejection
	 * texts, then asks the device to display the abort text. Each reply is read, and the thread
	 * then waits 2000 ms.
	 */
	public void abortTransaction() {

		try {
			getOutputStream().write(dg.j().a());
			logRequest();
			getResponseWithDefaultTimeout();
			getOutputStream().write(dg.a("Transaction Aborted.".getBytes())
					.a());
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.abort_transaction.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.abort_transaction.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.abort_transaction.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.abort_transaction.getMessage()));
			ioe.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			setMessage(new ey(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * Builds a dj.bb element holding an empty dj.O entry and a dj.U entry of twelve zero
	 * characters. Because those bytes are non-empty, C_ChipTransaction_Continue takes its dg.i
	 * branch.
	 */
	public void cashAtPOSContinueTransaction() {

		ArrayList<eq> tlvs = new ArrayList<eq>();

		tlvs.add(eq.a(dj.O, new byte[] {}));
		tlvs.add(eq.a(dj.U, "000000000000"));

		C_ChipTransaction_Continue(eq.a(dj.bb, tlvs).b());
	}

	/**
	 * Sends the dg.k() request, reads its reply and waits 2000 ms. Failures are recorded with the
	 * show_text error entry.
	 */
	public void disconnect() {

		try {
			getOutputStream().write(dg.k().a());
			logRequest();
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			ioe.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * Follows a tag path through nested elements. For example, with path [A, B] it returns every B
	 * found directly inside each top-level A. Elements at a path step that are not er instances
	 * are skipped. It returns null when the path or the list is empty at the top level.
	 */
	public List<eq> findTlvs(List<eq> tlvs, ew[] tags)
			throws NoTlvsFoundException {

		List<eq> list = new ArrayList<eq>();
		try {
			// Because an empty list gives null, a nested call on an element with no children
			// passes null to addAll. That throws, and the catch turns it into
			// NoTlvsFoundException.
			if (tags.length == 0 || tlvs.isEmpty())
				return null;
			ew tag = tags[0];
			ew[] childTags = Arrays.copyOfRange(tags, 1, tags.length);
			Iterator<eq> iter = tlvs.iterator();
			while (iter.hasNext()) {
				eq tlv = iter.next();
				// Tags are compared by their b() strings. A match descends when more path steps
				// remain, and is collected when it is the last step.
				if (tlv.a().b().equals(tag.b()))
					if (childTags.length > 0 && tlv instanceof er)
						list.addAll(findTlvs(((er) tlv)
								.g(), childTags));
					else if (childTags.length == 0)
						list.add(tlv);
			}
		} catch (Exception e) {
			// Any exception during the walk becomes NoTlvsFoundException, so callers cannot tell a
			// failed walk from an empty result.
			throw new NoTlvsFoundException();
		}
		return list;
	}

	/**
	 * Returns a map from software name to version, read from the children of the reply's first
	 * element when that element matches dj.c. On error it returns whatever entries were added
	 * before the failure, possibly none.
	 */
	public Map<String, String> getConfiguration() {

		final Map<String, String> configurationMap = new HashMap<String, String>();
		try {
			getOutputStream().write(dg.d().a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				if (!responseTlvs.isEmpty()) {
					eq responseTlv = responseTlvs.get(0);
					if (responseTlv.a().b()
							.equals(dj.c.b())) {
						// Each child must contain both a dj.aY and a dj.ba element. A child
						// missing either one throws and ends the loop, keeping the entries already
						// added.
						for (int i = 0; i < responseTlv.g().size(); i++) {
							eq softwareTlv = responseTlv.g().get(i);
							// Both strings are hex-decoded into bytes and then turned into
							// Strings. A repeated name replaces the earlier version in the
							// HashMap.
							configurationMap.put(new String(ISOUtil.hex2byte(eq
											.a(softwareTlv.g(),
													dj.aY).d())), new String(
									ISOUtil.hex2byte(eq.a(softwareTlv.g(),
											dj.ba).d())));
						}
					}
				}
			} else
				setMessage(new ey(ErrorsEnum.getConfiguration.getMessage()));
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.getConfiguration.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.getConfiguration.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.getConfiguration.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.getConfiguration.getMessage()));
			ioe.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		}
		return configurationMap;

	}

	/**
	 * Reads the device date and time, joins the two values as hex strings in that order, and
	 * stores the parsed result in terminalInfo, where C_ChipTransaction reads it. On failure the
	 * stored date is left unchanged and getDate is set.
	 */
	public void getDate() {

		try {
			getOutputStream().write(dg.i().a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				String currentTerminalDate = ISOUtil
						.hexString(firstMatch(responseTlvs, dj.bV)
								.f())
						+ ISOUtil.hexString(firstMatch(responseTlvs,
								dj.bW).f());
				terminalInfo.setDateTime(dateTimeFormat
						.parse(currentTerminalDate));
			} else
				setMessage(new ey(ErrorsEnum.getDate.getMessage()));
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.getDate.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.getDate.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.getDate.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.getDate.getMessage()));
			ioe.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ey(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a file in pieces of at most 0xFC bytes after a first request that reports its
	 * size. It returns the bytes read, or null when the first status is not 9000, when the size is
	 * zero, or on an exception. If a later piece fails, it returns the bytes received so far along
	 * with the getFile message.
	 */
	public byte[] getFile(String folder, String file) {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] response = null;
		try {
			// Folder and file are joined with no separator added, so folder must end with any
			// separator it needs.
			getOutputStream().write(dg.a((byte) 0x00,
					(byte) 0x00, (folder + file).getBytes()).a());
			logRequest();
			PEDResponse getFileResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(getFileResponse.getSw1(),
					getFileResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(getFileResponse.getData(), true);
				// The size value is turned into hex text and parsed in base 16. For example the
				// bytes 00 02 58 give "000258", which is 600.
				int fileSize = Integer.parseInt(ISOUtil.hexString((findTlvs(
						responseTlvs, new ew[] {dj.s, dj.v}).get(0)).f()),16);
				if (fileSize != 0) {
					long offset = 0;
					// Only the last request is shortened: 600 bytes are read as 252, 252 and 96.
					long dataSizeToRead = 0xFC;
					while (offset < fileSize) {
						dataSizeToRead = ((fileSize - offset) < dataSizeToRead) ? (fileSize - offset)
								: dataSizeToRead;
						getOutputStream().write(dg.a(
										(int) offset,
										(int) dataSizeToRead).a());
						PEDResponse getFileResponseSecond = getResponseWithDefaultTimeout();
						if (validateSw1Sw2(getFileResponseSecond.getSw1(),
								getFileResponseSecond.getSw2())) {
							buffer.write(getFileResponseSecond.getData());
							// The offset moves by the number of bytes actually returned, not by
							// the number requested.
							offset += getFileResponseSecond.getData().length;
						} else {
							setMessage(new ey(ErrorsEnum.getFile
									.getMessage()));
							break;
						}
					}
					response = buffer.toByteArray();
				} else {
					setMessage(new ey(ErrorsEnum.get_file_file_size_exception
							.getMessage()));
				}
			}

		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.getFile.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.getFile.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.getFile.getMessage()));
			npe.printStackTrace();
		} catch (IOException e) {
			setMessage(new ey(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (IOException e) {
				setMessage(new ey(ErrorsEnum.getFile.getMessage()));
				e.printStackTrace();
			}
		}
		return response;
	}

	public HostRequest getHostRequest() {
		return hostRequest;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * This returns the live list, so changes the caller makes show up in this instance.
	 */
	public List<ex> getLogs() {
		return logs;
	}

	public Message getMessage() {
		return message;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Sends the dg.a((byte) 0x00, (byte) 0x00) request, reads the reply whatever its status, then
	 * returns getFile's result for the ".log" name. getFile reports its own errors and returns
	 * null on failure.
	 */
	public byte[] getSystemLog() {
		try {
			getOutputStream().write(dg.a((byte) 0x00,
					(byte) 0x00).a());
			logRequest();
			getResponseWithDefaultTimeout();
			return getFile("", ".log");
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.get_system_log.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.get_system_log.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.get_system_log.getMessage()));
			npe.printStackTrace();
		} catch (IOException e) {
			setMessage(new ey(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		}

		return null;
	}

	public TerminalInfo getTerminalInfo() {
		return terminalInfo;
	}

	public boolean isCashbackContinueFlag() {
		return cashbackContinueFlag;
	}

	public boolean isChipTransactionUnsupportedFallbackAllowed() {
		return chipTransactionUnsupportedFallbackAllowed;
	}

	/**
	 * Uploads buffer in chunks. Each chunk is announced with its offset and length, and its raw
	 * bytes follow at once. It returns true only when the reply to the final chunk is 9000 and its
	 * dj.bx value equals the digest of the whole buffer. destPath is not used in this body.
	 */
	public boolean putFile(byte[] buffer, long fileSize, String destPath, String fileName, String ext) {

		final ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		try {
			getOutputStream().write(dg.a((byte) 0x01, (byte) 0x00,
					(fileName + ext).getBytes()).a());
			logRequest();
			getResponseWithDefaultTimeout();
			boolean finalMessage = false;
			if (buffer != null) {
				final byte[] md5Sum = getMD5Sum(buffer);
				long offset = 0;
				// Chunks are 0x6400 (25600) bytes for files above 947912704 bytes and 0x3200
				// (12800) otherwise. The last chunk is shortened to what remains.
				long length = 0x6400;
				if (fileSize > 947912704L)
					length = 0x6400;
				else
					length = 0x3200;
				while (offset < fileSize) {
					length = ((fileSize - offset) < length) ? (fileSize - offset)
							: length;
					List<eq> tlvs = new ArrayList<eq>();
					// Offset and length are sent as six hex digits with leading zeros. For example
					// offset 12800 gives "3200", padded to "003200". Values longer than six digits
					// are sent unpadded.
					String offsetHex = Long.toHexString(offset);
					offsetHex = formZeroString(6 - offsetHex.length()) + offsetHex;
					String lengthHex = Long.toHexString(length);
					lengthHex = formZeroString(6 - lengthHex.length()) + lengthHex;
                    tlvs.add(eq.a(dj.bu, offsetHex));
					tlvs.add(eq.a(dj.bv, lengthHex));
					tlvs.add(eq.a(dj.bw, 100));
					eq updateFileTlv = eq.a(dj.bb, tlvs);
					byte[] updateFile = updateFileTlv.b();
					// The offset is advanced before sending, so the last chunk can be recognised
					// and flagged with 0x01 instead of 0x00.
					offset += length;
					if (offset == fileSize) {
						getOutputStream().write(dg.b((byte) 0x01,
								(byte) 0x03, updateFile).a());
						logRequest();
						finalMessage = true;
					} else {
						getOutputStream().write(dg.b((byte) 0x00,
								(byte) 0x03, updateFile).a());
						logRequest();
					}
					// The chunk bytes are taken from the buffer in order through bais, right after
					// each announcement, and written raw with no wrapping.
					final byte[] finalBuffer = new byte[(int) length];
					bais.read(finalBuffer);
					getOutputStream().write(finalBuffer);
					PEDResponse putFileResponse = getResponseWithDefaultTimeout();
					// Replies to the chunks before the last are read but not checked; only the
					// final reply's status and digest decide the result.
					if (validateSw1Sw2(putFileResponse.getSw1(),
							putFileResponse.getSw2()) && finalMessage) {
						List<eq> responseTlvs = eq.a(putFileResponse.getData(), true);
						return Arrays.equals(firstMatch(responseTlvs,
								dj.bx).f(), md5Sum);
					}
				}
			}
		} catch (FileNotFoundException fnfe) {
			setMessage(new ey(ErrorsEnum.put_file_reading_response_exception
					.getMessage()));
			return false;
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.put_file_reading_response_exception
					.getMessage()));
			return false;
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.put_file_reading_response_exception
					.getMessage()));
			return false;
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.put_file_reading_response_exception
					.getMessage()));
			return false;
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.put_file_reading_response_exception
					.getMessage()));
			return false;
		} catch (TimeoutException ioe) {
			setMessage(new ey(ErrorsEnum.put_file_reading_response_exception
					.getMessage()));
			return false;
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.put_file_reading_response_exception
					.getMessage()));
			return false;
		}
		// Reached when fileSize is zero or negative, so no chunk is sent, or when the final reply
		// is not 9000.
		return false;
	}

	/**
	 * Sends the dg.a((byte) 0x00, (byte) 0x01) request and returns true once a reply has been
	 * read, whatever its status. startTransaction needs this true before it does anything else.
	 */
	public boolean removeSystemLog() {

		try {
			getOutputStream().write(dg.a((byte) 0x00,
					(byte) 0x01).a());
			logRequest();
			getResponseWithDefaultTimeout();
			return true;
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.remove_log.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.remove_log.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.remove_log.getMessage()));
			npe.printStackTrace();
		} catch (IOException e) {
			setMessage(new ey(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		}

		return false;
	}

	public void setCashbackContinueFlag(boolean cashbackContinueFlag) {
		this.cashbackContinueFlag = cashbackContinueFlag;
	}

	public void setChipTransactionUnsupportedFallbackAllowed(
			boolean chipTransactionUnsupportedFallbackAllowed) {
		this.chipTransactionUnsupportedFallbackAllowed = chipTransactionUnsupportedFallbackAllowed;
	}

	/**
	 * Sends the date and time strings as two entries nested in a dj.bb element. It returns true
	 * only on 9000. This does not update terminalInfo; only getDate reads the date back.
	 */
	public boolean setDate(final String date, final String time) {
		try {

			List<eq> tlvs = new ArrayList<eq>();
			tlvs.add(eq.a(
					dj.bV, date));
			tlvs.add(eq.a(
					dj.bW, time));
			eq setdateTlv = eq.a(dj.bb, tlvs);

			getOutputStream().write(dg.j(setdateTlv.b()).a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (!validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				setMessage(new ey(ErrorsEnum.setDate.getMessage()));
				return false;
			}
			return true;
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.setDate.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.setDate.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.setDate.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.setDate.getMessage()));
			ioe.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Replaces any earlier message. Only the last error of a sequence of calls remains visible.
	 */
	public void setMessage(Message message) {
		this.message = message;
	}

	/**
	 * Asks the device to display text, reads its reply, then waits 2000 ms before returning. A
	 * null text throws NullPointerException, which is caught and recorded as show_text.
	 */
	public void showText(String text) {
		try {
			getOutputStream().write(dg.a(text.getBytes()).a());
			logRequest();
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			ioe.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			setMessage(new ey(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Runs the transaction start in order: remove the system log, check the battery, reset the
	 * device, require a P2PE status of 2 or 4, validate the amount, read the card status and wait
	 * for a card. A failure at any step stops the sequence quietly, leaving the message set by
	 * that step. A chip card then goes through C_ChipTransaction; a swipe is only classified by
	 * its service code, and the caller must call C_SwipeTransaction afterwards.
	 */
	public void startTransaction() {

		try {
			if (removeSystemLog()) {
				if (C_batteryStatus()) {
					// The && stops early, so the P2PE status is read only after a successful
					// reset. A result of 1 or 0 stops here.
					if (C_resetDevice() && C_getp2peStatus() >= 2)
						if (validateAmount(amount)) {
							hostRequest.setAmount(amount);
							int result = 0;

							// A null or empty status, that is, a failed read, sets card_status and
							// ends the sequence.
							byte[] cardStatusResponse = C_getCardStatus((byte) 1);
							if (cardStatusResponse != null && cardStatusResponse.length > 0) {

								// Both arms make the same calls, so only the fallback flag chooses
								// the prompt text.
								if (cardStatusResponse[0] == 0x03) {

									if (!fallback) {
										// Expects status bytes 03 07 and passes 29 as the fallback
										// byte of the status request. How the result is derived is
										// explained at C_waitForCardStatus.
										result = C_waitForCardStatus(
												(byte) 0x03,
												(byte) 0x07,
												(byte) 29,
												"Insert Card / Swipe Card");
									} else {
										result = C_waitForCardStatus(
												(byte) 0x03,
												(byte) 0x07,
												(byte) 29,
												"Fallback Allowed.Please use mag stripe");
									}
								} else {
									if (!fallback) {
										result = C_waitForCardStatus(
												(byte) 0x03,
												(byte) 0x07,
												(byte) 29,
												"Insert Card / Swipe Card");
									} else {
										result = C_waitForCardStatus(
												(byte) 0x03,
												(byte) 0x07,
												(byte) 29,
												"Fallback Allowed.Please use mag stripe");
									}
								}

								// chip card
								if (result == 1 && !fallback) {
									// A chip result while fallback is set matches neither this
									// branch nor the swipe branch, so nothing further happens.
									hostRequest.setEMVTransaction(true);
									getOutputStream().write(dg.a(
											"Processing.....".getBytes())
											.a());
									getResponseWithDefaultTimeout();
									C_ChipTransaction();
									// After an unsupported-card status, the device gets the dg.j()
									// request and then the CHIP Not Accepted text. The fallback
									// flag stays set for the caller.
									if (isChipTransactionUnsupportedFallbackAllowed()) {
										getOutputStream().write(
												dg.j().a());
										getResponseWithDefaultTimeout();
										getOutputStream().write(
												dg.a(
														"CHIP Not Accepted."
																.getBytes())
														.a());
										getResponseWithDefaultTimeout();
									}
								}
								// swipe card
								else if (result == 2) {
									try {
										// The masked track from the stored swipe data is saved
										// first. The service code is then parsed from its
										// hex-decoded bytes.
										hostRequest.setMaskedTrack(firstMatch(
												swipeCardResponse, dj.bD)
												.d());
										serviceCode = parseServiceCode(ISOUtil
												.hex2byte(hostRequest
														.getMaskedTrack()));
										if (serviceCode != null
												&& serviceCode.length() == 3) {
											String cardType = serviceCode
													.substring(0, 1);
											// A first service-code digit of 2 or 6 marks a chip
											// card. Any other digit goes straight to the swipe
											// path.
											if (!(cardType.equals("2") || cardType
													.equals("6"))) {
												// swipe transaction
												hostRequest
														.setSwipeTransaction(true);
												getOutputStream()
														.write(dg
																.a("Processing.....".getBytes())
																.a());
												getResponseWithDefaultTimeout();
											} else if (fallback) {
												// swipe transaction
												hostRequest
														.setSwipeTransaction(true);
												getOutputStream()
														.write(dg
																.a("Processing.....".getBytes())
																.a());
												getResponseWithDefaultTimeout();
												// Only this path sets the fallback marker, and it
												// stores it as the string "true".
												hostRequest
														.setIsFallbackTransaction("true");
											} else {
												// A chip card swiped outside fallback is rejected:
												// the dg.j() request and a prompt to insert the card
												// are sent, and each reply is read.
												getOutputStream()
														.write(dg
																.j()
																.a());
												getResponseWithDefaultTimeout();
												getOutputStream()
														.write(dg
																.a("Its a chip card.Please insert "
																		.getBytes())
																.a());
												try {
													Thread.sleep(2000);
												} catch (InterruptedException e) {
												}
												getResponseWithDefaultTimeout();
												setMessage(new ey(
														ErrorsEnum.swipe_transaction_rejected_due_to_service_code
																.getMessage()));
											}
										} else {
											// A missing service code, or one that is not exactly
											// three characters, is rejected without any display.
											setMessage(new ey(
													ErrorsEnum.swipe_transaction_rejected_due_to_invalid_data
															.getMessage()));
										}

									} catch (NoTlvsFoundException e) {
										// A missing masked-track element is only printed; no
										// message is set.
										e.printStackTrace();
									}
								} else if (result == 3) {
									// The flag lets the caller offer fallback. startTransaction
									// itself does nothing more in this case.
									setChipTransactionUnsupportedFallbackAllowed(true);
								}
							} else
								setMessage(new ey(ErrorsEnum.card_status
										.getMessage()));
						}
				}
			}
		} catch (ArrayIndexOutOfBoundsException aioe) {
			// Unlike the other methods, these catches set no message, so a failure here can leave
			// the message from an earlier step or none at all.
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests a tip entry with empty dj.bq and dj.br entries nested in dj.bb. On 9000 it stores
	 * the tip when validateTip accepts it. Status 9F41 records the user-cancelled text with ez
	 * instead of ey; any other status or exception sets tip_transaction.
	 */
	public void tipTransaction() {

		try {
			List<eq> tlvs = new ArrayList<eq>();
			tlvs.add(eq.a(
					dj.bq, new byte[] {}));
			tlvs.add(eq.a(
					dj.br, new byte[] {}));
			byte[] tlvBytes = eq.a(dj.bb, tlvs).b();
			getOutputStream().write(dg.b(tlvBytes).a());
			logRequest();
			PEDResponse pedResponse = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(pedResponse.getSw1(), pedResponse.getSw2())) {
				List<eq> responseTlvs = eq.a(pedResponse.getData(), true);
				// The tip value bytes are decoded with the platform default charset. A missing
				// dj.bs element throws and ends in the tip_transaction message.
				String tip = new String(firstMatch(responseTlvs, dj.bs).f());
				if (validateTip(tip))
					hostRequest.setTipAmount(tip);
				else
					setMessage(new ey(ErrorsEnum.tip_validaiton_exception
							.getMessage()));

			} else if (validateSw1Sw2(pedResponse.getSw1(),
					pedResponse.getSw2(), 0x9f, 0x41))
				setMessage(new ez(ErrorsEnum.chip_transaction_user_cancelled
						.getMessage()));
			else
				setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			ioe.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ey(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Displays the approval text, reads the reply, then waits 2000 ms. Failures set
	 * transaction_approved.
	 */
	public void transactionApproved() {

		try {
			getOutputStream().write(dg.a("Transaction Approved".getBytes())
					.a());
			logRequest();
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.transaction_approved.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.transaction_approved.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.transaction_approved.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.transaction_approved.getMessage()));
			ioe.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			setMessage(new ey(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Displays the decline text, reads the reply, then waits 2000 ms. Failures set
	 * transaction_declined.
	 */
	public void transactionDeclined() {

		try {
			getOutputStream().write(dg.a("Transaction Declined".getBytes())
					.a());
			logRequest();
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);
		} catch (ArrayIndexOutOfBoundsException aioe) {
			setMessage(new ey(ErrorsEnum.transaction_declined.getMessage()));
			aioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			setMessage(new ey(ErrorsEnum.transaction_declined.getMessage()));
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			setMessage(new ey(ErrorsEnum.transaction_declined.getMessage()));
			npe.printStackTrace();
		} catch (IOException ioe) {
			setMessage(new ey(ErrorsEnum.transaction_declined.getMessage()));
			ioe.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ey(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			setMessage(new ey(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		}
	}
}
