/*
 * Adapts a throwable handler to the two-argument message and error callback, reporting any
 * throwable as a scanner timeout with a generic scanner error code.
 */
package app.ble.comms.callback

import com.welvadex.blelib.ble.ble_manager.BLECommsError
import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.models.BLEMessage

class ErrorCallbackForwarder(
    private val callback: (BLEMessage?, BLECommsError?) -> Unit) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        callback(null, BLECommsError(err, ErrorCodes.SCANNER_TIMEOUT,
            ErrorCodes.SCANNER_GENERIC_ERROR))
    }
}
