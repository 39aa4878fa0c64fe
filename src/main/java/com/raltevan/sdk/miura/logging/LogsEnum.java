/*
 * Kinds of log entry. ex prints name() as is, so renaming a constant changes the logged text, e.g.
 * chip_transaction_declined.
 */
package com.raltevan.sdk.miura.logging;

public enum LogsEnum {
	log_request, log_response, battery_status_battery_percentage, p2pe_status_uninitialize,
	p2pe_status_initialised, p2pe_status_pin_ready, p2pe_status_sred_ready, read_power_on_tag,
	terminal_info, chip_transaction_approved, chip_transaction_declined
}
