package com.melbedex.proyecttech.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receptor de los eventos BOOT_COMPLETED, QUICKBOOT_POWERON o MY_PACKAGE_REPLACED.
 * Se encarga de relanzar automáticamente el servicio de fondo
 * de GPS y el servicio de sondeo de reportes
 * en caso de reinicio o actualización de la aplicación.
 */
class BootReceiver : BroadcastReceiver() {
    /**
     * Only these three actions restart the services. QUICKBOOT_POWERON is matched as a raw string
     * because Intent has no constant for it.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("BootReceiver", "Recepción de evento de sistema: $action")
        if (
            action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == "android.intent.action.QUICKBOOT_POWERON"
        ) {
            // Both starts share one catch, so if the GPS start throws, the poller is never
            // started. The error is only logged.
            try {
                // 1. Relanzar el servicio de GPS en primer plano
                val gpsIntent = Intent(context, GpsTrackerService::class.java)
                context.startForegroundService(gpsIntent)

                // 2. Relanzar el servicio de polling de reportes
                val pollerIntent = Intent(context, ReportPollerService::class.java)
                context.startForegroundService(pollerIntent)

                Log.i("BootReceiver", "🚀 Servicios de Guardia Norte reiniciados automáticamente tras el arranque de Android")
            } catch (e: Exception) {
                Log.e("BootReceiver", "Error iniciando servicios en arranque: ${e.message}")
            }
        }
    }
}
