/*
 * Wraps the list of assigned forms from a poll, plus ok and error.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class FormAssignedPollResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("items") val items: List<FormAssignedItem>?,
    @SerializedName("error") val error: String?
)
