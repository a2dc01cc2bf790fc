/*
 * Accepts two payload shapes, so fields may arrive nested in form.campos or at top-level fields.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Either schema's property may be null.
 */
data class FormDetailResponse(
    @SerializedName("ok") val ok: Boolean,
    // Esquema 1: { form: { ..., campos: [...] } }
    @SerializedName("form") val form: FormDetail?,
    // Esquema 2: { fields: [...] }
    @SerializedName("fields") val fields: List<FormFieldItem>?,
    @SerializedName("error") val error: String?
)
