/*
 * Mutable record of one payment, filled by setters as the transaction proceeds and read by the
 * caller afterwards. Each field starts at the Java default, null or false, until it is set, so
 * strings and iccData need null checks. Getters return the stored references, so getIccData hands
 * out the live array. In the tests the card strings are hex text, even the cardholder name, which
 * equals the hex of its ASCII.
 */
package com.raltevan.sdk.miura.request;

public class HostRequest {

	private String amount;

	private String cashbackAmount;

	private String tipAmount;

	private boolean EMVTransaction;

	private boolean swipeTransaction;

	private String isFallbackTransaction;

	/**
	 * Approval and terminal decline are separate flags; a declined chip result in the tests sets
	 * terminalDeclined and leaves this false.
	 */
	private boolean transactionApproved;

	private boolean terminalDeclined;

	/**
	 * The tests expect this set when the chip result is 9F23.
	 */
	private boolean cardRemovedFromSlotFlag;

	private boolean pinVerifiedFlag;

	/**
	 * A swiped card fills this at startTransaction, while track2 and ksn wait for
	 * C_SwipeTransaction.
	 */
	private String maskedTrack;

	private String track2;

	/**
	 * Twenty hex digits in the tests; pinKsn differs from it only in the last digit.
	 */
	private String ksn;

	private String cardHolderName;

	/**
	 * Raw bytes of concatenated TLVs, not hex text like the string fields.
	 */
	private byte[] iccData;

	/**
	 * Stays null when no PIN is entered, e.g. when a swipe continues without a PIN.
	 */
	private String pinData;

	private String pinKsn;

	/**
	 * TVR is five bytes as ten hex digits and TSI two bytes as four, per the test values.
	 */
	private String TVR;

	private String TSI;

	private String AID;

	private String AIDName;

	/**
	 * Filled after C_ChipTransaction_Continue; in the tests it is sixteen hex digits, which is
	 * eight bytes.
	 */
	private String TC;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCashbackAmount() {
		return cashbackAmount;
	}

	public void setCashbackAmount(String cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}

	public boolean isEMVTransaction() {
		return EMVTransaction;
	}

	public void setEMVTransaction(boolean EMVTransaction) {
		this.EMVTransaction = EMVTransaction;
	}

	public boolean isSwipeTransaction() {
		return swipeTransaction;
	}

	public void setSwipeTransaction(boolean swipeTransaction) {
		this.swipeTransaction = swipeTransaction;
	}

	public String getIsFallbackTransaction() {
		return isFallbackTransaction;
	}

	public void setIsFallbackTransaction(String isFallbackTransaction) {
		this.isFallbackTransaction = isFallbackTransaction;
	}

	public boolean isTransactionApproved() {
		return transactionApproved;
	}

	public void setTransactionApproved(boolean transactionApproved) {
		this.transactionApproved = transactionApproved;
	}

	public boolean isTerminalDeclined() {
		return terminalDeclined;
	}

	public void setTerminalDeclined(boolean terminalDeclined) {
		this.terminalDeclined = terminalDeclined;
	}

	public boolean isCardRemovedFromSlotFlag() {
		return cardRemovedFromSlotFlag;
	}

	public void setCardRemovedFromSlotFlag(boolean cardRemovedFromSlotFlag) {
		this.cardRemovedFromSlotFlag = cardRemovedFromSlotFlag;
	}

	public boolean isPinVerifiedFlag() {
		return pinVerifiedFlag;
	}

	public void setPinVerifiedFlag(boolean pinVerifiedFlag) {
		this.pinVerifiedFlag = pinVerifiedFlag;
	}

	public String getMaskedTrack() {
		return maskedTrack;
	}

	public void setMaskedTrack(String maskedTrack) {
		this.maskedTrack = maskedTrack;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getKsn() {
		return ksn;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public byte[] getIccData() {
		return iccData;
	}

	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}

	public String getPinData() {
		return pinData;
	}

	public void setPinData(String pinData) {
		this.pinData = pinData;
	}

	public String getPinKsn() {
		return pinKsn;
	}

	public void setPinKsn(String pinKsn) {
		this.pinKsn = pinKsn;
	}

	public String getTVR() {
		return TVR;
	}

	public void setTVR(String TVR) {
		this.TVR = TVR;
	}

	public String getTSI() {
		return TSI;
	}

	public void setTSI(String TSI) {
		this.TSI = TSI;
	}

	public String getAID() {
		return AID;
	}

	public void setAID(String AID) {
		this.AID = AID;
	}

	public String getAIDName() {
		return AIDName;
	}

	public void setAIDName(String AIDName) {
		this.AIDName = AIDName;
	}

	public String getTC() {
		return TC;
	}

	public void setTC(String TC) {
		this.TC = TC;
	}
}
