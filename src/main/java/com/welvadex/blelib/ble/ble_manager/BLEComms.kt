/*
 * Sends text messages over BLE by advertising them and, when a reply is needed, scanning for one.
 * setup must run first, since it fills the lateinit adapter, the two advertisers and the scanner.
 * sendMessage and broadcastSingleSelectMessage report through an Rx SingleEmitter.
 * sendAndReceiveMessage reports through a completion callback and hands off to receiveMessage only
 * after the advertiser reports SUCCESS. The scan filter and the reply handler share one Ref holder
 * per exchange, and cleanUp disposes the three stored subscriptions.
 */
package com.welvadex.blelib.ble.ble_manager

import android.bluetooth.BluetoothAdapter
import app.ble.comms.callback.ErrorCallbackForwarder
import app.ble.comms.callback.MessageMatcher
import app.ble.comms.callback.ScanResultHandler
import app.ble.comms.callback.TimeoutCallback
import com.welvadex.blelib.ble.BLEAdvertiser
import com.welvadex.blelib.ble.BLEScanner
import com.welvadex.blelib.ble.BluetoothStateReceiver
import com.welvadex.blelib.constants.AdvertiserErrorCode
import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.constants.opcode.MobileSDKOpcode
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.models.BLEResult
import com.welvadex.blelib.models.BLEScanFilter
import com.welvadex.blelib.utils.Utils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

/**
 * BLE communications to send and receive data, with advertiser and scanner built into the class.
 */
open class BLEComms {

    /**
     * Used as the Rx timeout in sendMessage and as the delay in
     * restartSingleSelectAdvertiserWithDelay; at 1500 it leaves the advertiser 500 ms beyond its
     * 1000 ms advertisingDuration to report.
     */
    internal val TIMEOUT_MILLISECONDS = 1500L
    private val advertisingDuration = 1000L
    internal val ONE_WAY_ADVERTISING_TIMEOUT = 1000L

    /**
     * One Timer, and so one background thread, runs the delayed success callbacks of every
     * sendMessage call in the order they fall due.
     */
    private val oneWayTimer = Timer()

    // Reply opcode accepted besides the expected one, see hasCorrectOpcodeAndSignature.
    internal var wrongSignatureOpcode = MobileSDKOpcode.WRONG_SIGNATURE_OPCODE.stringCode

    // For Rx Callbacks
    private var sendDisposable: Disposable? = null
    /**
     * Each call replaces the stored reference, so cleanUp disposes the most recent subscription of
     * each kind.
     */
    private var singleSelectDisposable: Disposable? = null
    private var scanDisposable: Disposable? = null

    internal var isScanningForNodeIds = false

    private lateinit var mBLEAdapter: BluetoothAdapter

    internal lateinit var mBLEAdvertiser: BLEAdvertiser

    internal lateinit var mBLEScanner: BLEScanner

    internal lateinit var singleSelectAdvertiser: BLEAdvertiser

    /**
     * Takes ready-built advertisers and scanner instead of building them; no
     * BluetoothStateReceiver is created on this path.
     */
    internal fun setup(bluetoothAdapter: BluetoothAdapter, mBLEAdvertiser: BLEAdvertiser, mBLEScanner: BLEScanner, singleSelectAdvertiser: BLEAdvertiser) {
        this.mBLEAdvertiser = mBLEAdvertiser
        this.singleSelectAdvertiser = singleSelectAdvertiser
        this.mBLEScanner = mBLEScanner
        mBLEAdapter = bluetoothAdapter
    }

    /**
     * Builds two separate BLEAdvertiser instances over the same platform advertiser with one
     * shared state receiver, so sendMessage stops only mBLEAdvertiser and
     * broadcastSingleSelectMessage only singleSelectAdvertiser.
     */
    fun setup(bluetoothAdapter: BluetoothAdapter) {
        mBLEAdapter = bluetoothAdapter

        val bluetoothStateReceiver = BluetoothStateReceiver(mBLEAdapter)
        mBLEAdvertiser = BLEAdvertiser(bluetoothAdapter.bluetoothLeAdvertiser, bluetoothStateReceiver)
        singleSelectAdvertiser = BLEAdvertiser(bluetoothAdapter.bluetoothLeAdvertiser, bluetoothStateReceiver)
        mBLEScanner = BLEScanner(bluetoothAdapter.bluetoothLeScanner, bluetoothStateReceiver)
    }

    /**
     * Stops the scanner and the main advertiser, but not singleSelectAdvertiser, before reporting.
     * The code is picked by the throwable: a TimeoutException gives timeoutErrorCode, any other
     * throwable gives genericErrorCode, and null gives genericErrorCode with an empty message. For
     * example, BLECommsError(null, BLUETOOTH_NOT_ON, BLUETOOTH_NOT_ON) takes the null branch.
     */
    internal fun handleError(emitter: Any, error: BLECommsError) {
        mBLEScanner.stopSubscription()
        mBLEAdvertiser.stopBroadcast()

        when {
            // An is-check on a null throwable is false, so a null throwable falls through to the
            // else branch.
            error.throwable is TimeoutException -> {
                emitResult(emitter, BLEResult(error.timeoutErrorCode.code, error.throwable?.message))
            }
            error.throwable != null -> {
                emitResult(emitter, BLEResult(error.genericErrorCode.code, error.throwable?.message))
            }
            else -> {
                emitResult(emitter, BLEResult(error.genericErrorCode.code, ""))
            }
        }

        // A Single is already finished by onSuccess in emitResult, so only an Observable needs an
        // explicit onComplete after its result.
        when (emitter) {
            is ObservableEmitter<*> -> {
                emitter.onComplete()
            }
        }
    }

    /**
     * An emitter of any other type gets no result at all.
     */
    private fun emitResult(o: Any, result: BLEResult) {
        when (o) {
            is SingleEmitter<*> -> {
                (o as SingleEmitter<BLEResult>).onSuccess(result)
            }
            is ObservableEmitter<*> -> {
                (o as ObservableEmitter<BLEResult>).onNext(result)
            }
        }
    }

    // Send a message via advertising.
    internal fun sendMessage(emitter: SingleEmitter<BLEResult>, message: String) {
        // Stopping first means the new broadcast replaces any earlier one still running on this
        // advertiser.
        mBLEAdvertiser.stopBroadcast()

        // If the advertiser has not reported within 1500 ms, onError receives a TimeoutException
        // and handleError reports ADVERTISER_BROADCAST_TIMEOUT.
        sendDisposable = mBLEAdvertiser.startBroadcast(message, advertisingDuration.toInt())
                .timeout(TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onError = {
                            handleError(emitter, BLECommsError(it, ErrorCodes.ADVERTISER_BROADCAST_TIMEOUT, ErrorCodes.ADVERTISER_GENERIC_ERROR))
                        },
                        onSuccess = {
                            when (it) {
                                AdvertiserErrorCode.SUCCESS -> {
                                    // Success is reported 1000 ms after the advertiser reports
                                    // SUCCESS, on the timer thread, whether or not anything
                                    // received it. Each send has its own task on the one timer.
                                    oneWayTimer.schedule(
                                            object : TimerTask() {
                                                override fun run() {
                                                    emitter.onSuccess(BLEResult(ErrorCodes.SEND_COMMAND_SUCCESS.code, "Sending success"))
                                                }
                                            }, ONE_WAY_ADVERTISING_TIMEOUT
                                    )
                                }
                                AdvertiserErrorCode.BLUETOOTH_NOT_ON -> {
                                    handleError(emitter, BLECommsError(null, ErrorCodes.BLUETOOTH_NOT_ON, ErrorCodes.BLUETOOTH_NOT_ON))
                                }
                                else -> {
                                    // The throwable is null here, so handleError reports
                                    // ADVERTISER_GENERIC_ERROR and never the timeout code passed
                                    // alongside it.
                                    handleError(emitter, BLECommsError(null, ErrorCodes.ADVERTISER_BROADCAST_TIMEOUT, ErrorCodes.ADVERTISER_GENERIC_ERROR))
                                }
                            }
                        }
                )
    }

    internal fun broadcastSingleSelectMessage(emitter: SingleEmitter<BLEResult>, message: String) {
        singleSelectAdvertiser.stopBroadcast()

        // No Rx timeout is applied here, so success is reported only when the advertiser itself
        // reports.
        singleSelectDisposable = singleSelectAdvertiser.startBroadcast(message, 0)
                .subscribeBy(
                        onError = {
                            handleError(emitter, BLECommsError(it, ErrorCodes.ADVERTISER_BROADCAST_TIMEOUT, ErrorCodes.ADVERTISER_GENERIC_ERROR))
                        },
                        onSuccess = {
                            when (it) {
                                AdvertiserErrorCode.SUCCESS -> {
                                    emitter.onSuccess(BLEResult(ErrorCodes.SEND_COMMAND_SUCCESS.code, "Sending success"))
                                }
                                AdvertiserErrorCode.BLUETOOTH_NOT_ON -> {
                                    // Routing through handleError also stops mBLEAdvertiser and
                                    // the scanner, not this advertiser.
                                    handleError(emitter, BLECommsError(null, ErrorCodes.BLUETOOTH_NOT_ON, ErrorCodes.BLUETOOTH_NOT_ON))
                                }
                                else -> {
                                }
                            }
                        }
                )
    }

    internal fun restartSingleSelectAdvertiserWithDelay() {
        // A new Timer, with its own thread, is created on each call, and the restart runs 1500 ms
        // later on that thread.
        Timer().schedule(
                object : TimerTask() {
                    override fun run() {
                        singleSelectAdvertiser.restartAdvertising()
                    }
                }
                ,
                TIMEOUT_MILLISECONDS
        )
    }

    /**
     * One timeout value serves as the advertising duration, the Rx timeout on the advertiser and
     * the scan duration. With 3000, the advertiser must report within 3000 ms, and the reply scan
     * then runs for up to 3000 ms more.
     */
    internal fun sendAndReceiveMessage(message: String, expectedOpcode: String, stopAfterSend: Boolean,
                                       filter: BLEScanFilter, timeout: Long, completion: (message: BLEMessage?,
                                                                                          error: BLECommsError?) -> Unit) {
        // Any adapter state other than STATE_ON reports BLUETOOTH_NOT_ON at once, without touching
        // the advertiser or scanner.
        if (mBLEAdapter.state == BluetoothAdapter.STATE_ON) {

            // Both are stopped so that a broadcast or reply scan from an earlier exchange is not
            // still running when this one starts.
            mBLEAdvertiser.stopBroadcast()
            mBLEScanner.stopSubscription()

            sendDisposable = mBLEAdvertiser.startBroadcast(message, timeout.toInt())
                    .timeout(timeout, TimeUnit.MILLISECONDS)
                    .subscribeBy(
                            onError = {
                                completion(null, BLECommsError(it, ErrorCodes.ADVERTISER_BROADCAST_TIMEOUT, ErrorCodes.ADVERTISER_GENERIC_ERROR))
                            },
                            onSuccess = {
                                if (it == null) {
                                    // A null advertiser result is reported like an unknown code.
                                    // Errors on this path go straight to completion and do not
                                    // pass through handleError.
                                    completion(null, BLECommsError(null, ErrorCodes.ADVERTISER_BROADCAST_TIMEOUT, ErrorCodes.ADVERTISER_GENERIC_ERROR))
                                    return@subscribeBy
                                }

                                when (it) {
                                    AdvertiserErrorCode.SUCCESS -> {
                                        // The scan begins only after the advertiser reports
                                        // SUCCESS.
                                        receiveMessage(expectedOpcode, stopAfterSend, filter, timeout, completion)
                                    }
                                    AdvertiserErrorCode.BLUETOOTH_NOT_ON -> {
                                        completion(null, BLECommsError(null, ErrorCodes.BLUETOOTH_NOT_ON, ErrorCodes.BLUETOOTH_NOT_ON))
                                    }
                                    else -> {
                                        completion(null, BLECommsError(null, ErrorCodes.ADVERTISER_BROADCAST_TIMEOUT, ErrorCodes.ADVERTISER_GENERIC_ERROR))
                                    }
                                }
                            }
                    )
        }
        else {
            completion(null, BLECommsError(null, ErrorCodes.BLUETOOTH_NOT_ON, ErrorCodes.BLUETOOTH_NOT_ON))
        }
    }

    // Scans for a reply carrying the expected opcode (or the wrong-signature opcode).
    private fun receiveMessage(expectedOpcode: String, stopAfterSend: Boolean, filter: BLEScanFilter, timeout: Long,
                               completion: (message: BLEMessage?, error: BLECommsError?) -> Unit) {
        // Starts empty for each exchange. MessageMatcher writes the parsed message into it, and
        // ScanResultHandler reads it back.
        val bleMessage = Ref.ObjectRef<BLEMessage?>()

        // onNext reads the message that the matcher has just parsed from the same scan item.
        scanDisposable = mBLEScanner.startScan(filter, timeout)
                .filter(MessageMatcher(this, bleMessage, expectedOpcode))
                // A scan whose results were all filtered out ends as a timeout.
                .switchIfEmpty(Observable.error(TimeoutException("Timeout exception")))
                .subscribeBy(
                        onError = ErrorCallbackForwarder(completion),
                        onComplete = TimeoutCallback(completion),
                        onNext = ScanResultHandler(this, stopAfterSend, bleMessage, expectedOpcode, completion)
                )
    }

    // The expected opcode only passes with a valid signature; the wrong-signature opcode passes as is.
    internal fun hasCorrectOpcodeAndSignature(expectedOpcode: String, message: BLEMessage?): Boolean {
        // With expected opcode A1 and wrong-signature opcode W: A1 with a valid signature passes,
        // and A1 with an invalid signature fails. W passes without a signature check, while B2 or
        // a null message fails.
        return message != null && (message.opcode == expectedOpcode || message.opcode == wrongSignatureOpcode) &&
                (message.opcode != expectedOpcode || Utils.validateSignature(message))
    }

    // Stop the ongoing Observables.
    fun cleanUp() {
        // Disposing ends the Rx subscriptions only. Tasks already scheduled on oneWayTimer or on a
        // restart Timer can still run afterwards.
        sendDisposable?.dispose()
        singleSelectDisposable?.dispose()
        scanDisposable?.dispose()
    }
}
