/*
 * Gson result of a panic-raise call: an ok flag plus optional identifiers, message and error text.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Both id and panic_id are read separately and default to null, so either may be absent.
 */
data class PanicRaiseResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("id") val id: Long? = null,
    @SerializedName("panic_id") val panicId: Long? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("error") val error: String? = null
)
