/*
 * Gson wrapper for a pending monitor request lookup that returns at most one item.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * A null item is representable even when ok is true.
 */
data class PendingMonitorRequestResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("item") val item: MonitorRequestItem?,
    @SerializedName("error") val error: String?
)
