/*
 * Builds a chat screen inside MainActivity by composing the chat pieces directly. The message list
 * and loading flag live in test fields so the tests can wait on them, while the typed text, list
 * state and scope live in the composition. The send button and the "Sin novedad" chip take the
 * same state plus a TrackerRepository over the backend's token store, and the chip adds its own
 * fixed text. The tests type and click through Compose semantics, then compare the shared state
 * with the messages the backend stored.
 */
package com.melbedex.proyecttech.ui

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.melbedex.proyecttech.GUARD
import com.melbedex.proyecttech.MainActivity
import com.melbedex.proyecttech.SUPERVISOR
import com.melbedex.proyecttech.TestBackend
import com.melbedex.proyecttech.waitUntil
import com.melbedex.proyecttech.data.remote.dto.ChatMessageItem
import com.melbedex.proyecttech.data.repository.TrackerRepository
import com.melbedex.proyecttech.ui.chat.ChipTextContent
import com.melbedex.proyecttech.ui.chat.MessageListBuilder
import com.melbedex.proyecttech.ui.chat.MessageTextChangeHandler
import com.melbedex.proyecttech.ui.chat.SendButtonAction
import com.melbedex.proyecttech.ui.chat.SendMessageAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat parts joined as a chat screen joins them: list, text field, send button and a chip. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Order 0 makes the backend rule the outer one, so the backend is up and the guard logged in
     * before MainActivity launches, and it is torn down only after the activity.
     */
    @get:Rule(order = 0) val backend = TestBackend(loginAs = GUARD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val messages = mutableStateOf(emptyList<ChatMessageItem>())
    private val isLoading = mutableStateOf(false)

    @Before fun showChat() {
        val repository = TrackerRepository(backend.tokenStore)
        // setContent must run on the UI thread, and it replaces whatever MainActivity showed with
        // the chat pieces alone.
        compose.runOnUiThread {
            compose.activity.setContent {
                // The main thread, as a screen's scope has it (the test's own effect dispatcher is unconfined)
                val scope = rememberCoroutineScope { Dispatchers.Main }
                val listState = rememberLazyListState()
                val messageText = remember { mutableStateOf("") }
                Column {
                    LazyColumn(Modifier.fillMaxWidth().height(300.dp), listState, content = MessageListBuilder(messages))
                    TextField(messageText.value, MessageTextChangeHandler(messageText))
                    Button(SendButtonAction(scope, messageText, repository, listState, messages, isLoading)) { Text("Enviar") }
                    Surface(SendMessageAction("Sin novedad", scope, messageText, repository, listState, messages, isLoading)) {
                        ChipTextContent("Sin novedad")
                    }
                }
            }
        }
    }

    /**
     * Message bodies in the order the backend stored them.
     */
    private fun sent() = backend.stub.stored("messages").map { it["body"] }

    @Test fun sendButtonSendsTheTypedTextAndAChipItsOwn() {
        compose.onNode(hasSetTextAction()).performTextInput("Puesto norte asegurado")
        compose.onNodeWithText("Enviar").performClick()
        // The test also waits for isLoading to turn false, so the send has fully finished, and not
        // only the list, before the field is checked.
        waitUntil { messages.value.size == 1 && !isLoading.value }
        compose.onNodeWithText("Puesto norte asegurado").assertExists()
        // After a successful send the text field is expected to be empty again.
        assertEquals("", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)

        compose.onNodeWithText("Sin novedad").performClick()
        waitUntil { messages.value.size == 2 }
        assertEquals(listOf("Puesto norte asegurado", "Sin novedad"), sent())
        compose.onNodeWithText("Enviar").performClick()
        // Enviar on an empty field is expected to add no message, and the sleep leaves time for a
        // stray request to arrive.
        Thread.sleep(300)
        assertEquals(2, sent().size)
    }

    @Test fun ownMessagesAtTheEndOthersAtTheStartCriticalMarked() {
        // Logging in as the supervisor stores the alert under another user, and chat/messages sets
        // each item's "me" flag by comparing its sender with the current session.
        backend.login(SUPERVISOR)
        runBlocking { TrackerRepository(backend.tokenStore).sendChatMessage("ALERTA en portería") }
        backend.login(GUARD)
        compose.onNodeWithText("Sin novedad").performClick()
        // Two messages in the list means both the supervisor's alert and the guard's own chip
        // message have been loaded.
        waitUntil { messages.value.size == 2 }
        val other = compose.onNodeWithText("ALERTA en portería").fetchSemanticsNode().boundsInRoot
        val own = compose.onAllNodes(hasText("Sin novedad")).fetchSemanticsNodes().first().boundsInRoot
        // The left edges are compared: the other user's bubble must start further left than the
        // guard's own.
        assertTrue("others start, own end: $other / $own", other.left < own.left)
        // Exactly one of the two messages is expected to carry the critical label.
        assertEquals(1, compose.onAllNodes(hasText("Mensaje crítico")).fetchSemanticsNodes().size)
    }
}
