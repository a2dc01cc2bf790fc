/*
 * Wraps each TrackerApi endpoint in a suspend function that builds the request body, goes through
 * the shared call helper and reduces the answer to a DTO, a Boolean or a list. call turns every
 * HTTP error and thrown exception into null. The public functions then map null, or an ok flag of
 * false, onto their failure value, so callers only branch on what is returned.
 */
package com.melbedex.proyecttech.data.repository

import android.util.Log
import com.melbedex.proyecttech.data.local.TokenStore
import com.melbedex.proyecttech.data.remote.TrackerApi
import com.melbedex.proyecttech.data.remote.dto.ChatMessageItem
import com.melbedex.proyecttech.data.remote.dto.GpsRegisterResponse
import com.melbedex.proyecttech.data.remote.dto.HombreVivoAlertItem
import com.melbedex.proyecttech.data.remote.dto.PanicRaiseRequest
import com.melbedex.proyecttech.data.remote.dto.PanicRaiseResponse
import com.melbedex.proyecttech.data.remote.dto.PendingReportItem
import retrofit2.Response

/**
 * Envíos del vigilante al backend. Cada llamada lee la URL base de tokenStore; un fallo devuelve
 * null, false o una lista vacía y nunca lanza hacia el servicio o el ViewModel.
 */
class TrackerRepository(private val tokenStore: TokenStore) {

    // El mismo cliente que AuthRepository: token, URL base leída en cada llamada, tiempos de espera
    private fun api(): TrackerApi = AuthRepository(tokenStore).buildRetrofit().create(TrackerApi::class.java)

    // El cuerpo de una respuesta 2xx, o null ante un error HTTP o de red
    private suspend fun <T> call(request: suspend TrackerApi.() -> Response<T>): T? = try {
        // A new Retrofit is built for each request, so a base URL or token changed in TokenStore
        // applies to the very next call.
        val response = api().request()
        // A 2xx response without a body also yields null, which callers treat like any other
        // failure.
        if (response.isSuccessful) response.body() else null
    } catch (e: Exception) {
        // Any exception, such as a refused connection or an unparsable body, is logged here and
        // becomes null instead of propagating.
        Log.w("TrackerRepository", "Fallo de red: ${e.message}")
        null
    }

    suspend fun registerGps(lat: Double, lng: Double): GpsRegisterResponse? =
        call { registerGps(mapOf("lat" to lat, "lng" to lng)) }

    suspend fun raisePanic(lat: Double, lng: Double, message: String): PanicRaiseResponse? =
        call { raisePanic(PanicRaiseRequest(lat, lng, message)) }

    suspend fun sendTelemetry(
        batteryLevel: Int,
        isCharging: Boolean,
        networkType: String,
        hasGps: Boolean,
        hasInternet: Boolean,
        isScreenOn: Boolean
    ): Boolean = call {
        sendTelemetry(
            mapOf(
                "battery_level" to batteryLevel,
                "is_charging" to isCharging,
                "network_type" to networkType,
                "has_gps" to hasGps,
                "has_internet" to hasInternet,
                "is_screen_on" to isScreenOn
            )
        )
    }?.ok == true

    suspend fun sendManDownAlert(lat: Double, lng: Double): Boolean =
        call { sendManDownAlert(mapOf("lat" to lat, "lng" to lng)) }?.ok == true

    /**
     * The alert comes back only when the call succeeded and ok is true. A successful reply whose
     * alerta is null also gives null, so null means either no alert or a failure.
     */
    suspend fun pollHombreVivoAlert(): HombreVivoAlertItem? =
        call { pollHombreVivoAlert() }?.takeIf { it.ok }?.alerta

    suspend fun respondHombreVivoAlert(alertId: Int, pin: String): Boolean =
        call { respondHombreVivoAlert(mapOf("alert_id" to alertId, "pin" to pin)) }?.ok == true

    suspend fun sendSafetyCheckinPin(alertId: Int, pin: String): Boolean =
        call { sendSafetyCheckinPin(mapOf("alert_id" to alertId, "pin" to pin)) }?.ok == true

    /**
     * A failure, ok being false and a missing items field all end in an empty list.
     */
    suspend fun getPendingReports(): List<PendingReportItem> =
        call { getPendingReports() }?.takeIf { it.ok }?.items.orEmpty()

    suspend fun getChatMessages(): List<ChatMessageItem> =
        call { getChatMessages() }?.takeIf { it.ok }?.items.orEmpty()

    suspend fun sendChatMessage(text: String): Boolean =
        call { sendChatMessage(mapOf("body" to text)) }?.ok == true
}
