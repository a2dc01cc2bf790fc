/*
 * Describes one form with its title, optional description and slug, and its list of fields.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class FormDetail(
    @SerializedName("id") val id: Int,
    @SerializedName("titulo") val titulo: String,
    @SerializedName("descripcion") val descripcion: String?,
    @SerializedName("slug") val slug: String?,
    @SerializedName("campos") val campos: List<FormFieldItem>?
)
