/*
 * Wraps an Android low-latency BLE scan as an RxJava Observable of results whose first service
 * UUID matches a masked filter. startScan stores the filter and schedules a timeout and a scan
 * limit on one Timer. It returns an Observable whose subscription starts the platform scan only
 * when none is running, then marks the scanner subscribed. onScanResult forwards matches only
 * while subscribed. The timeout completes the subscription if anything was emitted and otherwise
 * signals a TimeoutException, while the limit, at least 10 seconds, stops the platform scan. The
 * SCANNING state means the radio is still scanning with no subscriber, so a new subscription
 * before the limit reuses that scan.
 */
package com.welvadex.blelib.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

import com.welvadex.blelib.models.BLEScanFilter
import com.welvadex.blelib.models.BLEScanResult

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.kotlin.subscribeBy

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeoutException

class BLEScanner(
    private val scanner: BluetoothLeScanner,
    private val bluetoothStateReceiver: BluetoothStateReceiver
) : ScanCallback() {

    /**
     * Emitter of the most recent subscription; each new subscription replaces it.
     */
    private var emitter: ObservableEmitter<BLEScanResult>? = null
    
    /**
     * A '1' in the mask marks a position where the UUID must equal uuidFilter, and any other mask
     * character ignores that position; the defaults check only the first four characters.
     */
    private var uuidFilter: String = "07470000-0000-0000-0000-000000000000"
    private var uuidFilterMask: String = "11110000-0000-0000-0000-000000000000"

    /**
     * Set once a matching result has been forwarded; the timeout reads it to choose between
     * completing and signalling an error.
     */
    private var hasEmitted: Boolean = false
    /**
     * Runs both the subscription timeout and the scan limit. On its one thread the timeout, due no
     * later than the limit, always ends the subscription before the limit stops the scan.
     */
    private var scanTimer: Timer = Timer()

    init {
        bluetoothStateReceiver.subscribe()
            .subscribeBy(
                onNext = { state ->
                    if (state == BluetoothAdapter.STATE_OFF) {
                        // The emitter is completed before stopSubscription, so the subscriber ends
                        // even though the platform scan keeps running until the limit.
                        emitter?.onComplete()
                        stopSubscription()
                    }
                }
            )
    }

    /**
     * NOT_SCANNING means no platform scan, SCANNING means a scan is running but results are
     * dropped, and SCANNING_SUBSCRIBED means results are forwarded.
     */
    private enum class ScannerState {
        NOT_SCANNING,
        SCANNING,
        SCANNING_SUBSCRIBED
    }

    private var state = ScannerState.NOT_SCANNING

    internal fun isScanning(): Boolean = state != ScannerState.NOT_SCANNING

    internal fun isSubscribed(): Boolean = state == ScannerState.SCANNING_SUBSCRIBED


    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)

        // No scan runs after a failed start, so the next subscription starts one.
        state = ScannerState.NOT_SCANNING
        emitter?.onError(Exception("On scan failed: ${errorCode}"))
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)

        if (state == ScannerState.SCANNING_SUBSCRIBED) {
            // Only the first advertised service UUID is checked, compared against its uppercase
            // string form, so the letters in uuidFilter must be uppercase to match.
            val serviceUuid = result?.scanRecord?.serviceUuids?.get(0)
            if (result != null && serviceUuid != null) {

                // Check uuid
                val uuid: String = serviceUuid.toString().uppercase()

                // For example, with mask 1111… and filter 0747…, a UUID starting 0747 passes,
                // while one starting 0748 returns at index 3 without emitting.
                for (loopIndex in uuidFilterMask.indices) {
                    if (uuidFilterMask[loopIndex] == '1') {
                        if (uuidFilter[loopIndex] != uuid[loopIndex]) {
                            return
                        }
                    }
                }

                val bleScanResult = BLEScanResult(
                    uuid,
                    result.rssi,
                )
                emitter?.onNext(bleScanResult)
                hasEmitted = true
            }
        }
    }

    internal fun startScan(filter: BLEScanFilter, timeout: Long): Observable<BLEScanResult> {

        // Set uuid filter
        uuidFilter = filter.uuidFilter
        uuidFilterMask = filter.uuidFilterMask

        hasEmitted = false
        // A cancelled Timer cannot take new tasks, so a fresh one is created. Cancelling drops
        // both pending tasks of an earlier call, leaving only this call's limit to stop the
        // platform scan.
        scanTimer.cancel()
        scanTimer = Timer()
        scanTimer.schedule(object : TimerTask() {
            override fun run() {
                if (state == ScannerState.SCANNING_SUBSCRIBED) {
                    if (hasEmitted) {
                        emitter?.onComplete()
                    } else {
                        emitter?.onError(TimeoutException("Timeout exception"))
                    }
                    stopSubscription()
                }
            }
        }, timeout)

        // For example, a timeout of 3000 gives a limit of 10000, and a timeout of 15000 gives a
        // limit of 15000.
        val limit = if (timeout > 10000L) {
            timeout
        } else {
            10000L
        }
        scanTimer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    scanner.stopScan(this@BLEScanner)
                } catch (e: IllegalStateException) {
                    // Bluetooth is off: the adapter refuses stopScan, and its scans ended with it.
                }
                state = ScannerState.NOT_SCANNING
            }
        }, limit)

        val mSettings = ScanSettings.Builder()
            .setReportDelay(0)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val observable = Observable
            .create<BLEScanResult> { emitter ->
                this.emitter = emitter
                // A disposed subscription stops forwarding, so its timeout signals nothing.
                emitter.setCancellable { stopSubscription() }
                if (state == ScannerState.NOT_SCANNING) {
                    // An empty ScanFilter lets every advertisement through, so filtering happens
                    // only in onScanResult.
                    scanner.startScan(listOf(ScanFilter.Builder().build()), mSettings, this)
                }
                state = ScannerState.SCANNING_SUBSCRIBED
            }

        return observable
    }

    /**
     * This only stops forwarding results; the scan itself stops when the scan limit is reached.
     */
    internal fun stopSubscription() {
        // NOT_SCANNING is left as it is, so calling this without a scan does not mark one as
        // running.
        if (state == ScannerState.SCANNING_SUBSCRIBED) {
            state = ScannerState.SCANNING
        }
    }
}
