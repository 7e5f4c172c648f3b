/*
 * Filters scan results by parsing each one's service UUID and RSSI into a message and accepting it
 * only when the comms object confirms its opcode and signature.
 */
package app.ble.comms.callback

import com.welvadex.blelib.ble.BLEMessageParser
import com.welvadex.blelib.ble.ble_manager.BLEComms
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.models.BLEScanResult
import io.reactivex.rxjava3.functions.Predicate
import kotlin.jvm.internal.Ref

class MessageMatcher(
    private val comms: BLEComms,
    private val resultRef: Ref.ObjectRef<BLEMessage?>,
    private val expectedOpcode: String
) : Predicate<BLEScanResult> {
    override fun test(it: BLEScanResult): Boolean {
        // The parsed message is written before the check, so the reference keeps the last tested
        // result even when that result is rejected.
        resultRef.element = BLEMessageParser.getFromUuid(it.serviceUuid, it.rssi)
        return comms.hasCorrectOpcodeAndSignature(expectedOpcode, resultRef.element)
    }
}
