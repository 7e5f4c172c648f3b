/*
 * Gson maps the JSON key token onto jwtToken; expiryDate stays a raw string.
 */
package com.welvadex.blelib.models

import com.google.gson.annotations.SerializedName

data class AccessTokenObject(
    @SerializedName("token")
    val jwtToken: String,
    @SerializedName("expiryDate")
    val expiryDate: String
)
