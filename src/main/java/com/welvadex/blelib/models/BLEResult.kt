/*
 * Reports an outcome as an error code and description, plus an optional query result and node that
 * stay null when absent.
 */
package com.welvadex.blelib.models

import com.welvadex.blelib.constants.CommandCode

data class BLEResult (
    var errorCode : Int,
    var description: String?,
    var queryResult: CommandCode? = null,
    var realQueryResult: String? = null,
    var bleNode: BLENode? = null
)
