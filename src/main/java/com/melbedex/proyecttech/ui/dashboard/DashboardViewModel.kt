/*
 * Runs the dashboard's background work and safety alerts, exposing the results as state flows for
 * the UI. ensureServicesRunning starts the GPS, telemetry and report-poller services and then a
 * loop that polls for "Hombre Vivo" alerts every 3 seconds, publishing unanswered ones in
 * pendingAlert until submitAlertResponse clears them. triggerPanic and the man-down path both take
 * the last known location, fall back to 0.0/0.0, and report progress through a single panicState
 * string. A man-down alert is only sent after a 15-second countdown that cancelManDownPreAlarm can
 * stop. logout stops the services, notifies the caller at once, and invalidates the session in the
 * background.
 */
package com.melbedex.proyecttech.ui.dashboard

import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melbedex.proyecttech.data.local.TokenStore
import com.melbedex.proyecttech.data.remote.dto.HombreVivoAlertItem
import com.melbedex.proyecttech.data.repository.AuthRepository
import com.melbedex.proyecttech.data.repository.TrackerRepository
import com.melbedex.proyecttech.service.GpsTrackerService
import com.melbedex.proyecttech.service.ReportPollerService
import com.melbedex.proyecttech.service.TelemetryService
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardViewModel(
    private val authRepository: AuthRepository,
    private val trackerRepository: TrackerRepository,
    private val tokenStore: TokenStore
) : ViewModel() {

    private val _isGpsActive = MutableStateFlow(false)
    val isGpsActive: StateFlow<Boolean> = _isGpsActive

    /**
     * Holds a status code string: ENVIANDO_PANICO or ENVIANDO_MANDOWN while sending, then
     * PANICO_ENVIADO, MANDOWN_ENVIADO or ERROR_PANICO; null means idle, and only clearPanicState
     * resets it.
     */
    private val _panicState = MutableStateFlow<String?>(null)
    val panicState: StateFlow<String?> = _panicState

    /**
     * Written only by the alert poller and by submitAlertResponse; non-null means an alert is
     * waiting for the user's PIN.
     */
    val pendingAlert = MutableStateFlow<HombreVivoAlertItem?>(null)
    
    // Conteo de reportes pendientes de sincronizar
    val pendingReportsCount = MutableStateFlow(0)
    
    // Segundos restantes de la pre-alarma de 15 segundos; null si no está activa
    val manDownPreAlarmSeconds = MutableStateFlow<Int?>(null)
    /**
     * Tracks the running countdown so a second start is ignored and cancelManDownPreAlarm can stop
     * it before the alert is dispatched.
     */
    private var preAlarmJob: Job? = null

    /**
     * Keeps a single poll loop alive per ViewModel; the loop ends when viewModelScope is
     * cancelled.
     */
    private var alertPollJob: Job? = null

    fun ensureServicesRunning(context: Context) {
        try {
            val gpsIntent = Intent(context, GpsTrackerService::class.java)
            context.startForegroundService(gpsIntent)
            val telemetryIntent = Intent(context, TelemetryService::class.java)
            context.startService(telemetryIntent)
            val reportPollerIntent = Intent(context, ReportPollerService::class.java)
            context.startService(reportPollerIntent)
            // Reached only if all three service starts succeed; any exception skips this flag, but
            // the alert poller below still starts.
            _isGpsActive.value = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Arrancar polling de alertas "Hombre Vivo" en background
        startAlertPoller()
    }

    fun startAlertPoller() {
        // Repeated calls, for example from each ensureServicesRunning call, do not stack extra
        // loops while one is active.
        if (alertPollJob?.isActive == true) return
        alertPollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val alert = trackerRepository.pollHombreVivoAlert()
                    // A missing alert and an alert already answered locally both clear
                    // pendingAlert, so the dialog disappears once the server stops returning it.
                    if (alert != null) {
                        // Solo mostrar si NO fue respondida previamente (localmente)
                        if (!tokenStore.isAlertAnswered(alert.id)) {
                            withContext(Dispatchers.Main) {
                                pendingAlert.value = alert
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                pendingAlert.value = null
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                                pendingAlert.value = null
                            }
                        }
                    } catch (e: Exception) { /* silencio */ }
                    // Sits outside the try, so a failed poll still waits 3 seconds before retrying
                    // instead of spinning.
                    delay(3000) // consultar cada 3 segundos
                }
            }
    }

    /**
     * Marking the alert answered first keeps the poller from showing it again while the two
     * network calls are still running. The same PIN is then sent as the alert response and as the
     * SafetyCheckin PIN.
     */
    fun submitAlertResponse(alertId: Int, pin: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Marcar localmente como respondida para no volver a mostrar
            tokenStore.markAlertAnswered(alertId)
            // Responder la alerta
            trackerRepository.respondHombreVivoAlert(alertId, pin)
            // Enviar el PIN de SafetyCheckin
            trackerRepository.sendSafetyCheckinPin(alertId, pin)
            withContext(Dispatchers.Main) {
                pendingAlert.value = null
            }
        }
    }

    /**
     * Runs on viewModelScope's default main dispatcher and publishes only the number of pending
     * reports, not the reports themselves.
     */
    fun refreshPendingReportsCount() {
        viewModelScope.launch {
            val pending = trackerRepository.getPendingReports()
            pendingReportsCount.value = pending.size
        }
    }

    /**
     * Gives a 500 ms vibration as feedback before anything is sent. A failed vibration does not
     * stop the panic request.
     */
    fun triggerPanic(context: Context) {
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // Ignorar si no se puede vibrar
        }
        viewModelScope.launch {
            _panicState.value = "ENVIANDO_PANICO"
            try {
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
                // The location callback runs outside the coroutine, so each branch starts a new
                // coroutine to call the suspending sendPanicRequest.
                fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    val lat = location?.latitude ?: 0.0
                    val lng = location?.longitude ?: 0.0
                    viewModelScope.launch {
                        sendPanicRequest(lat, lng)
                    }
                }.addOnFailureListener {
                    viewModelScope.launch {
                        sendPanicRequest(0.0, 0.0)
                    }
                }
            } catch (e: Exception) {
                // Covers exceptions thrown while setting up the location request, so a panic is
                // still sent without coordinates.
                sendPanicRequest(0.0, 0.0)
            }
        }
    }

    /**
     * Emits 15, 14, … 0 at one-second steps, so the alarm fires about 15 seconds after the start.
     * The flow is then set back to null before the alert is dispatched.
     */
    fun startManDownPreAlarm(context: Context) {
        if (preAlarmJob?.isActive == true) return
        preAlarmJob = viewModelScope.launch(Dispatchers.Main) {
            var secondsLeft = 15
            manDownPreAlarmSeconds.value = secondsLeft
            while (secondsLeft > 0) {
                delay(1000)
                secondsLeft--
                manDownPreAlarmSeconds.value = secondsLeft
            }
            // La cuenta regresiva llegó a cero y no se canceló. Disparamos.
            manDownPreAlarmSeconds.value = null
            executeManDownAlertDispatch(context)
        }
    }

    /**
     * Cancelling during the delay ends the loop before executeManDownAlertDispatch is reached, so
     * no alert is sent.
     */
    fun cancelManDownPreAlarm() {
        preAlarmJob?.cancel()
        preAlarmJob = null
        manDownPreAlarmSeconds.value = null
    }

    /**
     * Uses the same location fallback as triggerPanic, but reports success from the Boolean
     * returned by sendManDownAlert.
     */
    private fun executeManDownAlertDispatch(context: Context) {
        viewModelScope.launch {
            _panicState.value = "ENVIANDO_MANDOWN"
            try {
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
                fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    val lat = location?.latitude ?: 0.0
                    val lng = location?.longitude ?: 0.0
                    viewModelScope.launch {
                        val ok = trackerRepository.sendManDownAlert(lat, lng)
                        _panicState.value = if (ok) "MANDOWN_ENVIADO" else "ERROR_PANICO"
                    }
                }.addOnFailureListener {
                    viewModelScope.launch {
                        val ok = trackerRepository.sendManDownAlert(0.0, 0.0)
                        _panicState.value = if (ok) "MANDOWN_ENVIADO" else "ERROR_PANICO"
                    }
                }
            } catch (e: Exception) {
                _panicState.value = "ERROR_PANICO"
            }
        }
    }

    /**
     * A null response and a response with ok false both end in ERROR_PANICO.
     */
    private suspend fun sendPanicRequest(lat: Double, lng: Double) {
        val response = trackerRepository.raisePanic(
            lat = lat,
            lng = lng,
            message = "¡ALERTA DE PÁNICO URGENTE DESDE APP MÓVIL!"
        )
        if (response != null && response.ok) {
            _panicState.value = "PANICO_ENVIADO"
        } else {
            _panicState.value = "ERROR_PANICO"
        }
    }

    fun clearPanicState() {
        _panicState.value = null
    }

    /**
     * Each stop is attempted in order inside one try, so an exception skips the stops that follow
     * it.
     */
    fun logout(context: Context, onLogoutDone: () -> Unit) {
        // Detenemos los servicios en segundo plano
        try {
            val gpsIntent = Intent(context, GpsTrackerService::class.java).apply {
                // The stop intent carries GpsTrackerService.ACTION_STOP_SERVICE as its action.
                action = GpsTrackerService.ACTION_STOP_SERVICE
            }
            context.stopService(gpsIntent)
            context.stopService(Intent(context, TelemetryService::class.java))
            context.stopService(Intent(context, ReportPollerService::class.java))
        } catch (e: Exception) {
            // Ignorar si los servicios no pudieron ser detenidos
        }

        // Notificamos al llamador sin esperar al backend
        onLogoutDone()
        
        // Al final invalidamos la sesión contra el backend en segundo plano; el token local se
        // borra en AuthRepository.logout, después de enviarlo, aunque el backend falle
        viewModelScope.launch(Dispatchers.IO) {
            try {
                authRepository.logout()
            } catch (e: Exception) {
                // Ignorar fallos en el logout del servidor
            }
        }
    }

    fun getUserEmail(): String {
        // Shows this placeholder whenever TokenStore has no stored email.
        return tokenStore.userEmail ?: "Usuario de Campo"
    }

    fun getUserId(): Int {
        return tokenStore.userId
    }
}
