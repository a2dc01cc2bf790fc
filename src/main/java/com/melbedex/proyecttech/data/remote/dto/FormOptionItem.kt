/*
 * One choice under a field's opciones; value and label are both nullable.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class FormOptionItem(
    @SerializedName("value")
    val value: String?,
    @SerializedName("label")
    val label: String?
)
