package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Respuesta del procesamiento de la minuta por IA.
 */
data class MinutaIaResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("minuta_id")
    val minutaId: Int? = null,
    @SerializedName("categoria")
    val categoria: String? = null,
    @SerializedName("severidad")
    val severidad: String? = null,
    @SerializedName("icono")
    val icono: String? = null,
    @SerializedName("score_riesgo")
    val scoreRiesgo: Int? = null,
    @SerializedName("vulnerabilidad_predicha")
    val vulnerabilidadPredicha: String? = null,
    @SerializedName("recomendacion_ia")
    val recomendacionIa: String? = null,
    @SerializedName("resumen_ia_formal")
    val resumenIaFormal: String? = null,
    @SerializedName("pdf_url")
    val pdfUrl: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("error")
    val error: String? = null
)
