/*
 * Alert carried in HombreVivoPollResponse.alerta. Only id is non-nullable; vigilanteId, tipo,
 * estado and creadoEn may be null.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HombreVivoAlertItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("vigilante_id")
    val vigilanteId: Int?,
    @SerializedName("tipo")
    val tipo: String?,
    @SerializedName("estado")
    val estado: String?,
    @SerializedName("creado_en")
    val creadoEn: String?
)
