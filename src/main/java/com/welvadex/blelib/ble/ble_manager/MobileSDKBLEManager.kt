/*
 * A singleton BLEManager that plugs MobileSDK packet builders, scan filters and opcodes into the
 * inherited scan and send flows. broadcastNodeId scans for node ids with a 10-second timeout.
 * sendCommand goes through sendData: a counter query, then a command packet built from the
 * returned counter. sendQueryCommand goes through sendQueryData: the same counter query, then a
 * query packet whose reply is matched by a filter keyed on that counter. Each call draws a fresh
 * message id from Utils.generateRandomHex(10), so replies are filtered per request.
 */
package com.welvadex.blelib.ble.ble_manager

import com.welvadex.blelib.ble.message_builder.MobileSDKMessageBuilder
import com.welvadex.blelib.ble.message_filter.MobileSDKMessageFilter
import com.welvadex.blelib.constants.CommandCode
import com.welvadex.blelib.constants.IRCommand
import com.welvadex.blelib.constants.opcode.MobileSDKOpcode
import com.welvadex.blelib.models.BLEResult
import com.welvadex.blelib.utils.Utils

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

object MobileSDKBLEManager: BLEManager() {
    private val BROADCAST_TIMEOUT_MILLISECONDS = 10000L

    private val messageBuilder = MobileSDKMessageBuilder()
    private val messageFilter = MobileSDKMessageFilter()

    init {
        // This runs once when the object is first accessed, before any of its methods, so the
        // inherited field is always set when they run.
        this.wrongSignatureOpcode = MobileSDKOpcode.WRONG_SIGNATURE_OPCODE.stringCode
    }

    fun broadcastNodeId(): Observable<BLEResult> {
        val messageId = Utils.generateRandomHex(10)
        return scanForNodeId(
            MobileSDKOpcode.BROADCAST_BEACON_OPCODE.stringCode,
            messageId,
            BROADCAST_TIMEOUT_MILLISECONDS,
            { messageID: String -> messageBuilder.createBroadcastBeaconPacket(messageID) },
            { messageFilter.getBroadcastIdScanFilter() },
            )
    }

    fun sendCommand(
        nodeId: String,
        commandCode: CommandCode,
    ): Single<BLEResult> {
        // The guard throws synchronously at call time, before any Single exists, so callers must
        // catch it rather than rely on onError.
        if(commandCode.isQuery || commandCode.isStatus) {
            throw Exception("Wrong api to use query and status")
        }
        val messageId = Utils.generateRandomHex(10)
        // The counter is queried with QUERY_COUNTER_OPCODE, and the command packet's reply is left
        // to the inherited sendData.
        return sendData(
            MobileSDKOpcode.QUERY_COUNTER_OPCODE.stringCode,
            nodeId,
            messageId,
            IRCommand.valueOf(commandCode),
            { nodeIdParameter, messageIdParameter ->
                messageBuilder.createQueryCounterPacket(nodeIdParameter, messageIdParameter)
            },
            {nodeIdParameter, messageIdParameter ->
                messageFilter.getQueryCounterScanFilter(nodeIdParameter, messageIdParameter)
            },
            { counter, nodeIdParameter, data ->
                messageBuilder.createCommandPacket(counter, nodeIdParameter, data)
            }
        )
    }

    @Throws(Exception::class)
    fun sendQueryCommand(
        nodeId: String,
        commandCode: CommandCode,
    ): Single<BLEResult> {
        // Only codes with isQuery set pass this check. A code with isStatus set is therefore
        // rejected here unless isQuery is also set.
        if(!commandCode.isQuery) {
            throw Exception("Wrong api: used only for queries")
        }
        val messageId = Utils.generateRandomHex(10)
        // Two opcodes are passed: QUERY_COUNTER_OPCODE for the counter exchange and QUERY_OPCODE
        // for the query packet that follows.
        return sendQueryData(
            false,
            MobileSDKOpcode.QUERY_COUNTER_OPCODE.stringCode,
            MobileSDKOpcode.QUERY_OPCODE.stringCode,
            nodeId,
            messageId,
            IRCommand.valueOf(commandCode),
            { nodeIdParameter, messageIdParameter ->
                messageBuilder.createQueryCounterPacket(nodeIdParameter, messageIdParameter)
            },
            { nodeIdParameter, messageIdParameter ->
                messageFilter.getQueryCounterScanFilter(nodeIdParameter, messageIdParameter)
            },
            { counter, nodeIdParameter, data ->
                messageBuilder.createQueryPicPacket(counter, nodeIdParameter, data)
            },
            { counter, nodeIdParameter ->
                messageFilter.getQueryPicScanFilter(counter, nodeIdParameter)
            },
        )
    }
}
