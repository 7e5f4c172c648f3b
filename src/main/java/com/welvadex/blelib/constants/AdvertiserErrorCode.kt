/*
 * Gives each advertiser outcome a fixed integer code.
 */
package com.welvadex.blelib.constants

enum class AdvertiserErrorCode(val code: Int) {
    SUCCESS(1),
    BLUETOOTH_NOT_ON(2)
}
