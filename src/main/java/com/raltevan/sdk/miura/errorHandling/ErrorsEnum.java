/*
 * Fixed texts for each failure a caller can be told about; the constructor sets a constant's text
 * once and getMessage returns it. Code such as the tests uses the constant names directly, so
 * renaming a constant breaks those uses, while editing a text changes only what is shown. Names
 * group by feature, with the general failure beside its specific reasons, e.g. p2pe_inject_*
 * beside p2peInject.
 */
package com.raltevan.sdk.miura.errorHandling;

public enum ErrorsEnum {
	abort_transaction("Could not abort the transaction."),
	battery_status("Could not read the battery status."),
	/**
	 * The battery test expects this after startTransaction with battery setting 3, with no EMV
	 * flag set.
	 */
	battery_status_low_batttery("Battery too low: transaction aborted."),
	card_status("Could not read the card status."),
	cashback_not_allowed("Cashback is not allowed for this card."),
	chip_card_continue_transaction("Could not continue the chip transaction."),
	chip_transaction("Chip transaction failed."),
	chip_transaction_ICC_read_error("Could not read the card's chip."),
	/**
	 * The tests expect this when the chip result is 9F25, and the next command still reads its own
	 * answer.
	 */
	chip_transaction_card_blocked("Card blocked."),
	chip_transaction_data_missing_from_command_APDU("Data missing from the transaction command."),
	chip_transaction_invalid_data_in_command_APDU("Invalid data in the transaction command."),
	chip_transaction_invalid_issuer_public_key_hash_check_failed("Invalid issuer public key: hash check failed."),
	chip_transaction_missing_file("A file needed for the transaction is missing."),
	chip_transaction_terminal_not_ready("Terminal not ready."),
	chip_transaction_transaction_already_in_progress("A transaction is already in progress."),
	/**
	 * With chip result 9F28 the tests expect this text and the fallback-allowed flag.
	 */
	chip_transaction_unsupported_card("Card not supported."),
	/**
	 * This is also used for a cancelled numeric entry, where an ez carries it.
	 */
	chip_transaction_user_cancelled("Transaction cancelled."),
	generate_host_request_for_chip("Could not build the host request for the chip transaction."),
	getConfiguration("Could not read the configuration."),
	getDate("Could not read the date and time."),
	getFile("Could not read the file."),
	/**
	 * getSystemLog after removeSystemLog yields null with this text.
	 */
	get_file_file_size_exception("The file is empty."),
	get_system_log("Could not read the system log."),
	p2peInject("Could not import the P2PE keys."),
	p2pe_initialize_reading_response_exception("Could not initialise P2PE."),
	p2pe_inject_HSM_files_missing("P2PE import: HSM files missing."),
	p2pe_inject_failed_to_install_DUKPT_initial_key_serial_number("P2PE import: failed to install the DUKPT initial key serial number."),
	p2pe_inject_failed_to_install_DUKPT_key("P2PE import: failed to install the DUKPT key."),
	p2pe_inject_failed_to_load_RSA_key("P2PE import: failed to load the RSA key."),
	p2pe_inject_failed_to_validate_HSM_crt("P2PE import: failed to validate the HSM certificate."),
	/**
	 * Import error 9FE3 maps here in the tests, while 9FE7 falls back to p2peInject.
	 */
	p2pe_inject_failed_to_validate_transport_key("P2PE import: failed to validate the transport key."),
	p2pe_inject_internal_error("P2PE import: internal error."),
	p2pe_status("Could not read the P2PE status."),
	p2pe_status_internal_error("P2PE status: internal error."),
	p2pe_status_key_signing_key_error("P2PE status: key signing key error."),
	p2pe_status_product_certificate_error("P2PE status: product certificate error."),
	p2pe_status_root_certificate_error("P2PE status: root certificate error."),
	/**
	 * Status error 9F83 maps here, and the status read then returns 0.
	 */
	p2pe_status_terminal_certificate_error("P2PE status: terminal certificate error."),
	put_file_reading_response_exception("Could not write the file."),
	read_power_on("Could not read the power-on notice."),
	remove_log("Could not remove the system log."),
	reset_device("Could not reset the device."),
	reset_device_reboot("Could not reboot the device."),
	setDate("Could not set the date and time."),
	show_text("Could not show the text."),
	swipe_transaction("Swipe transaction failed."),
	swipe_transaction_cancelled("Swipe transaction cancelled."),
	swipe_transaction_error("Swipe transaction error."),
	swipe_transaction_rejected_due_to_invalid_data("Swipe rejected: invalid card data."),
	swipe_transaction_rejected_due_to_service_code("Swipe rejected: chip card, please insert it."),
	tip_transaction("Could not read the tip."),
	/**
	 * A numeric entry of 250 for a tip gives this and leaves the tip null.
	 */
	tip_validaiton_exception("Invalid tip amount."),
	transaction_approved("Could not show the approval."),
	transaction_declined("Could not show the decline."),
	/**
	 * An amount of "100" gives this, while the empty amount passes.
	 */
	validate_amount("Invalid amount."),
	wait_for_card_status("Failed while waiting for a card.");

	private final String message;

	ErrorsEnum(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
