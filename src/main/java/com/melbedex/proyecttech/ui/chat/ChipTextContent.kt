/*
 * Draws one chip label as a single Text with fixed padding, 12sp semibold type and the theme's
 * onPrimaryContainer color; it takes no state and only emits that text.
 */
package com.melbedex.proyecttech.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenido de texto de un chip.
 */
@Composable
internal fun ChipTextContent(chipText: String) {
    // Font size and weight are fixed in sp here rather than read from the typography scale, so a
    // theme change alters only the color.
    Text(
        text = chipText,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
