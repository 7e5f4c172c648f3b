/*
 * Builds signed UUID packets for one opcode family, each method wrapping its arguments in a
 * BLEMessage with a fixed HandsetIntegOpcode and passing it to createUUIDPacket. No method passes
 * a key, so each one signs with the BLEKeyManager key that is the default of createUUIDPacket. Any
 * field not named in a method keeps the BLEMessage constructor default.
 */
package com.welvadex.blelib.ble.message_builder

import com.welvadex.blelib.constants.opcode.HandsetIntegOpcode
import com.welvadex.blelib.models.BLEMessage

class HandsetIntegMessageBuilder: BLEMessageBuilder() {
    /**
     * No counter is passed here, so the counter field keeps its BLEMessage default.
     */
    internal fun createSingleSelectNodePacket(nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        opcode = HandsetIntegOpcode.SINGLE_SELECT_NODE_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    /**
     * Only the opcode and data are set, so the node and counter fields keep their defaults.
     */
    internal fun createEnterNodeSelectionPacket(data: String) = createUUIDPacket(BLEMessage(
        opcode = HandsetIntegOpcode.ENTER_NODE_SELECTION_OPCODE.stringCode,
        data = data,
    ))

    /**
     * Like createSingleSelectNodePacket, this leaves the counter at its default.
     */
    internal fun createQueryCounterPacket(nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        opcode = HandsetIntegOpcode.QUERY_COUNTER_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    /**
     * From here on the caller supplies the counter, so each packet can carry a different counter
     * value.
     */
    internal fun createSelectNodePacket(counter: String, nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = HandsetIntegOpcode.SELECT_NODE_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    /**
     * Data is not passed, so the data slice holds the BLEMessage default.
     */
    internal fun createDoneSelectionConfigurationPacket(counter: String, nodeId: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = HandsetIntegOpcode.SELECTION_CONFIGURATION_DONE_OPCODE.stringCode,
        nodeId = nodeId,
    ))

    internal fun createUnselectNodePacket(counter: String, nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = HandsetIntegOpcode.UNSELECT_NODE_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    internal fun createQueryPicConfigPacket(counter: String, nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = HandsetIntegOpcode.QUERY_PIC_CONFIG.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    internal fun createQueryNordicConfigPacket(counter: String, nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = HandsetIntegOpcode.QUERY_NORDIC_CONFIG.stringCode,
        nodeId = nodeId,
        data = data,
    ))

    internal fun createPicCommandPacket(counter: String, nodeId: String, data: String) = createUUIDPacket(BLEMessage(
        counter = counter,
        opcode = HandsetIntegOpcode.PIC_COMMAND_OPCODE.stringCode,
        nodeId = nodeId,
        data = data,
    ))
}
