/*
 * Pairs a node identifier with the signal strength it was seen at.
 */
package com.welvadex.blelib.models

data class BLENode(
    var nodeId : String,
    var rssi : Int,
)
