/*
 * Chat helpers: the keyword list that marks critical messages and the send action, which posts a
 * message and then reloads the whole thread into the caller's state holders.
 */
package com.melbedex.proyecttech.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.melbedex.proyecttech.data.remote.dto.ChatMessageItem
import com.melbedex.proyecttech.data.repository.TrackerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Palabras que marcan un mensaje como crítico, tomadas de los textos de alerta de la app.
 * En minúsculas: MessageListBuilder las busca en el texto ya pasado a minúsculas.
 */
internal val CRITICAL_KEYWORDS = listOf("pánico", "alerta", "urgente", "caída", "caído", "impacto", "inmobilidad")

/**
 * Envía [text] (por defecto lo escrito en el campo) y recarga la lista de mensajes. Tras un envío de
 * lo escrito, el campo queda vacío. Un texto en blanco no se envía.
 */
internal fun sendMessage(
    scope: CoroutineScope,
    messageText: MutableState<String>,
    repository: TrackerRepository,
    listState: LazyListState,
    messages: MutableState<List<ChatMessageItem>>,
    isLoading: MutableState<Boolean>,
    text: String = messageText.value
) {
    // Checked before launching, so blank input never starts a coroutine or touches isLoading.
    if (text.isBlank()) return
    scope.launch {
        isLoading.value = true
        if (repository.sendChatMessage(text)) {
            // The field is cleared only if it still holds the sent text. A different text passed
            // as text, or a field edited while the send was running, stays as it is.
            if (text == messageText.value) messageText.value = ""
            messages.value = repository.getChatMessages()
            // Scrolls to the last index; for example, 12 messages scroll to item 11.
            if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1)
        }
        // Reset after a failure too, which keeps the field text and the previous list.
        isLoading.value = false
    }
}
