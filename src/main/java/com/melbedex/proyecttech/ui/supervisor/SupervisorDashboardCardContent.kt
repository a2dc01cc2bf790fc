/*
 * Draws one card of a stepped form inside a caller's column. Every value it shows and edits lives
 * in MutableState holders owned by the caller. Each text field reads its value from one holder and
 * writes every edit back to it, so the caller keeps what was typed after this card leaves the
 * screen. The continue button validates only the name. When the name is non-blank it sets the
 * shared step counter to 2, and any code reading that counter sees the new step.
 */
package com.melbedex.proyecttech.ui.supervisor

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Step 1 card: supervisor's name, code and selfie URL, then moves on to the next step.
@Composable
internal fun ColumnScope.SupervisorDashboardCardContent(
    supervisorNombre: MutableState<String>,
    supervisorCodigo: MutableState<String>,
    fotoPerfilUrl: MutableState<String>,
    context: Context,
    currentStep: MutableState<Int>,
) {
    // The ColumnScope receiver means this card can only be called from inside another Column. This
    // inner Column adds 20 dp of padding on every side.
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            "\ud83d\udc6e\u200d\u2642\ufe0f PASO 1: FICHA T\u00c9CNICA DEL SUPERVISOR",
            color = Color(0xFF38BDF8),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Ingresa tus datos personales, c\u00f3digo e imagen de selfie",
            color = Color(0xFF94A3B8),
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The field is controlled, so the text it shows is always the state's value. If the
        // onValueChange write were removed, typing would have no visible effect.
        OutlinedTextField(
            value = supervisorNombre.value,
            onValueChange = { supervisorNombre.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nombre completo") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF2563EB),
                unfocusedBorderColor = Color(0xFF475569),
            ),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = supervisorCodigo.value,
            onValueChange = { supervisorCodigo.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("C\u00f3digo de supervisor") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF2563EB),
                unfocusedBorderColor = Color(0xFF475569),
            ),
        )
        Spacer(Modifier.height(12.dp))
        // The URL is stored exactly as typed. Nothing here checks its format, and an empty value
        // does not block the continue button.
        OutlinedTextField(
            value = fotoPerfilUrl.value,
            onValueChange = { fotoPerfilUrl.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("URL de foto de perfil") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF2563EB),
                unfocusedBorderColor = Color(0xFF475569),
            ),
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                if (supervisorNombre.value.isBlank()) {
                    // isBlank treats whitespace-only input as empty. A name of only spaces shows
                    // this toast and leaves the step where it is.
                    Toast.makeText(context, "Ingresa tu nombre", Toast.LENGTH_SHORT).show()
                } else {
                    // This is the only way forward from this card. Code and URL may still be empty
                    // when it runs.
                    currentStep.value = 2
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2563EB)),
        ) {
            Text("Continuar")
        }
    }
}
