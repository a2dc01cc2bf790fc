package com.melbedex.proyecttech.ui.chat

/**
 * Clase nombrada para onValueChange del campo de texto.
 * Solo actualiza el estado de mensaje.
 */
internal class MessageTextChangeHandler(
    private val messageText: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Each edit is stored unchanged, with no trimming or length limit.
        messageText.value = it
    }
}
