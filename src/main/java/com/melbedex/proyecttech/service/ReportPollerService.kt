/*
 * Foreground service that loops on an IO coroutine: it fetches the pending reports, posts or
 * refreshes one notification for each, waits a minute and repeats. onCreate builds the repository
 * and the notification channel once. onStartCommand may run many times but keeps a single polling
 * job, and onDestroy cancels the scope that owns it.
 */
package com.melbedex.proyecttech.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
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
 * Consulta los reportes pendientes del vigilante cada minuto y publica una notificación por
 * reporte. BootReceiver lo inicia con startForegroundService, así que pasa a primer plano enseguida.
 */
class ReportPollerService : Service() {

    companion object {
        private const val CHANNEL_ID = "report_poller_channel"
        /**
         * ID of the foreground status notification; report notifications use IDs above it.
         */
        private const val NOTIFICATION_ID = 1002
        private const val POLL_INTERVAL_MS = 60_000L
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null
    private lateinit var trackerRepository: TrackerRepository
    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        trackerRepository = TrackerRepository(TokenStore(this))
        notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Reportes pendientes", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, since each startForegroundService call must be followed
        // promptly by startForeground. The fixed ID replaces the status notification rather than
        // adding another.
        startForeground(NOTIFICATION_ID, buildNotification("Reportes pendientes", "Consultando reportes pendientes..."))
        // Un solo ciclo de sondeo aunque el servicio se inicie varias veces
        if (pollJob?.isActive != true) {
            pollJob = serviceScope.launch {
                while (isActive) {
                    // A failed fetch yields an empty list, so that round posts nothing and goes on
                    // to the delay. For example, report id 5 gets notification ID 1002 + 1 + 5 =
                    // 1008, and any non-negative id stays above the status notification's ID.
                    for (report in trackerRepository.getPendingReports()) {
                        // For example, deadlineAtFmt "10:30" appends a line "Límite: 10:30" to the
                        // message, while a null deadline adds nothing.
                        val deadline = report.deadlineAtFmt?.let { "\nLímite: $it" } ?: ""
                        // Un id por reporte: el siguiente sondeo actualiza la misma notificación
                        notificationManager.notify(
                            NOTIFICATION_ID + 1 + report.id,
                            buildNotification(report.titulo ?: "Reporte pendiente", (report.mensaje ?: "") + deadline)
                        )
                    }
                    // Cancellation from onDestroy also takes effect here, ending the loop.
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, passing a null
        // intent, which this method never reads.
        return START_STICKY
    }

    private fun buildNotification(title: String, text: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }
}
