/*
 * Carries only the ok flag and an optional error message.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class FormAckResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("error") val error: String?
)
