/*
 * Runs a query in two exchanges when subscribed. The first exchange gets the node's counter, and
 * the second uses that counter to build the query packet and its scan filter. SendResultHandler
 * receives the task and its emitter and handles the node's reply. A busy manager is refused at
 * once with an error-code result.
 */
package app.ble.comms.callback

import com.welvadex.blelib.ble.ble_manager.BLEManager
import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.models.BLEResult
import com.welvadex.blelib.models.BLEScanFilter
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

/**
 * Runs the query exchange: it queries the node's counter, then sends a query packet built from that
 * counter and hands the node's reply to SendResultHandler.
 */
class CommandSender(
    internal val comms: BLEManager,
    internal val isRaw: Boolean,
    private val counterOpcode: String,
    private val queryOpcode: String,
    private val nodeId: String,
    private val messageId: String,
    private val data: String,
    private val buildMessage: (String, String) -> String,
    private val scanFilterProvider: (String, String) -> BLEScanFilter,
    private val queryPacketFactory: (String, String, String) -> String,
    private val queryFilterProvider: (String, String) -> BLEScanFilter
) : SingleOnSubscribe<BLEResult> {

    /**
     * Each subscription gets its own SubscribeTask, so no emitter is shared between subscribers.
     */
    override fun subscribe(emitter: SingleEmitter<BLEResult>) = SubscribeTask(this, emitter).run()

    class SubscribeTask(internal val sender: CommandSender, internal val emitter: SingleEmitter<BLEResult>) {
        fun run() = with(sender) {
            // Reject the query while another command is still advertising or scanning
            if (comms.isBusy()) {
                // Busy is reported through onSuccess with an error code, not through onError.
                emitter.onSuccess(
                    BLEResult(ErrorCodes.CURRENT_COMMAND_IS_STILL_IN_PROGRESS.code, "Current command is in progress")
                )
                return
            }
            comms.singleSelectAdvertiser.stopBroadcast()
            // With the discovery flag cleared, isBusy counts this exchange's own advertising and
            // scanning.
            comms.isScanningForNodeIds = false
            comms.sendAndReceiveMessage(buildMessage(nodeId, messageId), counterOpcode, true,
                scanFilterProvider(nodeId, messageId), comms.TIMEOUT_MILLISECONDS) { msg, error ->
                if (msg != null) {
                    // The counter from the node's reply goes into both the query packet and the
                    // filter that waits for its answer.
                    comms.sendAndReceiveMessage(queryPacketFactory(msg.counter, nodeId, data), queryOpcode, true,
                        queryFilterProvider(msg.counter, nodeId), comms.TIMEOUT_MILLISECONDS,
                        SendResultHandler(this@SubscribeTask))
                } else if (error != null) {
                    // On failure the single-select advertiser is restarted after a delay before
                    // the error reaches the emitter.
                    comms.restartSingleSelectAdvertiserWithDelay()
                    comms.handleError(emitter, error)
                }
            }
        }
    }
}
