package com.welvadex.blelib.ble.ble_manager

import app.ble.comms.callback.CommandSender
import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.models.BLEResult
import com.welvadex.blelib.models.BLENode
import com.welvadex.blelib.models.BLEScanFilter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * The exchanges a product manager runs over BLEComms: one-way commands, queries and node discovery.
 */
open class BLEManager : BLEComms() {

    /**
     * Another command is still advertising or scanning. A running node discovery does not count.
     */
    internal fun isBusy() = !isScanningForNodeIds && (mBLEAdvertiser.isAdvertising() or mBLEScanner.isSubscribed())

    /**
     * Queries the node's counter with opcode, then advertises the command packet built from it.
     */
    internal fun sendData(
        opcode: String,
        nodeId: String,
        messageId: String,
        data: String,
        buildMessage: (String, String) -> String,
        scanFilterProvider: (String, String) -> BLEScanFilter,
        packetFactory: (String, String, String) -> String
    ): Single<BLEResult> = Single.create(
        CommandSubscriber(this, messageId, buildMessage, scanFilterProvider, packetFactory, opcode, nodeId, data)
    )

    /**
     * Queries the node's counter with counterOpcode, then sends the query packet built from it and
     * waits for the node's queryOpcode reply. isRaw returns the reply data instead of its code.
     */
    internal fun sendQueryData(
        isRaw: Boolean,
        counterOpcode: String,
        queryOpcode: String,
        nodeId: String,
        messageId: String,
        data: String,
        buildMessage: (String, String) -> String,
        scanFilterProvider: (String, String) -> BLEScanFilter,
        queryPacketFactory: (String, String, String) -> String,
        queryFilterProvider: (String, String) -> BLEScanFilter
    ): Single<BLEResult> = Single.create(
        CommandSender(this, isRaw, counterOpcode, queryOpcode, nodeId, messageId, data, buildMessage,
            scanFilterProvider, queryPacketFactory, queryFilterProvider)
    )

    /**
     * Advertises the beacon and emits one result per node reply until the scan ends.
     */
    internal fun scanForNodeId(
        opcode: String,
        messageId: String,
        timeout: Long,
        buildMessage: (String) -> String,
        scanFilter: () -> BLEScanFilter
    ): Observable<BLEResult> = Observable.create { emitter ->
        isScanningForNodeIds = true
        sendAndReceiveMessage(buildMessage(messageId), opcode, false, scanFilter(), timeout) { message, error ->
            when {
                message != null -> emitter.onNext(
                    BLEResult(ErrorCodes.SEND_COMMAND_SUCCESS.code, "Node found",
                        bleNode = BLENode(message.nodeId, message.rssi))
                )
                error != null -> {
                    isScanningForNodeIds = false
                    handleError(emitter, error)
                }
                else -> {
                    isScanningForNodeIds = false
                    emitter.onComplete()
                }
            }
        }
    }
}
