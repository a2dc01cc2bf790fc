/*
 * Gson body for raising a panic alert that carries coordinates and a message.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * When the caller passes only coordinates, mensaje falls back to the fixed Spanish alert text.
 */
data class PanicRaiseRequest(
    @SerializedName("lat") val lat: Double,
    @SerializedName("lng") val lng: Double,
    @SerializedName("mensaje") val mensaje: String = "¡ALERTA DE PÁNICO URGENTE DESDE APP!"
)
