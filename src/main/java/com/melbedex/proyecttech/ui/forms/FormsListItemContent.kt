/*
 * Draws one assigned form as a card body with an icon and title, an optional description, the
 * assignment time and a full-width button. The button passes the form's id, type id and title back
 * through the callback, so the caller decides how the fill screen opens.
 */
package com.melbedex.proyecttech.ui.forms

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbedex.proyecttech.data.remote.dto.FormAssignedItem

/**
 * The receiver is ColumnScope, but the body places its own padded Column, so no scope-specific
 * modifiers are used here.
 */
@Composable
private fun ColumnScope.FormsListItemContent(
    item: FormAssignedItem,
    onOpenFormFill: (formId: Int, formTipoId: Int, titulo: String) -> Unit,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Assignment,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            // A null title falls back to the form id: for example, id 12 shows "Formulario #12".
            Text(
                text = item.titulo ?: "Formulario #${item.formularioId}",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The spacer and the text are both skipped when the description is null, empty or only
        // whitespace, so no extra gap is left.
        item.descripcion?.takeIf { it.isNotBlank() }?.let { desc ->
            Spacer(Modifier.height(6.dp))
            Text(
                text = desc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        // A null creation time still shows the label, with nothing after the colon.
        Text(
            text = "Asignado: ${item.createdAt ?: ""}",
            color = Color.Gray,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(14.dp))
        // When titulo is null, the callback gets an empty title rather than the fallback shown in
        // the header.
        Button(
            onClick = { onOpenFormFill(item.formularioId, item.formularioTipoId, item.titulo.orEmpty()) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            ),
        ) {
            Text("Completar", fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}
