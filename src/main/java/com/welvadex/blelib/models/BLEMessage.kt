/*
 * Builds a message from fixed-width string fields, rejects any field whose length or format fails
 * the builder's limits, and stores every accepted field in uppercase.
 */
package com.welvadex.blelib.models

import com.welvadex.blelib.ble.message_builder.BLEMessageBuilder
import com.welvadex.blelib.utils.Utils

class BLEMessage(
    comId : String = "0747",
    counter : String = "00",
    opcode : String = "00",
    nodeId : String = "000000",
    data : String = "0000000000",
    signature : String = "00000000",
    rssi: Int =0
) {

    var comId : String
    var counter : String
    var opcode : String
    var nodeId : String
    var data : String
    var signature : String
    var rssi : Int

    init {
        // All six string fields are checked before any is assigned, so bad input throws a generic
        // Exception and no object is created; rssi is never checked.
        if (!Utils.checkStringLengthAndFormat(opcode, BLEMessageBuilder.OPCODE_LENGTH) ||
            !Utils.checkStringLengthAndFormat(counter, BLEMessageBuilder.COUNTER_LENGTH) ||
            !Utils.checkStringLengthAndFormat(nodeId, BLEMessageBuilder.NODE_ID_LENGTH) ||
            !Utils.checkStringLengthAndFormat(data, BLEMessageBuilder.DATA_LENGTH) ||
            !Utils.checkStringLengthAndFormat(comId, BLEMessageBuilder.COMPANY_ID_LENGTH) ||
            !Utils.checkStringLengthAndFormat(signature, BLEMessageBuilder.SIGNATURE_LENGTH) ) throw Exception("Wrong string length for creating broadcast message")
        // Only the constructor validates, and the fields are var, so later assignments skip the
        // length and format checks and the uppercasing.
        this.comId = comId.uppercase()
        this.counter = counter.uppercase()
        this.opcode = opcode.uppercase()
        this.nodeId = nodeId.uppercase()
        this.data = data.uppercase()
        this.signature = signature.uppercase()
        this.rssi = rssi
    }
}
