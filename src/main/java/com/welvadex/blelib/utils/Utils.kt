/*
 * Hex helpers for the BLE code. toByteArray and toHexString convert between hex strings and bytes,
 * and SignatureCalculator relies on both. validateSignature recomputes a message's tag and
 * compares it with the one the message carries.
 */
package com.welvadex.blelib.utils

import com.welvadex.blelib.ble.BLEKeyManager
import com.welvadex.blelib.models.BLEMessage
import java.io.IOException
import java.security.SecureRandom

class Utils {
    companion object {

        internal fun checkStringLengthAndFormat(inputString: String, correctLength: Int): Boolean {
            // The length is checked before the pattern, so an empty string only passes when
            // correctLength is 0, and even then the regex rejects it.
            if (inputString.length != correctLength) {
                return false
            }
            val regex = Regex("[0-9a-fA-F]+")
            return regex.matches(inputString)
        }

        internal fun generateRandomHex(length: Int): String {
            val chars = ('a'..'f') + ('0'..'9')
            val random = SecureRandom()
            return (1..length)
                .map { random.nextInt(chars.size) }
                .map { chars[it] }
                .joinToString("")
        }

        /**
         * Yields lowercase pairs, each followed by a space, e.g. bytes 1A, 05 give "1a 05 ";
         * masking keeps the indices 0 to 15 for negative bytes.
         */
        internal fun toHexString(bytes: ByteArray): String {
            val hexChars = "0123456789abcdef"
            val result = StringBuffer()

            bytes.forEach {
                val octet = it.toInt()
                val firstIndex = (octet and 0xF0).ushr(4)
                val secondIndex = octet and 0x0F
                result.append(hexChars[firstIndex])
                result.append(hexChars[secondIndex])
                result.append(" ")
            }

            return result.toString()
        }

        /**
         * Calculated tags are lowercase, so they are uppercased first; the stored signature must
         * be uppercase hex with no spaces to match.
         */
        internal fun validateSignature(message: BLEMessage, key: String = BLEKeyManager.getBLEKey()): Boolean {
            val calculatedSig = SignatureCalculator.calcSignatureForBLEMessage(message, key).uppercase()
            return message.signature == calculatedSig
        }

        internal fun toBytes2b(value: Int): ByteArray {
            // Only the low 16 bits are kept, big-endian: 300 gives 01 2C.
            return byteArrayOf((value shr 8 and 0xFF).toByte(), (value and 0xFF).toByte())
        }

        @Throws(IOException::class)
        internal fun toByteArray(hexStringRaw: String, delimiter: String = " "): ByteArray {
            // Removes every delimiter first, so "0a ff" gives bytes 0A FF.
            val hexString = hexStringRaw.replace(delimiter, "")
            require(hexString.length % 2 == 0) { "Input string must contain an even number of characters" }

            val result = ByteArray(hexString.length / 2)
            for (i in hexString.indices step 2) {
                val firstDigit = Character.digit(hexString[i], 16)
                val secondDigit = Character.digit(hexString[i + 1], 16)
                val octet = (firstDigit shl 4) + secondDigit
                result[i / 2] = octet.toByte()
            }
            return result
        }
    }
}
