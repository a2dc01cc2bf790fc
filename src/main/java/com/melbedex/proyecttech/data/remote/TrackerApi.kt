/*
 * Retrofit declarations of the guard's endpoints. Map bodies are serialized by the converter as
 * JSON objects whose field names are the map keys. Every call returns the raw Response, so
 * TrackerRepository can turn HTTP errors into null.
 */
package com.melbedex.proyecttech.data.remote

import com.melbedex.proyecttech.data.remote.dto.ChatMessagesResponse
import com.melbedex.proyecttech.data.remote.dto.GenericOkResponse
import com.melbedex.proyecttech.data.remote.dto.GpsRegisterResponse
import com.melbedex.proyecttech.data.remote.dto.HombreVivoPollResponse
import com.melbedex.proyecttech.data.remote.dto.PanicRaiseRequest
import com.melbedex.proyecttech.data.remote.dto.PanicRaiseResponse
import com.melbedex.proyecttech.data.remote.dto.PendingReportsResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Llamadas del vigilante; todas llevan el token (AuthInterceptor).
 */
interface TrackerApi {
    @POST("gps/register")
    suspend fun registerGps(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<GpsRegisterResponse>

    @POST("panic/raise")
    suspend fun raisePanic(@Body request: PanicRaiseRequest): Response<PanicRaiseResponse>

    @POST("mandown/alert")
    suspend fun sendManDownAlert(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<GenericOkResponse>

    @POST("telemetry/device")
    suspend fun sendTelemetry(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<GenericOkResponse>

    @GET("hombre_vivo/poll")
    suspend fun pollHombreVivoAlert(): Response<HombreVivoPollResponse>

    /**
     * This endpoint and safety_checkin/pin receive the same alert_id and pin body from
     * TrackerRepository.
     */
    @POST("hombre_vivo/respond")
    suspend fun respondHombreVivoAlert(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<GenericOkResponse>

    @POST("safety_checkin/pin")
    suspend fun sendSafetyCheckinPin(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<GenericOkResponse>

    @GET("reports/pending")
    suspend fun getPendingReports(): Response<PendingReportsResponse>

    @GET("chat/messages")
    suspend fun getChatMessages(): Response<ChatMessagesResponse>

    @POST("chat/send")
    suspend fun sendChatMessage(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<GenericOkResponse>
}
