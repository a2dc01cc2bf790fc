package com.melbedex.proyecttech.data.repository

import com.melbedex.proyecttech.data.local.TokenStore
import com.melbedex.proyecttech.data.remote.AuthApi
import com.melbedex.proyecttech.data.remote.AuthInterceptor
import com.melbedex.proyecttech.data.remote.dto.LoginRequest
import com.melbedex.proyecttech.data.remote.dto.UserDto
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthRepository(private val tokenStore: TokenStore) {

    internal fun buildRetrofit(): Retrofit {
        // Sin cuerpos ni cabeceras en el log: contienen contraseñas y tokens
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val client = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(loggingInterceptor)
            .retryOnConnectionFailure(true) // Reintenta automáticamente si falla la conexión
            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES)) // Mantiene y recicla conexiones activas eficientemente
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(tokenStore.getBaseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Every call builds a new client and reads the base URL from tokenStore, so a changed URL
     * applies on the next request.
     */
    fun getAuthApi(): AuthApi = buildRetrofit().create(AuthApi::class.java)

    suspend fun login(username: String, pass: String): AuthResult<UserDto> {
        return try {
            // Trim antes de enviar
            val cleanUser = username.trim()
            
            val api = getAuthApi()
            val response = api.login(LoginRequest(usernameOrEmail = cleanUser, password = pass))

            if (response.isSuccessful) {
                val body = response.body()
                // An HTTP 2xx with ok false or no auth is still an error, carrying that 2xx code.
                if (body != null && body.ok && body.auth != null) {
                    // Guardar token inmediatamente
                    val accessToken = body.auth.accessToken
                    val user = body.user
                    
                    // Construir un nombre de usuario legible de fallback: nombre -> username -> email -> "Usuario"
                    val fallbackName = user?.nombre ?: user?.username ?: user?.email ?: "Usuario"
                    
                    // The token must be stored before the validate fallback, which reads it back
                    // from tokenStore and re-saves it with the user data.
                    tokenStore.saveToken(
                        token = accessToken,
                        expiresAt = body.auth.expiresAt,
                        userId = user?.id,
                        userEmail = user?.email,
                        userName = fallbackName
                    )

                    // Caso nominal: el backend devolvió user
                    if (user != null) {
                        AuthResult.Success(user)
                    } else {
                        // Caso defensivo: el backend NO devolvió user, llamar a session/validate
                        // If the call throws, the token saved above is dropped before the error.
                        val validationResult = runCatching { validateSessionInternal(api) }.onFailure { tokenStore.clearToken() }.getOrThrow()
                        // The session could not be confirmed, so the token saved above is dropped.
                        if (validationResult !is AuthResult.Success) tokenStore.clearToken()
                        validationResult
                    }
                } else {
                    AuthResult.Error(response.code(), body?.error ?: "Credenciales inválidas o datos de sesión deficientes")
                }
            } else {
                // Parsear el JSON de error del backend si existe
                val errorBody = response.errorBody()?.string()
                mapHttpError(response.code(), errorBody)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception, including body parsing, is reported as 500, the same code as a
            // real server 500.
            AuthResult.Error(500, "Error de red o conexión: ${e.localizedMessage}")
        }
    }

    suspend fun validateSession(): AuthResult<UserDto> {
        val existingToken = tokenStore.getToken()
        // Returns without a network call when nothing is stored.
        if (existingToken.isNullOrEmpty()) {
            return AuthResult.Error(401, "No hay token de sesión guardado")
        }
        return try {
            val api = getAuthApi()
            validateSessionInternal(api)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AuthResult.Error(500, "Error de conexión: ${e.localizedMessage}")
        }
    }

    private suspend fun validateSessionInternal(api: AuthApi): AuthResult<UserDto> {
        val response = api.validateSession()
        return if (response.isSuccessful) {
            val body = response.body()
            if (body != null && body.ok && body.user != null) {
                val userObj = body.user
                val fallbackName = userObj.nombre ?: userObj.username ?: userObj.email ?: "Usuario"
                // Sincronizar localmente los datos del usuario
                val token = tokenStore.getToken()
                tokenStore.saveToken(
                    token = token ?: "",
                    expiresAt = null, 
                    userId = userObj.id,
                    userEmail = userObj.email,
                    userName = fallbackName
                )
                AuthResult.Success(userObj)
            } else {
                // A 2xx without ok and a user counts as an invalid session and clears the token.
                tokenStore.clearToken()
                AuthResult.Error(response.code(), body?.error ?: "Sesión no válida o expirada")
            }
        } else {
            // Only 401 ends the session; other HTTP errors keep the token, so a server failure
            // does not log the user out.
            if (response.code() == 401) {
                tokenStore.clearToken()
            }
            val errorBody = response.errorBody()?.string()
            mapHttpError(response.code(), errorBody)
        }
    }

    suspend fun logout(): Boolean {
        return try {
            val api = getAuthApi()
            api.logout()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Aunque falle la conexión al backend, se borra el token local
            true
        } finally {
            // The local token is cleared whether or not the backend call succeeds, and the result
            // is always true unless the caller is cancelled.
            tokenStore.clearToken()
        }
    }

    // Usa el campo "error" del JSON de error si existe; si no es JSON, el cuerpo crudo
    private fun mapHttpError(code: Int, errorBodyString: String?): AuthResult.Error {
        var serverErrorMsg: String? = null
        if (!errorBodyString.isNullOrEmpty()) {
            // A non-JSON body or non-object JSON falls back to the raw body; an object without
            // "error" falls back to the per-code text.
            serverErrorMsg = try {
                val jsonObject = JsonParser.parseString(errorBodyString).asJsonObject
                if (jsonObject.has("error")) {
                    jsonObject.get("error").asString
                } else {
                    null
                }
            } catch (e: Exception) {
                errorBodyString
            }
        }
        val msg = serverErrorMsg ?: when (code) {
            400 -> "Datos incompletos en la solicitud (HTTP 400)"
            401 -> "Usuario o contraseña incorrectos (HTTP 401)"
            403 -> "Cuenta desactivada o sin permisos (HTTP 403)"
            404 -> "URL del backend no encontrada (HTTP 404)"
            500 -> "Error interno del servidor (HTTP 500)"
            else -> "Error HTTP $code: ${errorBodyString ?: "Error desconocido"}"
        }
        return AuthResult.Error(code, msg)
    }
}
