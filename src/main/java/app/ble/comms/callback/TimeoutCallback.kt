package app.ble.comms.callback

import com.welvadex.blelib.ble.ble_manager.BLECommsError
import com.welvadex.blelib.models.BLEMessage

class TimeoutCallback(
    private val callback: (BLEMessage?, BLECommsError?) -> Unit)
    : () -> Unit {

    /**
     * A scan that ends after matching replies is reported as both arguments null, with no message
     * and no error. One that matched nothing ends as an error instead.
     */
    override fun invoke() {
        callback.invoke(null, null)
    }
}
