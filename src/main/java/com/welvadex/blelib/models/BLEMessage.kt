package com.welvadex.blelib.models

import com.welvadex.blelib.utils.Utils

/**
 * Fields are fixed-length strings; the defaults give 4+2+2+6+10+8 = 32 characters in all.
 */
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
        // Any field with the wrong length or format stops construction with an Exception before
        // anything is assigned.
        if (!Utils.checkStringLengthAndFormat(opcode, 2) ||
            !Utils.checkStringLengthAndFormat(counter, 2) ||
            !Utils.checkStringLengthAndFormat(nodeId, 6) ||
            !Utils.checkStringLengthAndFormat(data, 10) ||
            !Utils.checkStringLengthAndFormat(comId, 4) ||
            !Utils.checkStringLengthAndFormat(signature, 8) ) throw Exception("Wrong string length for creating broadcast message")
        // Values are stored uppercase, so "fe" and "FE" end up equal.
        this.comId = comId.uppercase()
        this.counter = counter.uppercase()
        this.opcode = opcode.uppercase()
        this.nodeId = nodeId.uppercase()
        this.data = data.uppercase()
        this.signature = signature.uppercase()
        // rssi is never checked; any Int is kept.
        this.rssi = rssi
    }
}
