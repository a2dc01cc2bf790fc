/*
 * Gson data class that reads a monitor request from JSON and maps its snake_case keys onto
 * camelCase properties.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable, so JSON missing the other keys yields nulls here.
 */
data class MonitorRequestItem(
    @SerializedName("id") val id: Int,
    @SerializedName("monitor_id") val monitorId: Int?,
    @SerializedName("tracker_id") val trackerId: Int?,
    @SerializedName("type") val type: String?,
    @SerializedName("status") val status: String?
)
