/*
 * Declares two portal calls as Retrofit endpoints that return RxJava Singles. One posts an auth
 * token and gets back a token object, and the other fetches a key as a string, sending an
 * Authorization header. The companion builds a client for a base URL.
 */
package com.welvadex.blelib.ble

import com.welvadex.blelib.models.AccessTokenObject
import com.welvadex.blelib.models.AuthToken
import io.reactivex.rxjava3.core.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @POST("authenticate")
    fun getJWToken(@Body jwToken: AuthToken): Single<AccessTokenObject>

    @GET("getBleKey")
    fun getBLEKeyFromPortal(
        @Header("Authorization") authorization: String
    ): Single<String>

    companion object {
        fun create(baseUrl: String, isJson: Boolean = false): ApiService {

            // The isJson flag picks the converter, Gson for JSON objects or scalars for plain
            // strings. BLEKeyManager uses a JSON client for authenticate and a scalar one for the
            // key call.
            val retrofit = if (isJson) {
                Retrofit.Builder()
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(baseUrl).build()
            } else {
                Retrofit.Builder()
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(baseUrl).build()
            }

            return retrofit.create(ApiService::class.java)
        }
    }
}
