/*
 * Checks the pieces every exchange is built from, with no radio exchange. A packet built by
 * BLEMessageBuilder must parse back field by field, and its signature must hold only under the key
 * it was built with. The message filters must give fixed UUID and mask pairs, BLEScanner must pass
 * only matching results, and the code tables must map to named codes or to UNKNOWN.
 */
package com.welvadex.blelib.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import com.welvadex.blelib.ble.message_builder.BLEMessageBuilder
import com.welvadex.blelib.ble.message_filter.HandsetIntegMessageFilter
import com.welvadex.blelib.ble.message_filter.MobileSDKMessageFilter
import com.welvadex.blelib.constants.CommandCode
import com.welvadex.blelib.constants.DIM
import com.welvadex.blelib.constants.IRCommand
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.models.BLEScanFilter
import com.welvadex.blelib.standin.StandInRadio
import com.welvadex.blelib.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The packet layout, its signature, the scan filters and the code tables that every exchange rests on. */
@RunWith(RobolectricTestRunner::class)
class PacketRulesTest {
    private val key = "000102030405060708090A0B0C0D0E0F"
    /**
     * The counter goes in lower case and is expected back as "1F", after the UUID is upper-cased
     * for parsing.
     */
    private val message = BLEMessage(counter = "1f", opcode = "00", nodeId = "A1B2C3", data = "9081593C20")

    @Test
    fun builtPacketParsesBackAndValidatesOnlyUnderItsKey() {
        val uuid = BLEMessageBuilder().createUUIDPacket(message, key)
        // The rssi is not in the packet; getFromUuid takes it as a separate argument and the
        // parsed message carries it as -70.
        val parsed = BLEMessageParser.getFromUuid(uuid.uppercase(), -70)

        assertEquals(listOf("0747", "1F", "00", "A1B2C3", "9081593C20", -70),
            listOf(parsed.comId, parsed.counter, parsed.opcode, parsed.nodeId, parsed.data, parsed.rssi))
        assertTrue(Utils.validateSignature(parsed, key))
        assertFalse(Utils.validateSignature(parsed, "0F0E0D0C0B0A09080706050403020100"))
        // Changing the last data digit is enough for the same key to fail.
        parsed.data = "9081593C21"
        assertFalse(Utils.validateSignature(parsed, key))
    }

    @Test
    fun scanFiltersMaskInOnlyTheFieldsGiven() {
        val sdk = MobileSDKMessageFilter()
        // In each pair the mask marks with 1 the digits a result must share with the filter UUID;
        // the node id, message id and counter given as arguments sit in those marked places.
        assertEquals(BLEScanFilter("07470000-A1B2-C301-2345-678900000000", "11110000-1111-1111-1111-111100000000"),
            sdk.getQueryCounterScanFilter("A1B2C3", "0123456789"))
        assertEquals(BLEScanFilter("07471F01-A1B2-C300-0000-000000000000", "11111111-1111-1100-0000-000000000000"),
            sdk.getQueryPicScanFilter("1F", "A1B2C3"))
        assertEquals(BLEScanFilter("07470003-0000-0000-0000-000000000000", "11111111-0000-0011-1111-111100000000"),
            sdk.getBroadcastIdScanFilter())
        assertEquals(BLEScanFilter("074700FE-0000-0000-0000-000000000000", "11110011-0000-0011-1111-111100000000"),
            HandsetIntegMessageFilter().getEnterNodeSelectionScanFilter())
    }

    @Test
    fun scannerPassesOnlyResultsThatMatchTheMask() {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        val scanner = BLEScanner(adapter.bluetoothLeScanner, BluetoothStateReceiver(adapter))
        // Results are fed straight to onScanResult, so the filter is applied by BLEScanner itself.
        val results = scanner.startScan(MobileSDKMessageFilter().getQueryPicScanFilter("1F", "A1B2C3"), 5000).test()

        val matching = "07471F01-A1B2-C390-9753-3720420FF9CC"
        // The second UUID differs only in a node id digit and the third only in the first group,
        // both under 1s in the mask, so only the first passes.
        for (uuid in listOf(matching, "07471F01-A1B2-C490-9753-3720420FF9CC", "07481F01-A1B2-C390-9753-3720420FF9CC")) {
            scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, StandInRadio.scanResult(adapter, "A1B2C3", uuid, -50))
        }

        assertEquals(listOf(matching), results.values().map { it.serviceUuid })
        scanner.stopSubscription()
    }

    @Test
    fun codeLookupsFallBackToUnknown() {
        assertEquals(CommandCode.RELAY_DIM_CODE_50, CommandCode.getCommand(DIM, 50, true))
        assertEquals(CommandCode.UNKNOWN, CommandCode.getCommand(DIM, 13, false))
        assertEquals(CommandCode.STATUS_DIM_CODE_50, CommandCode.valueOf(DIM, 50, false, false, true))
        assertEquals(CommandCode.UNKNOWN, CommandCode.valueOf(DIM, 0, false, true, true))
        assertEquals(CommandCode.STATUS_DIM_CODE_50, IRCommand.getCommandCode("9097533720"))
        // Hex lookup is case-sensitive: the lower-case form of the query code's own hex string
        // gives UNKNOWN.
        assertEquals(CommandCode.UNKNOWN, IRCommand.getCommandCode("9091669c00"))
        assertEquals("9091669C00", IRCommand.valueOf(CommandCode.QUERY_DIM_CODE))
        // An unknown command maps back to IRCommand.UNKNOWN's hex code instead of failing.
        assertEquals(IRCommand.UNKNOWN.hexCode, IRCommand.valueOf(CommandCode.UNKNOWN))
    }
}
