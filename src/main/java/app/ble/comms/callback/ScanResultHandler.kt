/*
 * Handles a scan result by reading the message held in the shared reference, not the result passed
 * in. It can stop broadcast and scanning first, then reports the message to the callback.
 */
package app.ble.comms.callback

import com.welvadex.blelib.ble.ble_manager.BLEComms
import com.welvadex.blelib.ble.ble_manager.BLECommsError
import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.models.BLEScanResult
import kotlin.jvm.internal.Ref

class ScanResultHandler(
    private val comms: BLEComms,
    private val stopAfterSend: Boolean,
    private val messageRef: Ref.ObjectRef<BLEMessage?>,
    private val expectedOpcode: String,
    private val callback: (BLEMessage?, BLECommsError?) -> Unit
) : (BLEScanResult) -> Unit {

    override fun invoke(it: BLEScanResult) {
        try {
            // Stopping happens before the opcode checks, so it occurs even when the message is
            // later ignored or fails.
            if (stopAfterSend) {
                comms.mBLEAdvertiser.stopBroadcast()
                comms.mBLEScanner.stopSubscription()
            }
            // The expected opcode delivers the message with no error, and the wrong-signature
            // opcode delivers a signature error. Any other opcode leads to no callback at all.
            if (messageRef.element!!.opcode == expectedOpcode) {
                callback(this.messageRef.element!!, null)
            } else {
                if (messageRef.element!!.opcode == comms.wrongSignatureOpcode) {
                    callback(
                        null, BLECommsError(
                            null, ErrorCodes.SCANNER_TIMEOUT,
                            ErrorCodes.SIGNATURE_ERROR
                        )
                    )
                }
            }
        } catch (err: Exception) {
            // A null reference element makes the !! throw, and that lands here as a generic
            // scanner error. So does any exception from stopping.
            callback(
                null,
                BLECommsError(
                    err,
                    ErrorCodes.SCANNER_TIMEOUT,
                    ErrorCodes.SCANNER_GENERIC_ERROR
                )
            )

        }
    }
}
