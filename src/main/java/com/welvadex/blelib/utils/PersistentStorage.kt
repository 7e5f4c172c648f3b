/*
 * Keeps a device id in the app-private "GENERIC_PREFERENCES" store; setDeviceId saves it
 * asynchronously with apply, and getDeviceId returns null until one is saved.
 */
package com.welvadex.blelib.utils

import android.content.Context
import android.content.SharedPreferences

class PersistentStorage(val context: Context) {

    val sharedPreferences: SharedPreferences = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE)

    internal fun getDeviceId(): String? {
        return sharedPreferences.getString("DEVICE_ID", null)
    }

    internal fun setDeviceId(deviceId: String) {
        sharedPreferences.edit().run {
            putString("DEVICE_ID", deviceId)
            apply()
        }
    }
}
