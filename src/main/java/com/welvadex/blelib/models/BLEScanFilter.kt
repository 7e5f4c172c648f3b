/*
 * Holds a UUID pattern and its mask, both as strings, for filtering scans.
 */
package com.welvadex.blelib.models

data class BLEScanFilter (
    var uuidFilter: String,
    var uuidFilterMask: String
)
