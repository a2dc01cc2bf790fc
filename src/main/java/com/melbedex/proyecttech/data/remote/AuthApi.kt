/*
 * Retrofit declarations of the session endpoints, with paths relative to the base URL of the
 * Retrofit that creates them. Each call returns the raw Response, so the caller reads HTTP codes
 * and error bodies itself.
 */
package com.melbedex.proyecttech.data.remote

import com.melbedex.proyecttech.data.remote.dto.LoginRequest
import com.melbedex.proyecttech.data.remote.dto.LoginResponse
import com.melbedex.proyecttech.data.remote.dto.LogoutResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    // Misma forma que el login: ok, user y error
    @GET("auth/session")
    suspend fun validateSession(): Response<LoginResponse>

    @POST("auth/logout")
    suspend fun logout(): Response<LogoutResponse>
}
