/*
 * Bundles an optional throwable with two error codes, named for timeout and generic failures.
 */
package com.welvadex.blelib.ble.ble_manager

import com.welvadex.blelib.constants.ErrorCodes

data class BLECommsError(val throwable: Throwable?, val timeoutErrorCode: ErrorCodes, val genericErrorCode: ErrorCodes)
