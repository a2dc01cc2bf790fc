/*
 * Describes one form assignment, linking a form and its type to an optional user.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The three ids are non-nullable; estado and the texts may be null.
 */
data class FormAssignedItem(
    @SerializedName("id") val id: Int,
    @SerializedName("formulario_id") val formularioId: Int,
    @SerializedName("formulario_tipo_id") val formularioTipoId: Int,
    @SerializedName("user_id") val userId: Int?,
    @SerializedName("estado") val estado: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("titulo") val titulo: String?,
    @SerializedName("descripcion") val descripcion: String?
)
