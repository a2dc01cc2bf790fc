/*
 * Checks which services the boot receiver starts by sending broadcasts inside the app's package
 * and reading back the service starts that Robolectric recorded, in order.
 */
package com.melbedex.proyecttech.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun broadcast(action: String): List<String> {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        // Idling the main looper delivers the broadcast, so the receiver has run before the starts
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Each call to nextStartedService returns one recorded start and null once none are left,
        // which ends the sequence, so every broadcast sees only its own starts.
        return generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
    }

    @Test fun itsThreeActionsStartGpsAndReportPollerAndNoOtherDoes() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, "android.intent.action.QUICKBOOT_POWERON")) {
            // The action is passed as the assertion message, so a failure names the action that
            // lost the GPS tracker then report poller order.
            assertEquals(action, listOf(GpsTrackerService::class.java.name, ReportPollerService::class.java.name), broadcast(action))
        }
        assertEquals(emptyList<String>(), broadcast(Intent.ACTION_POWER_CONNECTED))
    }
}
