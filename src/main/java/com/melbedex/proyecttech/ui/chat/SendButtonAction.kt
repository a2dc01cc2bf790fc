/*
 * Wraps the shared sendMessage function as a no-argument click handler for the send button. It
 * holds the scope, the text-field state, the repository, the list state, the message list and the
 * loading flag, and passes them on unchanged. Unlike the chip action, it passes no explicit text
 * argument.
 */
package com.melbedex.proyecttech.ui.chat

import com.melbedex.proyecttech.data.remote.dto.ChatMessageItem
import com.melbedex.proyecttech.data.repository.TrackerRepository

/**
 * Acción del botón de enviar: envía el texto escrito en el campo de mensaje.
 */
internal class SendButtonAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val messageText: androidx.compose.runtime.MutableState<String>,
    private val repository: TrackerRepository,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val messages: androidx.compose.runtime.MutableState<List<ChatMessageItem>>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Each click calls sendMessage with the same state objects, so every send reads and
        // updates the same message text, message list and loading flag.
        sendMessage(scope, messageText, repository, listState, messages, isLoading)
    }
}
