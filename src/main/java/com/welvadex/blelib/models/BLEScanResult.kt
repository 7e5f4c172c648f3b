/*
 * Pairs a scanned service UUID string with its received signal strength.
 */
package com.welvadex.blelib.models

data class BLEScanResult(
        var serviceUuid: String,
        var rssi: Int
)
