/*
 * Tests DashboardViewModel through a ViewModelProvider over a ViewModelStore that the test owns,
 * with repositories over the backend's token store. The view model is created lazily, so it exists
 * only after the backend rule has logged in. Clearing the store after each test cancels the view
 * model's work so that nothing runs on into the next test. Timed steps on the main looper, such as
 * the man-down countdown, are moved forward with idleFor, and backend results are awaited with
 * waitUntil.
 */
package com.melbedex.proyecttech.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melbedex.proyecttech.GUARD
import com.melbedex.proyecttech.TestBackend
import com.melbedex.proyecttech.data.repository.AuthRepository
import com.melbedex.proyecttech.data.repository.TrackerRepository
import com.melbedex.proyecttech.ui.dashboard.DashboardViewModel
import com.melbedex.proyecttech.waitUntil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardViewModelTest {
    @get:Rule val backend = TestBackend(loginAs = GUARD)
    private val stub get() = backend.stub
    private val owner = ViewModelStore()

    // Built as MainActivity builds it
    private val viewModel by lazy {
        ViewModelProvider.create(owner, viewModelFactory {
            initializer {
                val store = backend.tokenStore
                DashboardViewModel(AuthRepository(store), TrackerRepository(store), store)
            }
        })[DashboardViewModel::class]
    }

    @After fun clear() = owner.clear()

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun hombreVivoAlertShowsUntilAnsweredHere() {
        // The alert is raised for user 8, the guard, so hombre_vivo/poll returns it as pending for
        // this session.
        val alertId = stub.raiseHombreVivo(8)
        viewModel.ensureServicesRunning(backend.context)
        waitUntil { viewModel.pendingAlert.value?.id == alertId }
        assertTrue(viewModel.isGpsActive.value)
        // Marking the alert answered only in the local token store is enough to hide it, even
        // though the backend still holds it as pendiente.
        backend.tokenStore.markAlertAnswered(alertId)
        waitUntil { viewModel.pendingAlert.value == null }
    }

    @Test fun pinResponseClosesTheAlert() {
        val alertId = stub.raiseHombreVivo(8)
        viewModel.ensureServicesRunning(backend.context)
        waitUntil { viewModel.pendingAlert.value != null }
        // pin_ok true shows "1234" matches the guard's PIN, so the backend changes the alert to
        // respondida, and a safety check-in is also expected.
        viewModel.submitAlertResponse(alertId, "1234")
        waitUntil { viewModel.pendingAlert.value == null && stub.stored("checkins").isNotEmpty() }
        assertEquals(true, stub.stored("responses").single()["pin_ok"])
        assertEquals("respondida", stub.stored("alerts").single()["estado"])
        assertTrue(backend.tokenStore.isAlertAnswered(alertId))
    }

    @Test fun pendingReportsCountComesFromTheBackend() {
        stub.addPendingReport(8, "Ronda", "Puesto norte", null)
        stub.addPendingReport(8, "Cierre", "Puesto sur", null)
        // The third report belongs to user 7 and is left out because the backend filters pending
        // reports by the session's user, which leaves 2.
        stub.addPendingReport(7, "Otro usuario", "-", null)
        viewModel.refreshPendingReportsCount()
        waitUntil { viewModel.pendingReportsCount.value == 2 }
    }

    @Test fun panicIsSentWithoutLocationAndReportsARefusal() {
        viewModel.triggerPanic(backend.context)
        waitUntil { viewModel.panicState.value == "PANICO_ENVIADO" }
        // No location is available here, so the panic is expected to go out with lat 0.0.
        assertEquals(0.0, stub.stored("panics").single()["lat"])
        // With the token cleared the backend answers 401, which the view model must show as
        // ERROR_PANICO.
        backend.tokenStore.clearToken()
        viewModel.triggerPanic(backend.context)
        waitUntil { viewModel.panicState.value == "ERROR_PANICO" }
    }

    @Test fun manDownPreAlarmCountsDownThenSends() {
        viewModel.startManDownPreAlarm(backend.context)
        // idleFor(0) runs only what is already due, showing the countdown starts at 15. Fourteen
        // more seconds leave 1, and the fifteenth clears it to null and sends the man-down alert.
        idleFor(0)
        assertEquals(15, viewModel.manDownPreAlarmSeconds.value)
        idleFor(14)
        assertEquals(1, viewModel.manDownPreAlarmSeconds.value)
        idleFor(1)
        assertNull(viewModel.manDownPreAlarmSeconds.value)
        waitUntil { viewModel.panicState.value == "MANDOWN_ENVIADO" }
        assertEquals(1, stub.stored("mandowns").size)
    }

    @Test fun cancelledPreAlarmSendsNothing() {
        viewModel.startManDownPreAlarm(backend.context)
        idleFor(5)
        viewModel.cancelManDownPreAlarm()
        assertNull(viewModel.manDownPreAlarmSeconds.value)
        // Idling well past the 15 s countdown, plus a real sleep for any network call, shows that
        // nothing is sent after a cancel.
        idleFor(20)
        Thread.sleep(300)
        assertTrue(stub.stored("mandowns").isEmpty())
        assertNull(viewModel.panicState.value)
    }
}
