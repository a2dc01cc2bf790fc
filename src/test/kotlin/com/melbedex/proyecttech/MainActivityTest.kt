package com.melbedex.proyecttech

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melbedex.proyecttech.service.GpsTrackerService
import com.melbedex.proyecttech.service.ReportPollerService
import com.melbedex.proyecttech.service.TelemetryService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val backend = TestBackend(loginAs = SUPERVISOR)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsSupervisorPanelWithStoredUserAndStartsServices() {
        compose.onNodeWithText("Panel Supervisor").assertExists()
        compose.onNodeWithText(SUPERVISOR).assertExists()
        val notifications = compose.activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel("gps_tracker_channel"))
        val app = shadowOf(compose.activity.application)
        val started = generateSequence { app.nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(
            listOf(GpsTrackerService::class.java.name, TelemetryService::class.java.name, ReportPollerService::class.java.name),
            started
        )
    }

    @Test fun salirLogsOutAndCloses() {
        compose.onNodeWithText("Salir").performClick()
        assertTrue(compose.activity.isFinishing)
        assertNull(backend.tokenStore.getToken())
        assertEquals(GpsTrackerService::class.java.name, shadowOf(compose.activity.application).nextStoppedService.component!!.className)
    }
}
