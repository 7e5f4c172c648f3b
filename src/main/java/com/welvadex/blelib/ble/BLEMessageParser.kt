/*
 * Splits a UUID string into named fields by position: each character of a fixed template tags the
 * input character at the same index with a field, and characters with the same tag are joined in
 * order into a BLEMessage together with the given RSSI.
 */
package com.welvadex.blelib.ble

import com.welvadex.blelib.models.BLEMessage

class BLEMessageParser {
    companion object {
        const val COMPANY_ID = 'C'
        const val COUNTER_ID = 'I'
        const val OPCODE_ID = 'O'
        const val NODE_ID = 'N'
        const val DATA_ID = 'D'
        const val SIGNATURE_ID = 'S'

        internal fun getFromUuid(uuid: String, rssi: Int = 0): BLEMessage {
            // Template positions holding '-' match no branch, so the input's hyphens are dropped;
            // for example 'CCCC' takes input characters 0 to 3 as the company id and 'II' takes
            // characters 4 and 5 as the counter.
            val uuidScheme = "CCCCIIOO-NNNN-NNDD-DDDD-DDDDSSSSSSSS"
            var companyId = ""
            var counter = ""
            var opcode = ""
            var nodeId = ""
            var data = ""
            var signature = ""
            // The input is indexed by the template's 36 positions, so a shorter uuid throws
            // StringIndexOutOfBoundsException and extra characters are ignored.
            for (index in uuidScheme.indices) {
                when (uuidScheme[index]) {
                    COMPANY_ID -> companyId += uuid[index]
                    COUNTER_ID -> counter += uuid[index]
                    OPCODE_ID -> opcode += uuid[index]
                    NODE_ID -> nodeId += uuid[index]
                    DATA_ID -> data += uuid[index]
                    SIGNATURE_ID -> signature += uuid[index]
                }
            }
            return BLEMessage(
                comId = companyId,
                counter = counter,
                opcode = opcode,
                nodeId = nodeId,
                data = data,
                signature = signature,
                rssi = rssi
            )
        }
    }
}
