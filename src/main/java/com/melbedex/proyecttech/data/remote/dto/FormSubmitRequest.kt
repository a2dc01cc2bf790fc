/*
 * Body for a form submission. action defaults to submit_response, so callers supply only formId
 * and data.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class FormSubmitRequest(
    @SerializedName("action")
    val action: String = "submit_response",
    @SerializedName("form_id")
    val formId: Int,
    @SerializedName("data")
    val data: Map<String, Any?>
)
