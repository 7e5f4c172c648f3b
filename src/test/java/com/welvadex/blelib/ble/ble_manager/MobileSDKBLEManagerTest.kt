package com.welvadex.blelib.ble.ble_manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.os.Looper
import com.welvadex.blelib.ble.ApiService
import com.welvadex.blelib.ble.BLEKeyManager
import com.welvadex.blelib.ble.message_builder.MobileSDKMessageBuilder
import com.welvadex.blelib.constants.CommandCode
import com.welvadex.blelib.constants.DIM
import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.constants.IRCommand
import com.welvadex.blelib.models.BLEResult
import com.welvadex.blelib.standin.LightingNode
import com.welvadex.blelib.standin.StandInRadio
import com.welvadex.blelib.standin.TokenPortal
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.security.KeyStoreException
import java.util.concurrent.TimeUnit

/** The library's public calls as a caller runs them, against stand-in nodes, radio and token portal. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInRadio::class])
class MobileSDKBLEManagerTest {
    private val key = "000102030405060708090A0B0C0D0E0F"
    private val portal = TokenPortal(setOf("access-1"), key)
    private val nodeA = LightingNode("A1B2C3", 0x10, key, -50)
    private val nodeB = LightingNode("D4E5F6", 0x20, key, -70)
    /**
     * Built with a key other than the portal's, so its replies fail the signature check.
     */
    private val nodeWithOtherKey = LightingNode("0C0C0C", 0x30, "0F0E0D0C0B0A09080706050403020100")
    /**
     * No node is installed under this id, so exchanges with it run until the scanner times out.
     */
    private val absentNode = "0FFFFF"
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun setUp() {
        BLEKeyManager.setup(ApiService.create(portal.url), ApiService.create(portal.url, true))
        // Validating here is what lets getBLEKey succeed; the first test shows a refused token
        // makes it throw KeyStoreException.
        BLEKeyManager.validateAccessToken("access-1").blockingGet()
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        StandInRadio.install(adapter, listOf(nodeA, nodeB, nodeWithOtherKey))
        MobileSDKBLEManager.setup(adapter)
    }

    @After
    fun tearDown() = portal.close()

    @Test
    fun unknownAccessTokenIsRefusedAndDropsTheKey() {
        val error = assertThrows(HttpException::class.java) {
            BLEKeyManager.validateAccessToken("access-2").blockingGet()
        }
        // The portal knows only "access-1", so "access-2" comes back as HTTP 401.
        assertEquals(401, error.code())
        assertThrows(KeyStoreException::class.java) { BLEKeyManager.getBLEKey() }
    }

    @Test
    fun discoveryGivesEachNodeInRange() {
        val found = MobileSDKBLEManager.broadcastNodeId().toList().blockingGet()
        // nodeWithOtherKey is installed too but is not among the results; each node found carries
        // the rssi it was built with.
        assertEquals(setOf("A1B2C3" to -50, "D4E5F6" to -70), found.map { it.bleNode!!.nodeId to it.bleNode!!.rssi }.toSet())
    }

    @Test
    fun commandThenQueryGivesTheNodesStatus() {
        val sent = MobileSDKBLEManager.sendCommand("A1B2C3", CommandCode.DIM_CODE_50).blockingGet()
        assertEquals(ErrorCodes.SEND_COMMAND_SUCCESS.code, sent.errorCode)
        val status = MobileSDKBLEManager.sendQueryCommand("A1B2C3", CommandCode.QUERY_DIM_CODE).blockingGet()
        assertEquals(CommandCode.STATUS_DIM_CODE_50, status.queryResult)
        // nodeB's dim level stays 0, so the command reached only the addressed node.
        assertEquals(0, nodeB.level(DIM))
    }

    @Test
    fun failedExchangesAnswerWithTheirErrorCodes() {
        assertEquals(ErrorCodes.SCANNER_TIMEOUT.code,
            MobileSDKBLEManager.sendCommand(absentNode, CommandCode.DIM_CODE_50).blockingGet().errorCode)
        assertEquals(ErrorCodes.SIGNATURE_ERROR.code,
            MobileSDKBLEManager.sendCommand("0C0C0C", CommandCode.DIM_CODE_50).blockingGet().errorCode)
        assertEquals(0, nodeWithOtherKey.level(DIM))
    }

    @Test
    fun wrongApiThrowsBeforeAnythingIsSent() {
        // The mismatch between call and code throws from the call itself, not from the returned
        // Single, so nothing is advertised.
        assertThrows(Exception::class.java) { MobileSDKBLEManager.sendCommand("A1B2C3", CommandCode.QUERY_DIM_CODE) }
        assertThrows(Exception::class.java) { MobileSDKBLEManager.sendQueryCommand("A1B2C3", CommandCode.DIM_CODE_50) }
    }

    @Test
    fun secondCommandWhileOneRunsIsRefused() {
        // The first command targets the absent node, so it is still in progress while the second
        // runs; the test waits for it to end before finishing.
        val first = MobileSDKBLEManager.sendCommand(absentNode, CommandCode.DIM_CODE_50).test()
        val second = MobileSDKBLEManager.sendQueryCommand("A1B2C3", CommandCode.QUERY_DIM_CODE).blockingGet()
        assertEquals(ErrorCodes.CURRENT_COMMAND_IS_STILL_IN_PROGRESS.code, second.errorCode)
        first.await()
    }

    @Test
    fun cleanUpStopsTheRunningExchange() {
        val undelivered = mutableListOf<Throwable>()
        // Errors the stream can no longer deliver land in this list instead of the default
        // handler, which is reset afterwards.
        RxJavaPlugins.setErrorHandler { undelivered.add(it) }
        try {
            val pending = MobileSDKBLEManager.sendCommand(absentNode, CommandCode.DIM_CODE_50).test()
            // The pause gives the exchange time to start before cleanUp.
            Thread.sleep(200)
            MobileSDKBLEManager.cleanUp()
            // After cleanUp the exchange must neither emit nor fail within 2.5 seconds, and must
            // leave no undelivered error.
            assertFalse(pending.await(2500, TimeUnit.MILLISECONDS))
            assertEquals(emptyList<Throwable>(), undelivered)
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    @Test
    fun failedScanStartLeavesTheNextCommandItsOwnScan() {
        val first = MobileSDKBLEManager.sendCommand(absentNode, CommandCode.DIM_CODE_50).test()
        Thread.sleep(200)
        // The platform refuses the scan: it reports the failure and keeps no scan running.
        val scanner = adapter.bluetoothLeScanner
        shadowOf(scanner).scanCallbacks.toList().forEach {
            scanner.stopScan(it)
            it.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        }
        assertEquals(ErrorCodes.SCANNER_GENERIC_ERROR.code, first.await().values().single().errorCode)
        // The failed scan must not leave the scanner looking busy: the next command runs its own
        // scan and succeeds.
        assertEquals(ErrorCodes.SEND_COMMAND_SUCCESS.code,
            MobileSDKBLEManager.sendCommand("A1B2C3", CommandCode.DIM_CODE_50).blockingGet().errorCode)
    }

    @Test
    fun refusedBroadcastLeavesTheAdvertiserFree() {
        StandInRadio.refusal = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
        val refused = Single.create<BLEResult> { MobileSDKBLEManager.broadcastSingleSelectMessage(it, packet()) }.blockingGet()
        assertEquals(ErrorCodes.ADVERTISER_GENERIC_ERROR.code, refused.errorCode)
        // After the refusal the advertiser must not report itself as advertising.
        assertFalse(MobileSDKBLEManager.singleSelectAdvertiser.isAdvertising())
    }

    @Test
    fun oneWaySendsCloseTogetherBothSucceed() {
        val first = Single.create<BLEResult> { MobileSDKBLEManager.sendMessage(it, packet()) }.test()
        Thread.sleep(200)
        // The second send starts 200 ms after the first; each must still emit exactly one success
        // within three seconds.
        val second = Single.create<BLEResult> { MobileSDKBLEManager.sendMessage(it, packet()) }.test()
        for (send in listOf(first, second)) {
            assertTrue(send.await(3, TimeUnit.SECONDS))
            assertEquals(ErrorCodes.SEND_COMMAND_SUCCESS.code, send.values().single().errorCode)
        }
    }

    @Test
    fun bluetoothTurningOffEndsTheRunningCommand() {
        MobileSDKBLEManager.sendCommand(absentNode, CommandCode.DIM_CODE_50).test()
        Thread.sleep(200)
        setBluetooth(BluetoothAdapter.STATE_OFF)
        // The earlier command was still waiting on the absent node; with Bluetooth off the new one
        // gets BLUETOOTH_NOT_ON rather than the busy code.
        assertEquals(ErrorCodes.BLUETOOTH_NOT_ON.code,
            MobileSDKBLEManager.sendCommand("A1B2C3", CommandCode.DIM_CODE_50).blockingGet().errorCode)
        setBluetooth(BluetoothAdapter.STATE_ON)
        // After Bluetooth comes back on, nothing is left running, so the next command succeeds.
        assertEquals(ErrorCodes.SEND_COMMAND_SUCCESS.code,
            MobileSDKBLEManager.sendCommand("A1B2C3", CommandCode.DIM_CODE_50).blockingGet().errorCode)
    }

    private fun packet() = MobileSDKMessageBuilder().createCommandPacket("00", absentNode, IRCommand.valueOf(CommandCode.DIM_CODE_50))

    private fun setBluetooth(state: Int) {
        // Both the shadow state and the state-change broadcast are set. The main looper is then
        // idled so receivers on it get the broadcast before the test goes on.
        shadowOf(adapter).setState(state)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
