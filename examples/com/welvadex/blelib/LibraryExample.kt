package com.welvadex.blelib

import android.bluetooth.BluetoothManager
import com.welvadex.blelib.ble.ApiService
import com.welvadex.blelib.ble.BLEKeyManager
import com.welvadex.blelib.ble.ble_manager.MobileSDKBLEManager
import com.welvadex.blelib.constants.CommandCode
import com.welvadex.blelib.standin.LightingNode
import com.welvadex.blelib.standin.StandInRadio
import com.welvadex.blelib.standin.TokenPortal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The BLE library as a caller uses it: validate an access token, discover the nodes, send a command
 * and query, against the stand-in token portal, radio and nodes. Its input comes from system
 * properties (see the README); each step prints what it gives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInRadio::class])
class LibraryExample {
    private fun property(name: String, default: String) = System.getProperty(name, default)

    @Test
    fun run() {
        // The portal and every node get this same key; a node built with another key answers with
        // a signature error.
        val portalKey = property("portalKey", "000102030405060708090A0B0C0D0E0F")
        TokenPortal(property("portalTokens", "demo-token").split(",").toSet(), portalKey).use { portal ->
            BLEKeyManager.setup(ApiService.create(portal.url), ApiService.create(portal.url, true))
            val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
            // Blank entries are dropped, so an empty property installs no nodes and discovery
            // finds none.
            val nodeIds = property("nodes", "A1B2C3,D4E5F6").split(",").filter { it.isNotBlank() }
            StandInRadio.install(adapter, nodeIds.mapIndexed { index, nodeId -> LightingNode(nodeId, 0x10 * (index + 1), portalKey) })
            MobileSDKBLEManager.setup(adapter)

            step("validateAccessToken") { BLEKeyManager.validateAccessToken(property("token", "demo-token")).blockingGet() }
            // A failed discovery is printed and treated as no nodes, so the run ends at "No node
            // answered".
            val found = runCatching { MobileSDKBLEManager.broadcastNodeId().toList().blockingGet() }
                .onFailure { println("broadcastNodeId: failed: $it") }.getOrDefault(emptyList())
            found.forEach { println("broadcastNodeId: $it") }
            val target = found.firstNotNullOfOrNull { it.bleNode?.nodeId } ?: return println("No node answered")
            step("sendCommand $target") {
                // valueOf needs an exact constant name; a wrong one throws inside the step and is
                // printed as failed.
                MobileSDKBLEManager.sendCommand(target, CommandCode.valueOf(property("command", "DIM_CODE_50"))).blockingGet()
            }
            step("sendQueryCommand $target") {
                MobileSDKBLEManager.sendQueryCommand(target, CommandCode.valueOf(property("query", "QUERY_DIM_CODE"))).blockingGet()
            }
        }
    }

    private fun step(name: String, call: () -> Any) =
        println("$name: " + runCatching(call).fold({ it.toString() }, { "failed: $it" }))
}
