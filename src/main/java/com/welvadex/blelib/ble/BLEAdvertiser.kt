/*
 * Runs non-connectable BLE advertising of a single service UUID and reports each start through an
 * RxJava Single. startBroadcast stores the UUID string, timeout and emitter, then
 * restartAdvertising starts the platform advertiser with this object as its callback. The
 * platform's success or failure callback resolves the stored emitter. The advertising flag blocks
 * repeated starts until stopBroadcast clears it. A Bluetooth-off event, or the timer armed for a
 * nonzero timeout, also calls stopBroadcast.
 */
package com.welvadex.blelib.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.ParcelUuid
import android.util.Log
import com.welvadex.blelib.constants.AdvertiserErrorCode
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.kotlin.subscribeBy
import java.util.Timer
import java.util.TimerTask

@SuppressLint("MissingPermission")
class BLEAdvertiser(
    private val advertiser: BluetoothLeAdvertiser,
    private val bluetoothStateReceiver: BluetoothStateReceiver
) : AdvertiseCallback() {

    /**
     * Holds the emitter of the latest startBroadcast, so a newer call replaces the earlier one and
     * only the newest is resolved.
     */
    private var emitter: SingleEmitter<AdvertiserErrorCode>? = null
    /**
     * Set when advertising starts and cleared by stopBroadcast or a failed start. restartAdvertising
     * does nothing while it is true.
     */
    private var advertising = false
    /**
     * In milliseconds. Zero arms no timer and gives the platform settings no time limit.
     */
    private var timeout = 0
    private var dataString: String? = null
    private var timer = Timer()

    init {
        bluetoothStateReceiver.subscribe().subscribeBy(
            onNext = {
                when (it) {
                    BluetoothAdapter.STATE_OFF -> stopBroadcast()
                    else -> {
                    }
                }
            }
        )
    }

    internal fun isAdvertising() = advertising

    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        Log.e(TAG, "Advertising onStartFailure: $errorCode")
        advertising = false
        // The numeric error code reaches subscribers only as the Throwable's message text.
        emitter?.onError(Throwable(errorCode.toString()))
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        super.onStartSuccess(settingsInEffect)
        emitter?.onSuccess(AdvertiserErrorCode.SUCCESS)
    }

    internal fun restartAdvertising() {
        if (!advertising && dataString != null) {
            advertising = true
            // A cancelled Timer cannot schedule again, so a fresh one is made for each armed
            // timeout. With timeout 0 the cancelled timer stays in place.
            timer.cancel()
            if (timeout != 0) {
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Clears the flag, so a later restartAdvertising can start again. For
                        // example, timeout 3000 stops after three seconds.
                        stopBroadcast()
                    }
                }, timeout.toLong())
            }
            val settings = AdvertiseSettings.Builder()
                .setTimeout(timeout)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false).build()
            val parcelUuid = ParcelUuid.fromString(dataString!!)
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(parcelUuid).build()
            advertiser.startAdvertising(settings, data, this)
        }
    }

    internal fun startBroadcast(dataString: String, timeout: Int): Single<AdvertiserErrorCode> {
        return Single.create { emitter ->
            if (bluetoothStateReceiver.getState() != BluetoothAdapter.STATE_ON) {
                // Bluetooth being off is reported as a successful BLUETOOTH_NOT_ON value, not an
                // error, and the stored data and emitter are left unchanged.
                emitter.onSuccess(AdvertiserErrorCode.BLUETOOTH_NOT_ON)
            } else {
                this.timeout = timeout
                this.dataString = dataString
                this@BLEAdvertiser.emitter = emitter
                // While advertising is already true this starts nothing, so the new emitter is
                // resolved only by a later start callback.
                restartAdvertising()
            }
        }
    }

    internal fun stopBroadcast() {
        advertising = false
        advertiser.stopAdvertising(this)
    }

    companion object {
        val TAG: String = BLEAdvertiser::class.java.simpleName
    }
}
