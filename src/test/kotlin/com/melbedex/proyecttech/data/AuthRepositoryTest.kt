/*
 * Robolectric tests of AuthRepository's login, session validation and logout. They run against
 * BackendStub, and against MockWebServer where exact codes and bodies are needed. TestBackend gets
 * no user here, so every test starts logged out. answers() queues replies and repoints the base
 * URL at the mock, after which requests consume the replies in order.
 */
package com.melbedex.proyecttech.data

import com.melbedex.proyecttech.GUARD
import com.melbedex.proyecttech.SUPERVISOR
import com.melbedex.proyecttech.TestBackend
import com.melbedex.proyecttech.data.repository.AuthRepository
import com.melbedex.proyecttech.data.repository.AuthResult
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    @get:Rule val backend = TestBackend()
    private val store get() = backend.tokenStore
    private val repository get() = AuthRepository(store)
    private val mock = MockWebServer()

    @After fun stopMock() = mock.shutdown()

    /** Exact answers from MockWebServer instead of the stand-in. */
    private fun answers(vararg replies: Pair<Int, String>) {
        replies.forEach { (code, body) -> mock.enqueue(MockResponse().setResponseCode(code).setBody(body)) }
        store.setBaseUrl(mock.url("/api/").toString())
    }

    private fun error(result: AuthResult<*>) = result as AuthResult.Error

    @Test fun loginStoresTokenAndUser() = runBlocking {
        // The padded email still logs in and is stored without the spaces, and the stored id comes
        // from the server's reply.
        val result = repository.login("  $SUPERVISOR  ", "Turno2024")
        assertEquals("Carlos Rojas", (result as AuthResult.Success).data.nombre)
        assertEquals(SUPERVISOR, store.userEmail)
        assertEquals(7, store.userId)
        assertTrue(repository.validateSession() is AuthResult.Success)
    }

    @Test fun loginErrorsCarryTheServerTextAndCode() = runBlocking {
        assertEquals(AuthResult.Error(401, "Usuario o contraseña incorrectos"), repository.login(GUARD, "mala"))
        assertNull(store.getToken())
        answers(200 to """{"ok":false,"error":"Cuenta bloqueada"}""")
        // A 200 reply whose ok is false is still an error, and it carries code 200 and the
        // server's error text.
        assertEquals(AuthResult.Error(200, "Cuenta bloqueada"), repository.login(GUARD, "x"))
        mock.shutdown()
        // With the mock shut down the connection fails, and the repository reports that as code
        // 500.
        assertEquals(500, error(repository.login(GUARD, "x")).code)
    }

    @Test fun loginWithoutUserFallsBackToValidate() = runBlocking {
        val auth = """{"ok":true,"auth":{"access_token":"t1","expires_at":null}}"""
        // Four replies serve two logins. Each login posts the credentials and then, because the
        // answer lacks a user, validates the session. The first validation succeeds and the second
        // gets 401.
        answers(
            200 to auth, 200 to """{"ok":true,"user":{"id":3,"email":"sin@demo.local"}}""",
            200 to auth, 401 to """{"ok":false,"error":"Token revocado"}"""
        )
        assertEquals(3, (repository.login("x", "y") as AuthResult.Success).data.id)
        assertEquals("t1", store.getToken())
        assertEquals("sin@demo.local", store.userEmail)
        assertEquals(AuthResult.Error(401, "Token revocado"), repository.login("x", "y"))
        // The failed validation removes the token that the second login had just saved.
        assertNull(store.getToken())
        mock.takeRequest()
        // The first request taken is the login, and the second, the validation, already carries
        // the new token.
        assertEquals("Bearer t1", mock.takeRequest().getHeader("Authorization"))
    }

    @Test fun validateWithoutTokenDoesNotCallTheNetwork() = runBlocking {
        // No replies are queued: with no stored token, validateSession fails with 401 and the mock
        // records no request.
        answers()
        assertEquals(401, error(repository.validateSession()).code)
        assertEquals(0, mock.requestCount)
    }

    @Test fun validateResavesTheUserAndOnly401OrNotOkClearsTheToken() = runBlocking {
        repository.login(GUARD, "Guardia2024")
        val token = store.getToken()!!
        // Saving with null user fields keeps only the token, so the email and id checked below
        // must come from validateSession.
        store.saveToken(token, null, null, null, null)
        assertTrue(repository.validateSession() is AuthResult.Success)
        assertEquals(GUARD, store.userEmail)
        assertEquals(8, store.userId)

        store.saveToken("desconocido", null, 8, GUARD, "Ana")
        assertEquals(401, error(repository.validateSession()).code)
        assertNull(store.getToken())

        // The 500 with no error text gets a generated message and the non-JSON 502 uses its raw
        // body, and neither clears the token. Only the 200 with ok false clears it.
        answers(500 to """{"ok":false}""", 502 to "Bad gateway", 200 to """{"ok":false,"error":"Expirada"}""")
        store.saveToken(token, null, 8, GUARD, "Ana")
        assertEquals(AuthResult.Error(500, "Error interno del servidor (HTTP 500)"), repository.validateSession())
        assertEquals(AuthResult.Error(502, "Bad gateway"), repository.validateSession())
        assertEquals(token, store.getToken())
        assertEquals(AuthResult.Error(200, "Expirada"), repository.validateSession())
        assertNull(store.getToken())
    }

    @Test fun logoutRevokesAndAlwaysClearsTheLocalToken() = runBlocking {
        repository.login(GUARD, "Guardia2024")
        val token = store.getToken()!!
        assertTrue(repository.logout())
        assertNull(store.getToken())
        store.saveToken(token, null, 8, GUARD, "Ana")
        assertEquals(401, error(repository.validateSession()).code)

        store.saveToken(token, null, 8, GUARD, "Ana")
        // With the stub stopped the revoke request fails, yet logout still returns true and clears
        // the local token.
        backend.stub.stop()
        assertTrue(repository.logout())
        assertNull(store.getToken())
    }
}
