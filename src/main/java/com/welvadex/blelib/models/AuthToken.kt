/*
 * Holds a single token string, which Gson reads from the JSON key token.
 */
package com.welvadex.blelib.models

import com.google.gson.annotations.SerializedName

data class AuthToken (
        @SerializedName("token")
        val token: String
)
