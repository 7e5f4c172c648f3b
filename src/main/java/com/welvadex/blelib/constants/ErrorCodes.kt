/*
 * Groups outcome codes by thousands: 1000s for sending commands, 2000s for the advertiser, 3000s
 * for the scanner.
 */
package com.welvadex.blelib.constants

enum class ErrorCodes(val code: Int){
    SEND_COMMAND_SUCCESS(1000),
    CURRENT_COMMAND_IS_STILL_IN_PROGRESS(1001),
    SIGNATURE_ERROR(1002),
    BLUETOOTH_NOT_ON(1003),
    ADVERTISER_GENERIC_ERROR(2000),
    ADVERTISER_BROADCAST_TIMEOUT(2001),
    SCANNER_GENERIC_ERROR(3000),
    SCANNER_TIMEOUT(3001)
}
