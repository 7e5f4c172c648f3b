/*
 * Keeps the BLE key fetched from the portal in memory, along with the time it was fetched.
 * validateAccessToken trades an access token for a JWT through the JSON client, then sends the JWT
 * as a bearer token to fetch the key through the plain-text client. It stores the key and time
 * only when both steps succeed. getBLEKey returns that key until it is a day old, and setup
 * replaces both clients.
 */
package com.welvadex.blelib.ble

import com.welvadex.blelib.models.AuthToken
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import retrofit2.HttpException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.util.concurrent.TimeUnit

object BLEKeyManager {
    private var portalUrlEncoded =  ApiService.create("https://portal.vendor.example/api/v1/mobile-token/")
    private var portalJsonEncoded = ApiService.create("https://portal.vendor.example/api/v1/mobile-token/",true)
    /**
     * An empty key means none is held, and getBLEKey then throws KeyStoreException.
     */
    private var bleKey: String = ""
    private var bleKeyGeneratedTime: Long = 0

    internal fun setup(portalUrlEncoded: ApiService, portalJsonEncoded: ApiService) {
        BLEKeyManager.portalUrlEncoded = portalUrlEncoded
        BLEKeyManager.portalJsonEncoded = portalJsonEncoded
    }

    @Throws(
        KeyStoreException::class,
        InvalidKeyException::class
    )
    internal fun getBLEKey(): String {
        if (bleKey.isEmpty())
            throw KeyStoreException("The key is empty")
        // The key is valid for one day
        if (System.currentTimeMillis() - bleKeyGeneratedTime > 86400000L) {
            // For example, a key fetched at time t and read at t plus 86400001 ms is cleared here.
            // After that, calls fail with the empty-key exception instead.
            bleKey = ""
            bleKeyGeneratedTime = 0
            throw Exception("The Current BLE key has expired!")
        }
        return bleKey
    }

    fun validateAccessToken(accessToken: String): Single<String> {
        // Each request runs on the IO scheduler with a 5-second timeout, and the key request
        // starts only after the JWT arrives. A failure in either step fails the returned Single.
        return Single.create { emitter ->
            portalJsonEncoded.getJWToken(
                AuthToken(accessToken)
            )
                .subscribeOn(Schedulers.io()).timeout(5000, TimeUnit.MILLISECONDS)
                .subscribeBy(
                    onError = {
                        if (it is HttpException && it.code() == 401) {
                            // Only a 401 from the authenticate call discards the stored key, and
                            // other errors leave it in place.
                            bleKey = ""
                            bleKeyGeneratedTime = 0
                        }
                        emitter.onError(it)
                    },
                    onSuccess = {
                        portalUrlEncoded.getBLEKeyFromPortal("Bearer ${it.jwtToken}")
                            .subscribeOn(Schedulers.io()).timeout(5000, TimeUnit.MILLISECONDS)
                            .subscribeBy(
                                onError = {
                                    emitter.onError(it)
                                },
                                onSuccess = {
                                    bleKey = it
                                    bleKeyGeneratedTime = System.currentTimeMillis()
                                    emitter.onSuccess("The token was verified successfully.")
                                }
                            )
                    }
                )
        }
    }
}
