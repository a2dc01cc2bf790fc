/*
 * Gson maps the logout reply's ok and token_revoked JSON fields.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * A reply without token_revoked leaves tokenRevoked null.
 */
data class LogoutResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("token_revoked")
    val tokenRevoked: Boolean?
)
