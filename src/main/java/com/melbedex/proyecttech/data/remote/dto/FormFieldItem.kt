/*
 * Holds one form field parsed by Gson from JSON. requerido stays a nullable integer rather than a
 * boolean, and opciones may be null.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class FormFieldItem(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("nombre")
    val nombre: String,
    @SerializedName("etiqueta")
    val etiqueta: String,
    @SerializedName("tipo")
    val tipo: String,
    @SerializedName("orden")
    val orden: Int?,
    @SerializedName("requerido")
    val requerido: Int?,
    @SerializedName("opciones")
    val opciones: List<FormOptionItem>?
)
