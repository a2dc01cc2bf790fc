/*
 * Reply after a GPS point is registered, echoing id, userId, lat, lng and registradoEn. Every
 * field except ok is nullable, and id is a Long rather than an Int.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class GpsRegisterResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("id")
    val id: Long?,
    @SerializedName("user_id")
    val userId: Int?,
    @SerializedName("lat")
    val lat: Double?,
    @SerializedName("lng")
    val lng: Double?,
    @SerializedName("registrado_en")
    val registradoEn: String?,
    @SerializedName("error")
    val error: String?
)
