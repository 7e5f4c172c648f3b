/*
 * Supplies ready-made scan filters for replies to the HandsetInteg packets. Each method puts the
 * wanted fields into a BLEMessage, mainly to pick up its defaults, and then calls getScanFilter,
 * passing null for each field that should be left free.
 */
package com.welvadex.blelib.ble.message_filter

import com.welvadex.blelib.constants.opcode.HandsetIntegOpcode
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.models.BLEScanFilter

class HandsetIntegMessageFilter: BLEMessageFilter() {
    fun getEnterNodeSelectionScanFilter(): BLEScanFilter {
        val message = BLEMessage(
            opcode = HandsetIntegOpcode.ENTER_NODE_SELECTION_OPCODE.stringCode
        )

        // message.data is the BLEMessage default, so the data field is also fixed to that default.
        return getScanFilter(counter = null, opcode = message.opcode, nodeId = null, data = message.data)
    }

    /**
     * The opcode and counter are left free, and messageId is matched in the data slice.
     */
    fun getQueryCounterScanFilter(nodeId: String, messageId: String): BLEScanFilter {
        val message = BLEMessage(
            nodeId = nodeId,
            data = messageId
        )

        return getScanFilter(counter = null, opcode = null, nodeId = message.nodeId, data = message.data)
    }

    fun getQueryPicConfigScanFilter(counter: String, nodeId: String): BLEScanFilter {
        val message = BLEMessage(
            counter = counter,
            opcode = HandsetIntegOpcode.QUERY_PIC_CONFIG.stringCode,
            nodeId = nodeId
        )

        // Data is null, so any payload is accepted for this counter, opcode and node.
        return getScanFilter(counter = message.counter, opcode = message.opcode, nodeId = message.nodeId, data = null)
    }

    fun getQueryNordicConfigScanFilter(counter: String, nodeId: String): BLEScanFilter {
        val message = BLEMessage(
            counter = counter,
            opcode = HandsetIntegOpcode.QUERY_NORDIC_CONFIG.stringCode,
            nodeId = nodeId
        )

        return getScanFilter(counter = message.counter, opcode = message.opcode, nodeId = message.nodeId, data = null)
    }

    fun getPicCommandAckScanFilter(counter: String, nodeId: String): BLEScanFilter {
        val message = BLEMessage(
            counter = counter,
            opcode = HandsetIntegOpcode.PIC_COMMAND_OPCODE.stringCode,
            nodeId = nodeId
        )

        // Unlike the two config filters, this passes message.data, which is the BLEMessage
        // default, so the data field is also fixed.
        return getScanFilter(counter = message.counter, opcode = message.opcode, nodeId = message.nodeId, data = message.data)
    }
}
