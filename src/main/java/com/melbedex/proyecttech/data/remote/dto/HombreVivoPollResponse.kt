/*
 * Poll reply holding at most one HombreVivoAlertItem, with a nullable alerta beside ok and error.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HombreVivoPollResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("alerta")
    val alerta: HombreVivoAlertItem?,
    @SerializedName("error")
    val error: String?
)
