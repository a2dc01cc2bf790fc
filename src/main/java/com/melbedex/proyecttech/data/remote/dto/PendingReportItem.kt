/*
 * Gson row for one pending report, with Spanish-keyed text fields and schedule strings.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * scheduled_at comes raw beside formatted schedule and deadline strings, all nullable, so callers
 * must handle missing values.
 */
data class PendingReportItem(
    @SerializedName("id") val id: Int,
    @SerializedName("titulo") val titulo: String?,
    @SerializedName("mensaje") val mensaje: String?,
    @SerializedName("scheduled_at") val scheduledAt: String?,
    @SerializedName("scheduled_at_fmt") val scheduledAtFmt: String?,
    @SerializedName("deadline_at_fmt") val deadlineAtFmt: String?,
    @SerializedName("estado") val estado: String?
)
