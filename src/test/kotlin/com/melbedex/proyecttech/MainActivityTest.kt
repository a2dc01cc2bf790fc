/*
 * Robolectric tests of MainActivity against BackendStub with the supervisor already logged in.
 * They cover what the first screen shows, the notification channel, the start order of the three
 * services, the permission dialog path and logout. Started and stopped services are read from the
 * shadow application's queues, which each read consumes.
 */
package com.melbedex.proyecttech

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melbedex.proyecttech.service.GpsTrackerService
import com.melbedex.proyecttech.service.ReportPollerService
import com.melbedex.proyecttech.service.TelemetryService
import okhttp3.OkHttpClient
import okhttp3.Request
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
        // nextStartedService removes and returns the next started intent, or null when none is
        // left, so this sequence drains the queue in start order.
        val started = generateSequence { app.nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(
            listOf(GpsTrackerService::class.java.name, TelemetryService::class.java.name, ReportPollerService::class.java.name),
            started
        )
    }

    @Test fun missingPermissionIsAskedForThenServicesStart() {
        val app = shadowOf(compose.activity.application)
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Empties the queue of services started by the first launch, so later checks see only what
        // the recreated activity starts.
        while (app.nextStartedService != null) Unit
        compose.activityRule.scenario.recreate()
        // Only location is requested, because TestBackend granted notifications and the activity
        // asks only for missing permissions.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Nothing starts while the dialog is unanswered.
        assertNull(app.nextStartedService)
        // A denied answer still starts the services, beginning with GpsTrackerService.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(GpsTrackerService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test fun salirLogsOutRevokesTheSessionAndCloses() {
        // Read before the tap, because logout clears the stored token.
        val token = backend.tokenStore.getToken()!!
        compose.onNodeWithText("Salir").performClick()
        assertTrue(compose.activity.isFinishing)
        val oldSession = Request.Builder().url(backend.baseUrl + "auth/session").header("Authorization", "Bearer $token").build()
        // Logout completes asynchronously, so the test idles the main looper until the local token
        // is gone and the server answers the old token with 401.
        waitUntil { backend.tokenStore.getToken() == null && OkHttpClient().newCall(oldSession).execute().code == 401 }
        assertEquals(GpsTrackerService::class.java.name, shadowOf(compose.activity.application).nextStoppedService.component!!.className)
    }
}
