/*
 * Supplies scan filters for MobileSDK replies by building a BLEMessage and passing the fields to
 * match to getScanFilter, with null for each field that should be left free.
 */
package com.welvadex.blelib.ble.message_filter

import com.welvadex.blelib.constants.opcode.MobileSDKOpcode
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.models.BLEScanFilter

class MobileSDKMessageFilter: BLEMessageFilter() {
    fun getQueryCounterScanFilter(nodeId: String, messageId: String): BLEScanFilter {
        val message = BLEMessage(
            nodeId = nodeId,
            data = messageId
        )

        // The opcode and counter are left free, and messageId is matched in the data slice.
        return getScanFilter(counter = null, opcode = null, nodeId = message.nodeId, data = message.data)
    }

    fun getQueryPicScanFilter(counter: String, nodeId: String): BLEScanFilter {
        val message = BLEMessage(
            counter = counter,
            opcode = MobileSDKOpcode.QUERY_OPCODE.stringCode,
            nodeId = nodeId
        )

        // Data is null, so any payload is accepted.
        return getScanFilter(counter = message.counter, opcode = message.opcode, nodeId = message.nodeId, data = null)
    }

    fun getBroadcastIdScanFilter(): BLEScanFilter {
        val message = BLEMessage(
            opcode = MobileSDKOpcode.BROADCAST_BEACON_OPCODE.stringCode,
        )

        // The counter and data come from the BLEMessage defaults, so both fields are fixed along
        // with the opcode.
        return getScanFilter(counter = message.counter, opcode = message.opcode, nodeId = null, data = message.data)
    }
}
