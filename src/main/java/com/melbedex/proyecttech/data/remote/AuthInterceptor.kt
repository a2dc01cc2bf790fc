/*
 * Reads the token from TokenStore on every request, so a login or logout affects the next call
 * without rebuilding the client.
 */
package com.melbedex.proyecttech.data.remote

import com.melbedex.proyecttech.data.local.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Añade "Authorization: Bearer <token>" cuando hay un token guardado.
 */
class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStore.getToken()
        // A null or empty token sends the request unchanged.
        val request = if (token.isNullOrEmpty()) {
            chain.request()
        } else {
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        }
        return chain.proceed(request)
    }
}
