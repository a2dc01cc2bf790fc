/*
 * Once started, sends a device status snapshot every minute through TrackerRepository on an IO
 * coroutine. Each round queries the battery, connectivity, location and power services afresh, so
 * every value reflects that moment. Repeated start commands keep a single sending job, and
 * onDestroy cancels its scope.
 */
package com.melbedex.proyecttech.service

import android.app.Service
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.IBinder
import android.os.PowerManager
import com.melbedex.proyecttech.data.local.TokenStore
import com.melbedex.proyecttech.data.repository.TrackerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Envía cada minuto el estado del equipo: batería, carga, red, GPS, internet y pantalla.
 */
class TelemetryService : Service() {

    companion object {
        private const val SEND_INTERVAL_MS = 60_000L
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var sendJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (sendJob?.isActive != true) {
            // Built once per sending job, and reused by every round of the loop.
            val trackerRepository = TrackerRepository(TokenStore(this))
            sendJob = serviceScope.launch {
                while (isActive) {
                    val battery = getSystemService(BatteryManager::class.java)!!
                    val connectivity = getSystemService(ConnectivityManager::class.java)!!
                    // With no active network, activeNetwork and capabilities are null, so
                    // networkType becomes "NONE" and hasInternet false.
                    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                    // Wi-Fi is checked before cellular, so a network with both transports reports
                    // "WIFI".
                    val networkType = when {
                        capabilities == null -> "NONE"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                        else -> "OTHER"
                    }
                    // The Boolean result is ignored, so a failed send is not retried before the
                    // next round a minute later.
                    trackerRepository.sendTelemetry(
                        batteryLevel = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                        isCharging = battery.isCharging,
                        networkType = networkType,
                        hasGps = getSystemService(LocationManager::class.java)!!
                            .isProviderEnabled(LocationManager.GPS_PROVIDER),
                        hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
                        isScreenOn = getSystemService(PowerManager::class.java)!!.isInteractive
                    )
                    delay(SEND_INTERVAL_MS)
                }
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }
}
