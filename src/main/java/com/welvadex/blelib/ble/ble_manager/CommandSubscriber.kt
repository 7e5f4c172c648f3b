/*
 * Supplies the subscribe step of an RxJava Single that sends one command to a node in two phases.
 * First a message built from the node id and message id goes out through sendAndReceiveMessage,
 * and a reply matching the scan filter is awaited. The counter from that reply is passed to
 * packetFactory with the node id and data, and the resulting packet is sent through the emitter.
 * The single-select advertiser is stopped before the exchange and restarted after a reply or an
 * error.
 */
package com.welvadex.blelib.ble.ble_manager

import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.models.BLEResult
import com.welvadex.blelib.models.BLEScanFilter

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

class CommandSubscriber(private val bleManager: BLEManager,
                        private val messageId: String,
                        private val buildMessage: (String, String) -> String,
                        private val scanFilterProvider: (String, String) -> BLEScanFilter,
                        private val packetFactory: (String, String, String) -> String,
                        private val opcode: String,
                        private val nodeId: String,
                        private val data: String)
    : SingleOnSubscribe<BLEResult>
{
    override fun subscribe(emitter: SingleEmitter<BLEResult>) {
        // Reject the command while another one is still advertising or scanning
        if (bleManager.isBusy()) {
            // A busy manager is reported through onSuccess rather than onError, so subscribers get
            // a BLEResult carrying the in-progress code.
            emitter.onSuccess(
                BLEResult(
                    ErrorCodes.CURRENT_COMMAND_IS_STILL_IN_PROGRESS.code,
                    "Current command is in progress"
                )
            )
        } else {
            bleManager.singleSelectAdvertiser.stopBroadcast()
            bleManager.isScanningForNodeIds = false
            val message = buildMessage(nodeId, messageId)
            val scanFilter = scanFilterProvider(
                nodeId,
                messageId
            )
            // The callback emits only if msg or error is non-null; if both are null, the Single
            // never completes.
            bleManager.sendAndReceiveMessage(message, opcode, true, scanFilter, bleManager.TIMEOUT_MILLISECONDS) { msg, error ->
                if (msg != null) {
                    // The command packet depends on this counter from the first reply, so the
                    // command cannot be built before the exchange finishes.
                    val counter = msg.counter
                    val commandPacket = packetFactory(
                        counter,
                        nodeId,
                        data
                    )
                    bleManager.sendMessage(emitter, commandPacket)
                    bleManager.restartSingleSelectAdvertiserWithDelay()
                } else if (error != null) {
                    bleManager.restartSingleSelectAdvertiserWithDelay()
                    bleManager.handleError(emitter, error)
                }
            }
        }
    }
}
