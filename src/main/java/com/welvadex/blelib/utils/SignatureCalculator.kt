/*
 * Computes a 4-byte AES tag for BLE messages. calcSignatureForBLEMessage packs a message's hex
 * fields into a source address, counter and 13-byte payload. calcSignature then chains two AES
 * block encryptions over them and masks the result with an encrypted counter block. No state is
 * kept, so calls may come in any order.
 */
package com.welvadex.blelib.utils

import com.welvadex.blelib.ble.BLEKeyManager
import com.welvadex.blelib.models.BLEMessage
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class SignatureCalculator {

    companion object {

        /**
         * The key must be 16, 24 or 32 bytes or Cipher.init throws; inputData may hold at most 14
         * bytes, so that it fits in b1 after the 2-byte length.
         */
        internal fun calcSignature(sourceAddress: ByteArray,
                                   inputData: ByteArray,
                                   sequenceCounter: ByteArray,
                                   securityKey: ByteArray): ByteArray {

            //input length calculation
            val inputLength = Utils.toBytes2b(inputData.size)

            //nonce (also sometimes referenced to as initial counter) calculation
            val nonce = buildNonce(sourceAddress, sequenceCounter)

            // Counter block: byte 0 is 1, bytes 1 to 13 hold the nonce, and bytes 14 and 15 stay
            // zero.
            val a0 = ByteArray(16)
            a0.fill(0)
            a0[0] = 1
            nonce.copyInto(a0, 1)

            val b0 = ByteArray(16)
            b0.fill(0)		//set all 16 bytes
            b0[0] = 73
            nonce.copyInto(b0, 1)        //source address and counter

            val b1 = ByteArray(16)
            b1.fill(0)		//set all 16 bytes
            //length, then the input data
            inputLength.copyInto(b1, 0)
            inputData.copyInto(b1, inputLength.size)

            // Chained MAC: X1 = E(B0), then X2 = E(X1 xor B1); every block is 16 bytes, so
            // xorBytes' size check holds.
            val x1 = encryptAes(b0, securityKey)

            val x1a = xorBytes(x1, b1)

            val x2 = encryptAes(x1a, securityKey)

            val s0 = encryptAes(a0, securityKey)

            // The MAC is masked with E(A0), and only its first 4 bytes form the tag.
            val t0 = xorBytes(x2, s0)

            val result = ByteArray(4)
            t0.copyInto(result, 0, 0, 4)

            return result

        }



        /**
         * Address first, then counter, zero-padded to 13 bytes; with a 6-byte address and a 4-byte
         * counter, bytes 10 to 12 stay zero.
         */
        private fun buildNonce(address: ByteArray, counter: ByteArray): ByteArray {
            val nonce = ByteArray(13)
            nonce.fill(0)
            address.copyInto(nonce, 0)
            counter.copyInto(nonce, address.size)
            return nonce
        }

        /**
         * Encrypts exactly one raw 16-byte block per call; doFinal throws on input that is not a
         * multiple of 16 bytes.
         */
        private fun encryptAes(input: ByteArray, key: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            return cipher.doFinal(input)
        }

        private fun xorBytes(first: ByteArray, second: ByteArray): ByteArray {
            require(first.size == second.size) {
                "Input arrays are not equal in size [" + first.size + " vs " + second.size + "]"
            }

            return ByteArray(first.size) {
                (first[it].toInt() xor second[it].toInt()).toByte()
            }

        }

        internal fun calcSignatureForBLEMessage(message: BLEMessage, key: String = BLEKeyManager.getBLEKey()): String {
            //6 byte source address, right-aligned and reversed
            val sourceAddress = ByteArray(6)
            val nodeIdBytes = Utils.toByteArray(message.nodeId)
            // Big-endian bytes are right-aligned, then reversed to little-endian, e.g. "0102"
            // becomes 02 01 00 00 00 00; more than 6 bytes gives a negative offset and copyInto
            // throws.
            nodeIdBytes.copyInto(sourceAddress, 6 - nodeIdBytes.size)
            sourceAddress.reverse()

            //4 byte counter, right-aligned and reversed
            val counter = ByteArray(4)
            val counterBytes = Utils.toByteArray(message.counter)
            counterBytes.copyInto(counter, 4 - counterBytes.size)
            counter.reverse()

            val comId = Utils.toByteArray(message.comId)
            val opcode = Utils.toByteArray(message.opcode)
            val data = Utils.toByteArray(message.data)

            //inputData = comId + opcode + counter + data
            val inputData = ByteArray(13)
            comId.copyInto(inputData, 0)
            opcode.copyInto(inputData, comId.size)
            counter.copyInto(inputData, comId.size + opcode.size)
            data.copyInto(inputData, comId.size + opcode.size + 4)

            val res = calcSignature(
                sourceAddress = sourceAddress,
                inputData = inputData,
                sequenceCounter = counter,
                securityKey = Utils.toByteArray(key)
            )

            // Result is 8 lowercase hex characters, because toHexString's separating spaces are
            // stripped.
            return Utils.toHexString(res).replace(" ", "")
        }
    }
}
