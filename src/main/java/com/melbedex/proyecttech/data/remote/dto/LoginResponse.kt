package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Respuesta del inicio de sesión:
 * { "ok": true, "error": ..., "user": {...}, "auth": {...} }
 */
data class LoginResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("error")
    val error: String?,
    @SerializedName("user")
    val user: UserDto?,
    @SerializedName("auth")
    val auth: AuthToken?
)
