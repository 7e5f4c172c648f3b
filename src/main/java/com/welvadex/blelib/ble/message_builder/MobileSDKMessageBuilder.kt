/*
 * Builds signed UUID packets for MobileSDKOpcode commands by filling a BLEMessage and calling
 * createUUIDPacket with the default key. Any field a method does not pass keeps its BLEMessage
 * default.
 */
package com.welvadex.blelib.ble.message_builder

import com.welvadex.blelib.constants.opcode.MobileSDKOpcode
import com.welvadex.blelib.models.BLEMessage

class MobileSDKMessageBuilder: BLEMessageBuilder() {
    /**
     * The counter is left at its default here, unlike the query and command packets.
     */
    internal fun createQueryCounterPacket(nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        opcode = MobileSDKOpcode.QUERY_COUNTER_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    internal fun createQueryPicPacket(counter: String, nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = MobileSDKOpcode.QUERY_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    internal fun createCommandPacket(counter: String, nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = MobileSDKOpcode.COMMAND_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    /**
     * Only the opcode and data are set, so the counter and node fields keep their defaults.
     */
    internal fun createBroadcastBeaconPacket(data: String) = createUUIDPacket(BLEMessage(
        opcode = MobileSDKOpcode.BROADCAST_BEACON_OPCODE.stringCode,
        data = data,
    ))
}
