package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Cuerpo JSON de la petición de autenticación:
 *   { username, password, issue_token, client, device_label }
 */
data class LoginRequest(
    @SerializedName("username")
    val usernameOrEmail: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("client")
    val client: String = "mobile",
    @SerializedName("issue_token")
    val issueToken: Boolean = true,
    @SerializedName("device_label")
    val deviceLabel: String = "Android Tracker"
)
