/*
 * Runs as a foreground service that receives fused location fixes and sorts each one as moving or
 * stationary. It switches the request interval between a patrol rate and a slower stationary rate.
 * Each fix is sent to TrackerRepository with battery telemetry on an IO coroutine scope, and a
 * panic is raised once after 45 minutes without significant movement. Alongside this,
 * accelerometer readings feed a fall detector that pairs a free-fall moment with a later impact
 * and sends a man-down alert plus a panic. onCreate builds the client, sensor listener and
 * callback that onStartCommand and onDestroy depend on.
 */
package com.melbedex.proyecttech.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.melbedex.proyecttech.MainActivity
import com.melbedex.proyecttech.data.local.TokenStore
import com.melbedex.proyecttech.data.repository.TrackerRepository
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GpsTrackerService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "GpsTrackerService"
        private const val NOTIFICATION_ID = 1001
        const val ACTION_STOP_SERVICE = "STOP_GPS_SERVICE"

        // Intervalos inteligentes:
        // 1. Movimiento activo (Modo Patrulla): 15 segundos
        private const val PATROL_INTERVAL_MS = 15000L
        // 2. Parado en el puesto (Modo Ahorro de Batería): 3 minutos (180000 ms)
        private const val STATIONARY_INTERVAL_MS = 180000L
        
        // Mínimo intervalo más rápido
        private const val FASTEST_INTERVAL_MS = 5000L
        
        // 45 minutos (2700000 ms) de inmovilidad absoluta para disparar alerta de inmobilidad
        private const val INMOBILITY_THRESHOLD_MS = 45 * 60 * 1000L
    }

    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var trackerRepository: TrackerRepository

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null

    // Variables para lógica de movimiento e inmovilidad
    private var lastLocation: Location? = null
    /**
     * Set when the service is constructed, so the 45-minute count starts at service creation, not
     * at the first fix.
     */
    private var lastSignificantMovementTime: Long = System.currentTimeMillis()
    private var hasAlertedInmobility: Boolean = false
    /**
     * onStartCommand passes this value, so a repeated start command keeps the interval last chosen
     * instead of resetting to patrol.
     */
    private var currentIntervalMs: Long = PATROL_INTERVAL_MS
    /**
     * Counts consecutive non-moving fixes and is reset to 0 by any moving fix.
     */
    private var stationaryCount = 0
    private var isStationaryMode = false

    override fun onCreate() {
        super.onCreate()
        trackerRepository = TrackerRepository(TokenStore(this))
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        
        // Iniciar Acelerómetro para detección de caídas
        sensorManager = getSystemService(SENSOR_SERVICE) as? SensorManager
        // Null when the device has no accelerometer; fall detection then never runs because no
        // listener is registered.
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        accelerometer?.let { sensor ->
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }

        // Created once and reused so removeLocationUpdates in startLocationUpdates and onDestroy
        // cancel the same registration.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    onLocationUpdated(location)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's stop action; START_NOT_STICKY keeps the system from
        // recreating the service after this stop.
        if (intent?.action == ACTION_STOP_SERVICE) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        val notification = createForegroundNotification("Transmitiendo ubicación GPS en tiempo real (Ahorro Inteligente Activo)...")
        // Called on every start because BootReceiver launches the service with
        // startForegroundService, which requires the service to enter the foreground promptly.
        startForeground(NOTIFICATION_ID, notification)

        startLocationUpdates(currentIntervalMs)

        return START_STICKY // El sistema relanza el servicio si lo elimina
    }

    private fun startLocationUpdates(intervalMs: Long) {
        currentIntervalMs = intervalMs
        // Removing the old request first keeps a single active registration, so changing the
        // interval replaces the request rather than adding a second one.
        fusedLocationClient.removeLocationUpdates(locationCallback)

        // The interval is the desired rate, while the 5 s minimum lets fixes arrive that often
        // when the provider has them, even in stationary mode.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(FASTEST_INTERVAL_MS)
            .build()

        // Without location permission the request throws; the error is only logged and the service
        // stays in the foreground with no fixes.
        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            Log.d(TAG, "🔋 GPS Intervalo Actualizado: ${intervalMs / 1000}s")
        } catch (e: Exception) {
            Log.e(TAG, "Error al solicitar actualizaciones de ubicación: ${e.localizedMessage}")
        }
    }

    private fun onLocationUpdated(location: Location) {
        // The previous fix is kept before it is overwritten so distance is measured fix to fix;
        // the first fix yields distance 0.
        val previousLocation = lastLocation
        lastLocation = location

        val lat = location.latitude
        val lng = location.longitude
        val currentTimeMs = System.currentTimeMillis()

        // Cálculo de velocidad / distancia movida
        var distanceMeters = 0f
        if (previousLocation != null) {
            distanceMeters = previousLocation.distanceTo(location)
        }

        // Sin dato de velocidad se asume 0 m/s
        val speedMetersPerSec = if (location.hasSpeed()) location.speed else 0f

        // Either test is enough. For example, 12 m between fixes counts as moving, while 5 m at
        // 0.5 m/s counts as stationary.
        val isMoving = distanceMeters > 10f || speedMetersPerSec > 0.8f

        if (isMoving) {
            stationaryCount = 0
            // Se movió de forma significativa
            lastSignificantMovementTime = currentTimeMs
            hasAlertedInmobility = false

            // Si estaba en Modo Estático, reanudamos el Modo Patrulla (15s)
            if (isStationaryMode) {
                isStationaryMode = false
                Log.i(TAG, "🏃 Movimiento detectado ($distanceMeters m, $speedMetersPerSec m/s). Activando Modo Patrulla (15s)")
                startLocationUpdates(PATROL_INTERVAL_MS)
            }
        } else {
            stationaryCount++
            // Si se ha mantenido estático por al menos 2 ciclos seguidos, activamos el Modo Estático (3 min)
            if (stationaryCount >= 2 && !isStationaryMode) {
                isStationaryMode = true
                Log.i(TAG, "🔋 Guardia en Puesto Estático. Activando Modo Ahorro Adaptativo de Batería (3 min)")
                startLocationUpdates(STATIONARY_INTERVAL_MS)
            }
        }

        // Chequeo de Inmovilidad de 45 minutos
        val timeSinceLastMovement = currentTimeMs - lastSignificantMovementTime
        if (timeSinceLastMovement >= INMOBILITY_THRESHOLD_MS && !hasAlertedInmobility) {
            // Setting the flag before launching stops later still fixes from raising it again;
            // only a moving fix clears it.
            hasAlertedInmobility = true
            // Integer division truncates, so 2,760,000 ms gives 46.
            val minutes = (timeSinceLastMovement / 60000).toInt()
            Log.w(TAG, "🚨 ALERTA: Inmovilidad de guardia en puesto detectada ($minutes minutos)")

            // lat and lng are vals captured from this fix, so the coroutine reports this position
            // even if lastLocation changes meanwhile.
            serviceScope.launch {
                trackerRepository.raisePanic(
                    lat = lat,
                    lng = lng,
                    message = "🚨 ALERTA DE INMOBILIDAD: Guardia inactivo en puesto durante $minutes minutos"
                )
            }
        }

        Log.d(TAG, "GPS Update: $lat, $lng (Modo Estático: $isStationaryMode, Distancia: ${distanceMeters}m)")

        // Registrar la ubicación remotamente de forma asíncrona
        serviceScope.launch {
            // Runs once per fix. A null or not-ok response is only logged and is not retried.
            val response = trackerRepository.registerGps(lat, lng)
            if (response != null && response.ok) {
                Log.d(TAG, "Ubicación enviada con éxito a backend ID: ${response.id}")
            } else {
                Log.w(TAG, "Fallo al enviar ubicación al backend")
            }

            try {
                // Reportar nivel de batería al servidor
                // Primero BatteryManager.BATTERY_PROPERTY_CAPACITY, luego el broadcast de batería
                val batteryManager = getSystemService(BATTERY_SERVICE) as? BatteryManager
                // Values outside 0..100 from the property are skipped by the when below, which
                // falls back to the broadcast.
                val propCapacity = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                // Passing a null receiver returns the last sticky battery broadcast without
                // registering anything.
                val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                // Example: level 45 and scale 50 give 90; a missing extra gives -1.
                val receiverPct = if (level >= 0 && scale > 0) ((level * 100f) / scale).toInt() else -1
                // The property is preferred, then the broadcast percentage; when neither is valid,
                // 100 is reported.
                val batteryPct = when {
                    propCapacity in 0..100 -> propCapacity
                    receiverPct in 0..100 -> receiverPct
                    else -> 100
                }

                // A full battery also counts as charging; a missing status gives false.
                val isCharging = batteryIntent?.getIntExtra(
                    BatteryManager.EXTRA_STATUS, -1
                )?.let { it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL } ?: false

                // hasGps, hasInternet and isScreenOn are passed as constant true, and networkType
                // only reflects the current mode.
                trackerRepository.sendTelemetry(
                    batteryLevel = batteryPct,
                    isCharging = isCharging,
                    networkType = if (isStationaryMode) "CELLULAR_ECO" else "CELLULAR",
                    hasGps = true,
                    hasInternet = true,
                    isScreenOn = true
                )
            } catch (e: Exception) {
                Log.w(TAG, "Error transmitiendo telemetría de batería: ${e.message}")
            }
        }
    }

    // --- Lógica de SensorEventListener (Detección de Caídas de Hombre Abajo) ---
    override fun onSensorChanged(event: SensorEvent?) {
        // values[0..2] are the x, y and z accelerations in m/s².
        if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            // Calcular G-Force total
            val gForce = Math.sqrt((x * x + y * y + z * z).toDouble()) / SensorManager.GRAVITY_EARTH

            // gForce is the acceleration magnitude divided by standard gravity. At rest it is
            // about 1, and a 39.2 m/s² magnitude is about 4.
            val now = System.currentTimeMillis()

            // 1. Detección de caída libre (< 0.65 G)
            if (gForce < 0.65) {
                // Overwritten on every low reading, so the 2.5 s window counts from the last
                // free-fall sample.
                freeFallDetectedTime = now
            }

            // 2. Detección de alto impacto brusco (> 3.2 G)
            val isImpact = gForce > 3.2

            // Detectar el impacto en ventana cronológica de 2.5s tras caída libre
            val isRealFall = (isImpact && (now - freeFallDetectedTime < 2500)) || gForce > 3.8

            // A real fall is either an impact above 3.2 G within 2.5 s of free fall, or any
            // reading above 3.8 G. A 3.5 G reading 1 s after free fall triggers, while 3.5 G alone
            // does not. Alerts closer than 10 s apart are suppressed.
            if (isRealFall && (now - lastImpactTime > 10000)) {
                lastImpactTime = now
                Log.w(TAG, "🚨 Impacto o Caída Confirmada: G-Force = $gForce")

                serviceScope.launch {
                    val loc = lastLocation
                    // Before any fix has arrived, the alert is sent with coordinates 0.0, 0.0.
                    val lat = loc?.latitude ?: 0.0
                    val lng = loc?.longitude ?: 0.0
                    
                    val message = "💥 ALERTA DE IMPACTO / CAÍDA DETECTADA (HOMBRE CAÍDO)"
                    // Both calls run in order in one coroutine, so the man-down alert is sent
                    // before the panic.
                    trackerRepository.sendManDownAlert(lat, lng)
                    trackerRepository.raisePanic(lat, lng, message)
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Both fields start at 0, so until real events occur the free-fall window is expired and the
     * 10 s debounce is open.
     */
    private var freeFallDetectedTime: Long = 0
    private var lastImpactTime: Long = 0

    private fun createForegroundNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, GpsTrackerService::class.java).apply {
            action = ACTION_STOP_SERVICE
        }
        // Delivers ACTION_STOP_SERVICE back to onStartCommand, which stops the service.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE
        )

        // Posted on the channel with this id; setOngoing keeps the user from swiping it away while
        // tracking runs.
        return NotificationCompat.Builder(this, "gps_tracker_channel")
            .setContentTitle("Centinela Tracker Activo")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Detener", stopPendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * The service only supports being started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the scope also cancels any GPS, telemetry or alert coroutines still running. The
     * lateinit fields used here are set in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        sensorManager?.unregisterListener(this)
        fusedLocationClient.removeLocationUpdates(locationCallback)
        serviceScope.cancel()
    }
}
