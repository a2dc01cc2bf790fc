/*
 * Runs the report poller and telemetry services under Robolectric against the test backend, logged
 * in as the guard, and checks what each one sends out. Each test builds the service, drives create
 * and a first start command, and uses waitUntil for the asynchronous result. It then destroys the
 * controller so that the service's work ends with the test.
 */
package com.melbedex.proyecttech.service

import android.app.Notification
import android.app.NotificationManager
import android.os.BatteryManager
import com.melbedex.proyecttech.GUARD
import com.melbedex.proyecttech.TestBackend
import com.melbedex.proyecttech.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    @get:Rule val backend = TestBackend(loginAs = GUARD)

    @Test fun reportPollerNotifiesEachPendingReport() {
        backend.stub.addPendingReport(8, "Ronda nocturna", "Reportar novedades del puesto", "16/12 22:00")
        val controller = Robolectric.buildService(ReportPollerService::class.java).create().startCommand(0, 1)
        // The poller's own foreground notification must use id 1002, so the report notification is
        // found by its title to tell the two apart.
        assertEquals(1002, shadowOf(controller.get()).lastForegroundNotificationId)
        val notifications = shadowOf(backend.context.getSystemService(NotificationManager::class.java))
        val title = { n: Notification -> n.extras.getString(Notification.EXTRA_TITLE) }
        waitUntil { notifications.allNotifications.any { title(it) == "Ronda nocturna" } }
        val report = notifications.allNotifications.first { title(it) == "Ronda nocturna" }
        // The body is the report message, then a second line that puts "Límite: " before the
        // deadline, so "16/12 22:00" shows as "Límite: 16/12 22:00".
        assertEquals("Reportar novedades del puesto\nLímite: 16/12 22:00", report.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        controller.destroy()
    }

    @Test fun telemetrySendsTheDeviceStateWhileRunning() {
        val battery = shadowOf(backend.context.getSystemService(BatteryManager::class.java))
        // The battery shadow is set before the service is created, so the very first telemetry
        // already reports 73 percent and charging.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73)
        battery.setIsCharging(true)
        val controller = Robolectric.buildService(TelemetryService::class.java).create().startCommand(0, 1)
        waitUntil { backend.stub.stored("telemetry").isNotEmpty() }
        val sent = backend.stub.stored("telemetry")[0]
        // The level reads back as 73.0 because the backend parses the JSON body into a Map with
        // Gson, which turns numbers into Double.
        assertEquals(73.0, sent["battery_level"])
        assertEquals(true, sent["is_charging"])
        // The backend adds user_id from the session token, so 8 shows that the service called with
        // the guard's token.
        assertEquals(8, sent["user_id"])
        controller.destroy()
    }
}
