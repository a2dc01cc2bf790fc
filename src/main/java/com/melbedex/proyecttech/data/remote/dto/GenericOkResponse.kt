/*
 * Plain success reply. When Kotlin code builds one directly, message and error default to null.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class GenericOkResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("error")
    val error: String? = null
)
