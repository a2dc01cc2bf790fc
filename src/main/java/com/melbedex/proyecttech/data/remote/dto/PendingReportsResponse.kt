package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

// === Pendientes de reportes ===
data class PendingReportsResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("items") val items: List<PendingReportItem>?,
    @SerializedName("error") val error: String?
)
