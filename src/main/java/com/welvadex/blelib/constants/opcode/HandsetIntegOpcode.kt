/*
 * Maps each handset-side operation to the two-character opcode string it carries in a message,
 * which is held in stringCode.
 */
package com.welvadex.blelib.constants.opcode

enum class HandsetIntegOpcode(val stringCode: String) {
    QUERY_COUNTER_OPCODE("FF"),
    ENTER_NODE_SELECTION_OPCODE("FE"),
    SINGLE_SELECT_NODE_OPCODE("F7"),
    SELECT_NODE_OPCODE("FD"),
    UNSELECT_NODE_OPCODE("FC"),
    PIC_COMMAND_OPCODE("F9"),
    QUERY_PIC_CONFIG("F8"),
    QUERY_NORDIC_CONFIG("F6"),

    SELECTION_CONFIGURATION_DONE_OPCODE("FB"),
    WRONG_SIGNATURE_OPCODE("FA")
}
