/*
 * JUnit rule and a polling helper for the Robolectric tests. Before each test the rule starts
 * BackendStub, points the app's TokenStore at its URL, grants the location and notification
 * permissions and optionally logs in. After each test it stops the stub.
 */
package com.melbedex.proyecttech

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import com.melbedex.proyecttech.data.local.TokenStore
import com.melbedex.proyecttech.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

const val SUPERVISOR = "supervisor@demo.local"
const val GUARD = "vigilante@demo.local"
/**
 * getValue throws for a user outside this map, so login works only for these two accounts.
 */
private val PASSWORDS = mapOf(SUPERVISOR to "Turno2024", GUARD to "Guardia2024")

/**
 * The backend stand-in started in-process, with the app's TokenStore pointed at it and the app's
 * permissions granted; optionally logged in.
 */
class TestBackend(private val loginAs: String? = null) : ExternalResource() {
    val stub = BackendStub()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    // A getter, so each access builds a new TokenStore over the same preferences file and sees the
    // latest values.
    val tokenStore get() = TokenStore(context)
    lateinit var baseUrl: String

    // The base URL is stored before login, since the repository's client takes its base URL from
    // TokenStore.
    override fun before() {
        baseUrl = stub.start()
        tokenStore.setBaseUrl(baseUrl)
        shadowOf(context as Application).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        loginAs?.let { login(it) }
    }

    /** Logs [user] in through AuthRepository, as the app does. */
    fun login(user: String) = runBlocking { AuthRepository(tokenStore).login(user, PASSWORDS.getValue(user)) }

    override fun after() = stub.stop()
}

/** Runs the main looper (and its delayed work) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "the condition did not hold in time" }
        // idle runs every task due on the main looper, and the sleep lets background threads move
        // on between checks. Once the timeout passes, check throws IllegalStateException.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
