/*
 * Turns Bluetooth adapter state broadcasts into RxJava Observables. Each subscription adds its
 * emitter to a list that the companion object shares across all instances. onReceive pushes
 * STATE_ON or STATE_OFF to every registered emitter, dropping intermediate states and intents
 * missing the extra. getState reads the adapter directly and is null when no adapter was given.
 */
package com.welvadex.blelib.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

class BluetoothStateReceiver(private val bluetoothAdapter: BluetoothAdapter? = null) : BroadcastReceiver() {

    internal fun getState(): Int? {
        return bluetoothAdapter?.state
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                // -1 is the fallback when the extra is absent, and the check below filters it out.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    emitterList.forEach { emitter ->
                        emitter.onNext(state)
                    }
                }
            }
        }
    }

    internal fun subscribe(): Observable<Int> {
        return Observable.create(EmitterRegistrar)
    }

    private object EmitterRegistrar : ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            emitterList.add(emitter)
        }
    }

    companion object {
        /**
         * Shared by every instance, so broadcasts received by any registered receiver reach the
         * subscribers of all instances.
         */
        private var emitterList: MutableList<ObservableEmitter<Int>> = mutableListOf()
    }

}
