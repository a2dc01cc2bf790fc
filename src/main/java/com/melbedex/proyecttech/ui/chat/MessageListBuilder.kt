/*
 * Turns the current list of chat messages into lazy-list entries, one card per message,
 * right-aligned for the user's own messages and left-aligned otherwise. The class serves as the
 * LazyListScope content lambda: invoke reads messagesState.value and registers the items, so
 * assigning a new list to that state is picked up when the scope content is rebuilt. For each item
 * it derives two flags, isMe and isCritical. Those flags then pick the alignment, corner shape,
 * background color, red border, warning header and text color.
 */
package com.melbedex.proyecttech.ui.chat

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melbedex.proyecttech.data.remote.dto.ChatMessageItem

/**
 * Construye la lista de mensajes del chat. Un mensaje se marca como crítico
 * si su texto contiene alguna de las palabras de CRITICAL_KEYWORDS.
 */
internal class MessageListBuilder(
    private val messagesState: androidx.compose.runtime.MutableState<List<ChatMessageItem>>
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    /**
     * Called with the lazy list's scope; items is given no key, so entries are identified by their
     * position in the list.
     */
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        // Read once per invocation, so every entry built in this pass comes from the same list
        // snapshot.
        val messageList = messagesState.value
        lazyColumn.items(messageList) { msg ->
            val isMe = msg.me == true
            // The body is lowercased before a substring match, so a lowercase keyword matches any
            // casing and also matches inside a longer word. A null body becomes empty and is
            // checked the same way. The lowercase copy is rebuilt for each keyword tried.
            val isCritical = CRITICAL_KEYWORDS.any { (msg.body ?: "").lowercase().contains(it) }
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The small 4dp corner forms the bubble's tail at the bottom on the sender's side:
                // bottom-end for own messages, bottom-start for others.
                val bubbleShape = RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp,
                    bottomEnd = if (isMe) 4.dp else 16.dp,
                    bottomStart = if (isMe) 16.dp else 4.dp
                )
                // The critical check comes first, so a critical own message gets the dark red
                // background instead of the primary color.
                val containerColor = when {
                    isCritical -> Color(0xFF7F1D1D)
                    isMe -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.surface
                }
                // The card takes 85% of the row width. Its border is added only for critical
                // messages and uses the same bubble shape, so it follows the rounded corners and
                // the tail.
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .then(
                            if (isCritical) Modifier.border(2.dp, Color(0xFFEF4444), bubbleShape)
                            else Modifier
                        ),
                    shape = bubbleShape,
                    colors = CardDefaults.cardColors(
                        containerColor = containerColor
                    )
                ) {
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The warning header appears only above critical messages; other messages
                        // show just the body text.
                        if (isCritical) {
                            androidx.compose.foundation.layout.Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // The icon sits on a white rounded pill. Its contentDescription is
                                // null, so accessibility services skip it and rely on the label
                                // beside it.
                                androidx.compose.material3.Surface(color = Color.White, shape = RoundedCornerShape(10.dp)) {
                                    Icon(
                                        imageVector = Icons.Default.Warning,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .padding(horizontal = 8.dp, vertical = 4.dp)
                                            .size(14.dp),
                                        tint = Color(0xFFFF4D4D)
                                    )
                                }
                                Text(
                                    text = "Mensaje crítico",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color(0xFFFFD0D0),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Text color depends only on isMe, so a critical message keeps the same
                        // text color it would have without the red background.
                        val textColor = if (isMe) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                        Text(
                            text = msg.body ?: "",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textColor
                        )
                    }
                }
            }
        }
    }
}
