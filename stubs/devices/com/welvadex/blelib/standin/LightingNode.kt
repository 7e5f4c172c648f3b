// Stand-in for a lighting node (a device, not available here): it answers the library's packets
// as a node in range would, using the project's own packet layout, signature and code tables.
package com.welvadex.blelib.standin

import com.welvadex.blelib.ble.BLEMessageParser
import com.welvadex.blelib.ble.message_builder.BLEMessageBuilder
import com.welvadex.blelib.constants.CommandCode
import com.welvadex.blelib.constants.IRCommand
import com.welvadex.blelib.constants.opcode.MobileSDKOpcode
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.utils.Utils

/**
 * A node with its id, its packet counter and the BLE key it holds. Its state is the level last set
 * for each command category.
 */
class LightingNode(nodeId: String, private var counter: Int, private val key: String, val rssi: Int = -60) {
    val nodeId = nodeId.uppercase()
    private val levels = mutableMapOf<Int, Int>()
    private val builder = BLEMessageBuilder()

    /** The level last set for the category, 0 before any command. */
    @Synchronized
    fun level(category: Int) = levels[category] ?: 0

    /**
     * Takes a packet heard on air as its service UUID and returns the reply's service UUID, or null
     * when the node stays silent.
     */
    @Synchronized
    fun hear(uuid: String): String? {
        val packet = BLEMessageParser.getFromUuid(uuid)
        val isBeacon = packet.opcode == MobileSDKOpcode.BROADCAST_BEACON_OPCODE.stringCode
        if (!isBeacon && packet.nodeId != nodeId) return null
        if (!Utils.validateSignature(packet, key)) {
            return reply(counterHex(), MobileSDKOpcode.WRONG_SIGNATURE_OPCODE, packet.data)
        }
        return when (packet.opcode) {
            // Counter and data keep BLEMessage's defaults, which the discovery scan filter matches.
            MobileSDKOpcode.BROADCAST_BEACON_OPCODE.stringCode -> builder.createUUIDPacket(
                BLEMessage(opcode = MobileSDKOpcode.BROADCAST_BEACON_OPCODE.stringCode, nodeId = nodeId), key
            )
            MobileSDKOpcode.QUERY_COUNTER_OPCODE.stringCode ->
                reply(counterHex(), MobileSDKOpcode.QUERY_COUNTER_OPCODE, packet.data)
            MobileSDKOpcode.COMMAND_OPCODE.stringCode -> {
                val command = IRCommand.getCommandCode(packet.data)
                if (packet.counter == counterHex() && !command.isQuery && !command.isStatus && command != CommandCode.UNKNOWN) {
                    levels[command.category] = command.level
                    counter++
                }
                null
            }
            MobileSDKOpcode.QUERY_OPCODE.stringCode -> {
                val query = IRCommand.getCommandCode(packet.data)
                if (packet.counter != counterHex() || !query.isQuery) return null
                counter++
                val status = CommandCode.valueOf(query.category, level(query.category), false, false, true)
                reply(packet.counter, MobileSDKOpcode.QUERY_OPCODE, IRCommand.valueOf(status))
            }
            else -> null
        }
    }

    private fun counterHex() = "%02X".format(counter and 0xFF)

    private fun reply(counter: String, opcode: MobileSDKOpcode, data: String) = builder.createUUIDPacket(
        BLEMessage(counter = counter, opcode = opcode.stringCode, nodeId = nodeId, data = data), key
    )
}
