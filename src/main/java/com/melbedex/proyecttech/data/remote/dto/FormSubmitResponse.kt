/*
 * Reply to a form submission: an ok flag plus nullable responseId and error.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class FormSubmitResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("response_id")
    val responseId: Int?,
    @SerializedName("error")
    val error: String?
)
