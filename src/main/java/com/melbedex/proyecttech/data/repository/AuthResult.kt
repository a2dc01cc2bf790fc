/*
 * Carries either a Success value or an Error's code and message.
 */
package com.melbedex.proyecttech.data.repository

sealed class AuthResult<out T> {
    data class Success<T>(val data: T) : AuthResult<T>()
    data class Error(val code: Int, val message: String) : AuthResult<Nothing>()
}
