/*
 * Turns a BLEMessage into a UUID-formatted string by writing each field, then a signature, into a
 * fixed hex layout. The companion constants describe that layout, and fillTemplate places one
 * field's characters into its slice, keeping the dashes. createUUIDPacket gets the signature from
 * SignatureCalculator using the message and a key, checks it, and joins the six filled slices in
 * layout order. Subclasses only build the BLEMessage and call createUUIDPacket.
 */
package com.welvadex.blelib.ble.message_builder

import android.util.Log
import com.welvadex.blelib.ble.BLEKeyManager
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.utils.SignatureCalculator
import com.welvadex.blelib.utils.Utils

open class BLEMessageBuilder {
    companion object {
        /**
         * Each letter is one character of the named field and dashes are fixed separators:
         * 4+2+2+6+10+8 = 32 field characters in total.
         */
        const val UUID_template = "CCCCIIOO-NNNN-NNDD-DDDD-DDDDSSSSSSSS"
        /**
         * Joined in order, these six slices rebuild UUID_template exactly, so dashes end up where
         * the template puts them.
         */
        const val COMPANY_ID_IDENTIFIER = "CCCC"
        const val COUNTER_IDENTIFIER = "II"
        const val OPCODE_IDENTIFIER = "OO"
        const val NODE_ID_IDENTIFIER = "-NNNN-NN"
        const val DATA_IDENTIFIER = "DD-DDDD-DDDD"
        const val SIGNATURE_IDENTIFIER = "SSSSSSSS"

        const val COMPANY_ID_LENGTH = 4
        const val COUNTER_LENGTH = 2
        const val OPCODE_LENGTH = 2
        const val NODE_ID_LENGTH = 6
        const val DATA_LENGTH = 10
        const val SIGNATURE_LENGTH = 8

        const val COMPANY_ID_DEFAULT = "0747"
        const val COUNTER_DEFAULT = "00"
        const val OPCODE_DEFAULT = "00"
        const val NODE_ID_DEFAULT = "000000"
        const val DATA_DEFAULT = "0000000000"
        const val SIGNATURE_DEFAULT = "00000000"
    }

    /**
     * Copies value characters one by one into the template's non-dash positions, so "123456" with
     * "-NNNN-NN" gives "-1234-56"; a shorter value throws an index exception and extra characters
     * are ignored.
     */
    private fun fillTemplate(value: String, template: String): String {
        var uuidCursor = 0
        var result = ""

        for (i in template.indices) {
            if (template[i] != '-') {
                result += value[uuidCursor]
                uuidCursor++
            } else result += '-'
        }

        return result
    }

    internal fun createUUIDPacket(message: BLEMessage, key: String = BLEKeyManager.getBLEKey()): String {
        val signature = SignatureCalculator.calcSignatureForBLEMessage(message, key)

        // Only the signature is checked here; on rejection it logs and throws before anything is
        // built.
        if (!Utils.checkStringLengthAndFormat(signature, SIGNATURE_LENGTH)) {
            Log.e("BLEMessageBuilder", "Wrong string length for creating broadcast message")
            throw Exception("Wrong string length for creating broadcast message")
        }

        var uuid = ""

        // The append order must match the template's left-to-right field order.
        uuid += fillTemplate(message.comId, COMPANY_ID_IDENTIFIER)
        uuid += fillTemplate(message.counter, COUNTER_IDENTIFIER)
        uuid += fillTemplate(message.opcode, OPCODE_IDENTIFIER)
        uuid += fillTemplate(message.nodeId, NODE_ID_IDENTIFIER)
        uuid += fillTemplate(message.data, DATA_IDENTIFIER)
        uuid += fillTemplate(signature, SIGNATURE_IDENTIFIER)

        return uuid
    }
}
