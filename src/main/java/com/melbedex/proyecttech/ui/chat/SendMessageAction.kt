/*
 * Binds one chip's fixed text to the shared sendMessage function, so tapping a chip sends that
 * text as a message. It carries the same scope and state objects as the send button. It differs
 * only by chipText, which it passes as the last argument.
 */
package com.melbedex.proyecttech.ui.chat

import com.melbedex.proyecttech.data.remote.dto.ChatMessageItem
import com.melbedex.proyecttech.data.repository.TrackerRepository

/**
 * Acción onClick de un chip: envía el texto del chip como mensaje.
 */
internal class SendMessageAction(
    private val chipText: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val messageText: androidx.compose.runtime.MutableState<String>,
    private val repository: TrackerRepository,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val messages: androidx.compose.runtime.MutableState<List<ChatMessageItem>>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // chipText is fixed at construction, so every tap on the same chip sends identical text;
        // messageText is still passed along to sendMessage.
        sendMessage(scope, messageText, repository, listState, messages, isLoading, chipText)
    }
}
