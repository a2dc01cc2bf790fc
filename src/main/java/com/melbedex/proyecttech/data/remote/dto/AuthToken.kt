package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Token emitido por el login, con su vencimiento.
 */
data class AuthToken(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_at")
    val expiresAt: String?
)
