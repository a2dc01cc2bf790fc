/*
 * Drives GpsTrackerService without real location or sensors. Fixes are pushed straight into its
 * private location callback through reflection, and accelerometer readings go through the shadow
 * sensor manager to its listeners. The accelerometer is added in @Before before the service is
 * created. The tests then read the fixes, telemetry, panics and man-down alerts stored by the
 * backend, along with private fields, to check the service's motion and fall rules.
 */
package com.melbedex.proyecttech.service

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.melbedex.proyecttech.GUARD
import com.melbedex.proyecttech.TestBackend
import com.melbedex.proyecttech.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GpsTrackerServiceTest {
    @get:Rule val backend = TestBackend(loginAs = GUARD)
    private lateinit var controller: ServiceController<GpsTrackerService>
    private val service get() = controller.get()
    private val sensorManager get() = backend.context.getSystemService(SensorManager::class.java)!!
    /**
     * A bound reference to the backend's stored function, so every stored("fixes") call reads the
     * current records.
     */
    private val stored get() = backend.stub::stored

    @Before fun startService() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        controller = Robolectric.buildService(GpsTrackerService::class.java).create().startCommand(0, 1)
    }

    /**
     * The private fields are reached by name through reflection, so renaming currentIntervalMs,
     * locationCallback or lastSignificantMovementTime breaks these tests at run time and not at
     * compile time.
     */
    private fun field(name: String) = GpsTrackerService::class.java.getDeclaredField(name).apply { isAccessible = true }
    private val interval get() = field("currentIntervalMs").get(service)

    /** A fix handed to the service as the fused location client would. */
    private fun fix(lat: Double, lng: Double = -74.08) {
        val location = Location("fused").apply { latitude = lat; longitude = lng }
        (field("locationCallback").get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
    }

    private fun accelerometer(z: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
            .setValues(floatArrayOf(0f, 0f, z)).setTimestamp(System.nanoTime()).build()
    )

    @Test fun foregroundAndEachFixRegisteredWithTelemetry() {
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        fix(4.6)
        // A single fix is expected to give both a stored fix and one telemetry record.
        waitUntil { stored("fixes").size == 1 && stored("telemetry").size == 1 }
        assertEquals(4.6, stored("fixes")[0]["lat"])
        assertEquals(8, stored("telemetry")[0]["user_id"])
        assertEquals("CELLULAR", stored("telemetry")[0]["network_type"])
    }

    @Test fun stillFixesSwitchToStationaryAndMovementBackToPatrol() {
        fix(4.6)
        // The first fix keeps the 15 s interval. A second fix at the same spot switches to 180 s,
        // and a move of 0.01 degrees of latitude, about 1.1 km, goes back to 15 s.
        assertEquals(15_000L, interval)
        fix(4.6)
        assertEquals(180_000L, interval)
        fix(4.61)
        assertEquals(15_000L, interval)
    }

    @Test fun fortyFiveMinutesStillRaisesOnePanic() {
        // Backdating the last significant movement by 46 minutes makes the next still fix pass the
        // 45-minute limit, and the panic text is expected to give the elapsed 46 minutes.
        field("lastSignificantMovementTime").setLong(service, System.currentTimeMillis() - 46 * 60_000L)
        fix(4.6)
        fix(4.6)
        waitUntil { stored("telemetry").size == 2 && stored("panics").isNotEmpty() }
        // Two still fixes give two telemetry records but exactly one panic, so the alert is not
        // raised again on every fix.
        assertEquals(1, stored("panics").size)
        assertTrue(stored("panics")[0]["mensaje"].toString().contains("46 minutos"))
    }

    @Test fun freeFallThenImpactSendsManDownAndPanicOncePerCooldown() {
        accelerometer(1f) // 0.1 G
        accelerometer(35f) // 3.6 G
        // A free fall followed by an impact is expected to send one man-down alert and one panic
        // together.
        waitUntil { stored("mandowns").size == 1 && stored("panics").size == 1 }
        accelerometer(40f) // 4.1 G, within 10 s
        // The sleep gives a second, unexpected alert time to reach the backend before the count is
        // checked.
        Thread.sleep(500)
        assertEquals(1, stored("mandowns").size)
    }

    @Test fun hardImpactAloneIsAFallButAModerateOneIsNot() {
        // On its own, 3.6 G is expected to stay under the impact threshold, while 4.1 G in the
        // next step counts as a fall with no free fall before it.
        accelerometer(35f)
        Thread.sleep(500)
        assertTrue(stored("mandowns").isEmpty())
        accelerometer(40f)
        waitUntil { stored("mandowns").size == 1 && stored("panics").size == 1 }
    }

    @Test fun notificationStopActionStopsTheService() {
        // The stop action's PendingIntent is unwrapped to the intent it holds and replayed as a
        // second start command, as a tap on "Detener" would deliver it.
        val stop = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Detener" }
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
