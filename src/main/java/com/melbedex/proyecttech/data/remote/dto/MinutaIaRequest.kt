package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Cuerpo JSON de la petición de minuta por IA.
 */
data class MinutaIaRequest(
    @SerializedName("dictado")
    val dictado: String,
    @SerializedName("puesto_nombre")
    val puestoNombre: String = "Puesto Principal de Servicio",
    @SerializedName("latitud")
    val latitud: Double? = null,
    @SerializedName("longitud")
    val longitud: Double? = null,
    @SerializedName("evidencias_fotos")
    val evidenciasFotos: List<String>? = null
)
