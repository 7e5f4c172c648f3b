// Stand-in for the BLE radio (a device, not available here). Robolectric's advertiser shadow only
// records what is advertised; this shadow reports each start as a success (or, while refusal is
// set, as that failure) and hands the advertised service UUID to the lighting nodes in range, whose
// replies reach the adapter's scanner as ScanResults. Name it in @Config(shadows =
// [StandInRadio::class]) and call install.
package com.welvadex.blelib.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors

@Implements(BluetoothLeAdvertiser::class)
class StandInRadio : ShadowBluetoothLeAdvertiser() {

    @Implementation
    override fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback) {
        air.execute {
            refusal?.let { callback.onStartFailure(it); return@execute }
            callback.onStartSuccess(settings)
            for (uuid in data.serviceUuids) {
                for (node in nodes) {
                    node.hear(uuid.toString().uppercase())?.let { deliver(node, it) }
                }
            }
        }
    }

    companion object {
        /** The air: packets and replies travel one after another, off the main thread. */
        private val air = Executors.newSingleThreadExecutor { Thread(it, "StandInRadio").apply { isDaemon = true } }
        @Volatile private var adapter: BluetoothAdapter? = null
        @Volatile private var nodes: List<LightingNode> = emptyList()
        /** An AdvertiseCallback error code that the radio refuses every start with, or null. */
        @Volatile var refusal: Int? = null

        /** Turns the adapter on and puts the nodes in its range. */
        fun install(adapter: BluetoothAdapter, nodes: List<LightingNode>) {
            shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
            this.adapter = adapter
            this.nodes = nodes
            refusal = null
        }

        private fun deliver(node: LightingNode, uuid: String) {
            val adapter = adapter ?: return
            val result = scanResult(adapter, node.nodeId, uuid, node.rssi)
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }

        /** What the scanner reports for a service UUID heard from the node with that id. */
        fun scanResult(adapter: BluetoothAdapter, nodeId: String, uuid: String, rssi: Int): ScanResult {
            val address = ("C0DE00" + nodeId).chunked(2).joinToString(":")
            return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement(uuid)), rssi,
                System.nanoTime())
        }

        /** One advertising structure: the complete list of 128-bit service UUIDs, least significant byte first. */
        private fun advertisement(uuid: String): ByteArray {
            val value = UUID.fromString(uuid)
            val bytes = ByteBuffer.allocate(16).putLong(value.mostSignificantBits).putLong(value.leastSignificantBits).array()
            return byteArrayOf(17, 0x07) + bytes.reversedArray()
        }
    }
}
