/*
 * Builds a BLEScanFilter: a UUID-shaped value string plus a mask of the same shape. getScanFilter
 * starts from the default filter and, for each field given a non-null value, writes that field's
 * characters at its template positions and sets '1' in the mask there. Fields passed as null keep
 * the default '0' characters with a '0' mask. The company and signature positions are never
 * changed, so only the default's company characters are marked with '1'.
 */
package com.welvadex.blelib.ble.message_filter

import com.welvadex.blelib.ble.message_builder.BLEMessageBuilder
import com.welvadex.blelib.models.BLEScanFilter

open class BLEMessageFilter {
    /**
     * Both strings have the same length and dash positions as UUID_template, so an index into the
     * template is also a valid index into each string.
     */
    private val defaultScanFilter = BLEScanFilter(
        uuidFilter = "07470000-0000-0000-0000-000000000000",
        uuidFilterMask = "11110000-0000-0000-0000-000000000000"
    )

    internal fun getScanFilter(counter: String?, opcode: String?, nodeId: String?, data: String?): BLEScanFilter {
        val uuidFilter = StringBuilder(defaultScanFilter.uuidFilter)
        val uuidFilterMask = StringBuilder(defaultScanFilter.uuidFilterMask)

        // Each field has its own cursor because its characters are spread across several template
        // positions, some split by dashes.
        var counterCursor = 0
        var opcodeCursor = 0
        var nodeIdCursor = 0
        var dataCursor = 0

        // For example, a nodeId of "ABCDEF" goes to positions 9–12 and 14–15. A non-null value
        // shorter than its field throws an index exception.
        for (i in BLEMessageBuilder.UUID_template.indices) {
            when (BLEMessageBuilder.UUID_template[i]) {
                'C' -> {} //company identifier
                'I' -> {
                    if (counter != null) {
                        uuidFilter.setCharAt(i, counter[counterCursor])
                        uuidFilterMask.setCharAt(i, '1')
                        counterCursor++
                    }
                }
                'O' -> {
                    if (opcode != null) {
                        uuidFilter.setCharAt(i, opcode[opcodeCursor])
                        uuidFilterMask.setCharAt(i, '1')
                        opcodeCursor++
                    }
                }
                'N' -> {
                    if (nodeId != null) {
                        uuidFilter.setCharAt(i, nodeId[nodeIdCursor])
                        uuidFilterMask.setCharAt(i, '1')
                        nodeIdCursor++
                    }
                }
                'D' -> {
                    if (data != null) {
                        uuidFilter.setCharAt(i, data[dataCursor])
                        uuidFilterMask.setCharAt(i, '1')
                        dataCursor++
                    }
                }
                'S' -> {} //signature
                else -> {}
            }
        }

        return BLEScanFilter(
            uuidFilter = uuidFilter.toString(),
            uuidFilterMask = uuidFilterMask.toString()
        )
    }
}
