/*
 * Maps each SDK-side operation to its two-character opcode string, held in stringCode.
 */
package com.welvadex.blelib.constants.opcode

enum class MobileSDKOpcode(val stringCode: String) {
    COMMAND_OPCODE("00"),
    QUERY_OPCODE("01"),
    QUERY_COUNTER_OPCODE("02"),
    BROADCAST_BEACON_OPCODE("03"),
    WRONG_SIGNATURE_OPCODE("08")
}
