/*
 * Runs a three-step supervisor flow in Jetpack Compose: personal data, then patrol motorbike data,
 * then a panel for logging inspections of guard posts. Every form value lives in remembered state
 * inside SupervisorDashboardScreen, and one integer step state chooses which card the `when` block
 * draws. When the screen first composes, and again if the email or id changes, a background thread
 * asks the server for an existing pre-registration. If one is found, it fills the fields of both
 * earlier steps and jumps to step 3. From step 2 the collected values go to ActivateShiftHandler
 * together with the shared step state, while StepIndicator and CheckRow only draw what they are
 * given and report toggles back through callbacks.
 */
package com.melbedex.proyecttech.ui.supervisor

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbedex.proyecttech.data.local.TokenStore

/**
 * userId defaults to -1 when the caller passes none, and that value is still sent as user_id in
 * the lookup query, next to the encoded email.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupervisorDashboardScreen(
    userEmail: String,
    userId: Int = -1,
    onLogout: () -> Unit
) {
    // The context is captured both for Toasts and for building a TokenStore inside the background
    // thread, so that thread keeps a reference to it while the request runs.
    val context = LocalContext.current
    // One scroll state serves all three steps, so the long step-2 form and the step-3 panel scroll
    // inside the Scaffold's content area.
    val scrollState = rememberScrollState()

    // Pasos: 1=Supervisor, 2=Moto, 3=Panel
    val currentStepState = remember { mutableStateOf(1) }
    // The step is kept as a MutableState object as well as a delegated var, so the same holder can
    // be handed to ActivateShiftHandler, and any write it makes there recomposes this screen.
    var currentStep by currentStepState

    // ── Paso 1: datos personales ──────────────────────────────────────────
    var supervisorNombre by remember { mutableStateOf("") }
    var supervisorCodigo by remember { mutableStateOf("") }
    var fotoPerfilUrl    by remember { mutableStateOf("") }

    // ── Paso 2: datos moto ────────────────────────────────────────────────
    var motoPlaca     by remember { mutableStateOf("") }
    // Brand and model start prefilled, so the step-2 check passes them as filled, and only the
    // plate must be typed before continuing.
    var motoMarca     by remember { mutableStateOf("Yamaha") }
    var motoModelo    by remember { mutableStateOf("FZ25") }
    // Kilometres are held as free text, and no numeric parsing happens on this screen.
    var motoKm        by remember { mutableStateOf("") }
    var soatVencimiento  by remember { mutableStateOf("") }
    var tecnoVencimiento by remember { mutableStateOf("") }

    // ── Paso 3: checklist inicio — 4 ítems ───────────────────────────────
    var puestoNombre    by remember { mutableStateOf("") }
    var vigilanteNombre by remember { mutableStateOf("") }
    var observaciones   by remember { mutableStateOf("") }
    // The four checklist switches start as true, so an item the user never touches counts as OK.
    var uniformeOk           by remember { mutableStateOf(true) }
    var carnetOk             by remember { mutableStateOf(true) }
    var armamentoOk          by remember { mutableStateOf(true) }
    var minutaOk             by remember { mutableStateOf(true) }
    // This flag only feeds the Registrar button's enabled state through enabled = !isSending.
    var isSending            by remember { mutableStateOf(false) }

    // ── Verificar pre-registro al iniciar ─────────────────────────────────
    LaunchedEffect(userEmail, userId) {
        // The blocking HttpURLConnection call runs on a plain Thread so it stays off the main
        // thread, and LaunchedEffect only starts that thread and returns, so cancelling the effect
        // does not stop the request.
        Thread {
            try {
                val encodedEmail = java.net.URLEncoder.encode(userEmail, "UTF-8")
                // The base URL from TokenStore is joined directly to the script name, so it is
                // expected to end with a path separator.
                val url = java.net.URL(
                    "${TokenStore(context).getBaseUrl()}supervisores_api.php?action=get_my_preregistro&user_id=$userId&user_email=$encodedEmail"
                )
                // The cast holds because an http or https URL yields an HttpURLConnection.
                val conn = url.openConnection() as java.net.HttpURLConnection
                // Everything travels in the query string, so the request has no body.
                conn.requestMethod = "GET"
                // The whole body is read as one string, and the finally block disconnects even
                // when reading throws. An HTTP error status makes inputStream throw, so that case
                // ends in the catch below.
                val response = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                // A body that is not JSON throws here and is caught below, which leaves all fields
                // empty and the user on step 1.
                val json = org.json.JSONObject(response)
                // optBoolean gives false for a missing key, so both flags must be present and
                // true. For example, {"ok":true,"has_preregistro":false} leaves the user on step
                // 1.
                if (json.optBoolean("ok") && json.optBoolean("has_preregistro")) {
                    // If "data" is missing or is not an object, optJSONObject returns null and
                    // nothing is updated, even when both flags are true.
                    json.optJSONObject("data")?.let {
                        supervisorNombre = it.optString("nombre_completo", "")
                        supervisorCodigo = it.optString("codigo_supervisor", "")
                        fotoPerfilUrl    = it.optString("foto_perfil_url", "")
                        motoPlaca        = it.optString("placa", "")
                        // The fallbacks apply when a key is absent, so brand and model keep their
                        // Yamaha/FZ25 defaults unless the server sends its own values.
                        motoMarca        = it.optString("marca", "Yamaha")
                        motoModelo       = it.optString("modelo", "FZ25")
                        // optString turns a numeric JSON value into text, so a km_actual of 12345
                        // arrives as "12345".
                        motoKm           = it.optString("km_actual", "")
                        soatVencimiento  = it.optString("soat_vencimiento", "")
                        tecnoVencimiento = it.optString("tecno_vencimiento", "")
                        // A found pre-registration jumps straight to step 3, skipping the step 1
                        // and step 2 checks. Only a failed shift save lowers currentStep (to 2);
                        // otherwise steps 1 and 2 cannot be reopened from here.
                        currentStep = 3
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    // The Scaffold gives the top bar its own slot, and paddingValues keeps the scrolling column
    // from sliding under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            "Panel Supervisor",
                            color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp
                        )
                        Text(
                            if (currentStep == 3 && motoPlaca.isNotBlank()) "$userEmail · $motoPlaca" else userEmail,
                            color = Color(0xFF94A3B8), fontSize = 11.sp
                        )
                    }
                },
                actions = {
                    TextButton(onClick = onLogout) {
                        // Logging out only calls onLogout, and no local state is cleared here.
                        Text("Salir", color = Color(0xFF90CAF9))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F172A))
            )
        },
        containerColor = Color(0xFF0B0F19)
    ) { paddingValues ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {

            // ── Indicadores de paso (3 pasos) ─────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A chip is active when its step is current and completed once the flow is past
                // it. While on step 2, chips 1 and 2 are highlighted and chip 3 stays grey.
                StepIndicator(1, "1. Supervisor", currentStep == 1, currentStep > 1)
                StepIndicator(2, "2. Moto Patrulla", currentStep == 2, currentStep > 2)
                // Using >= marks the third chip completed as soon as it is reached, so on step 3
                // it is both active and completed.
                StepIndicator(3, "3. Panel Revistas", currentStep == 3, currentStep >= 3)
            }

            // ── Bloque principal ──────────────────────────────────────────
            when (currentStep) {

                // ══════════════════════════════════════════════════════════
                // PASO 1 — Datos del supervisor (foto, nombre, código)
                // ══════════════════════════════════════════════════════════
                1 -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                "Datos del supervisor",
                                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp
                            )
                            OutlinedTextField(
                                value = supervisorNombre,
                                onValueChange = { supervisorNombre = it },
                                label = { Text("Nombre completo") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            OutlinedTextField(
                                value = supervisorCodigo,
                                onValueChange = { supervisorCodigo = it },
                                label = { Text("Código de supervisor") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // The photo URL is optional free text and its format is not checked.
                            OutlinedTextField(
                                value = fotoPerfilUrl,
                                onValueChange = { fotoPerfilUrl = it },
                                label = { Text("URL foto de perfil") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Name and code are required, and text that is only whitespace counts
                            // as blank. The photo URL is not checked.
                            Button(
                                onClick = {
                                    if (supervisorNombre.isBlank() || supervisorCodigo.isBlank()) {
                                        Toast.makeText(context, "Completa nombre y código", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // Moving forward only changes the step, and nothing is
                                        // sent to the server at this point.
                                        currentStep = 2
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Continuar")
                            }
                        }
                    }
                }
                // ══════════════════════════════════════════════════════════
                // PASO 2 — Datos de la Moto Patrulla
                // ══════════════════════════════════════════════════════════
                2 -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                "Moto Patrulla",
                                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp
                            )
                            // The plate is upper-cased on every keystroke, so typing "abc12d"
                            // stores "ABC12D", and that value reaches the handler and the header.
                            OutlinedTextField(
                                value = motoPlaca,
                                onValueChange = { motoPlaca = it.uppercase() },
                                label = { Text("Placa") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            OutlinedTextField(
                                value = motoMarca,
                                onValueChange = { motoMarca = it },
                                label = { Text("Marca") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            OutlinedTextField(
                                value = motoModelo,
                                onValueChange = { motoModelo = it },
                                label = { Text("Modelo") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Any characters are accepted here, because the value is kept as text
                            // and not parsed.
                            OutlinedTextField(
                                value = motoKm,
                                onValueChange = { motoKm = it },
                                label = { Text("Kilometraje actual") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Both expiry dates are free text, and their format is not checked.
                            OutlinedTextField(
                                value = soatVencimiento,
                                onValueChange = { soatVencimiento = it },
                                label = { Text("Vencimiento SOAT") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            OutlinedTextField(
                                value = tecnoVencimiento,
                                onValueChange = { tecnoVencimiento = it },
                                label = { Text("Vencimiento tecnomecánica") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Only plate, brand and model are required, so km and the dates may be
                            // left empty. Clearing a prefilled brand or model blocks the step. Of
                            // the handler's arguments, only currentStepState is this screen's own
                            // holder. Every other value is wrapped in a new mutableStateOf that
                            // carries its current content, so the handler gets a snapshot, and
                            // writes to those holders do not reach this screen's fields.
                            Button(
                                onClick = {
                                    if (motoPlaca.isBlank() || motoMarca.isBlank() || motoModelo.isBlank()) {
                                        Toast.makeText(context, "Completa los datos de la moto", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // Activa el turno: paso 3, aviso y envío del pre-registro
                                        ActivateShiftHandler(
                                            context, mutableStateOf(motoPlaca), currentStepState, mutableStateOf(supervisorNombre),
                                            userId, userEmail, mutableStateOf(supervisorCodigo), mutableStateOf(fotoPerfilUrl),
                                            mutableStateOf(motoMarca), mutableStateOf(motoModelo), mutableStateOf(motoKm),
                                            mutableStateOf(soatVencimiento), mutableStateOf(tecnoVencimiento)
                                        ).invoke()
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Continuar")
                            }
                        }
                    }

                }

                // ══════════════════════════════════════════════════════════
                // PASO 3 — Panel de revistas
                // ══════════════════════════════════════════════════════════
                3 -> {
                    // The summary card shows the values gathered in steps 1 and 2, or the values
                    // loaded from the pre-registration.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF111827))
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // ifBlank falls back to the email when there is no name, for example
                            // after a pre-registration without nombre_completo.
                            Text(
                                supervisorNombre.ifBlank { userEmail },
                                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp
                            )
                            Text(userEmail, color = Color(0xFF94A3B8), fontSize = 12.sp)
                            // When the plate is blank this line still shows the brand followed by
                            // a lone separator, for example "Yamaha · ".
                            Text("$motoMarca · $motoPlaca", color = Color(0xFF94A3B8), fontSize = 12.sp)
                        }

                    }

                    // Botón Pre-Liquidación
                    Button(
                        onClick = {
                            Toast.makeText(context, "Pre-Liquidación: $supervisorNombre", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Pre-Liquidación",
                                fontWeight = FontWeight.Bold, fontSize = 16.sp,
                                color = Color.White
                            )
                        }
                    }
                    // Each inspection is entered in this card, and the card is reset after each
                    // successful registration.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                "Nueva revista",
                                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp
                            )
                            OutlinedTextField(
                                value = puestoNombre,
                                onValueChange = { puestoNombre = it },
                                label = { Text("Puesto") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            OutlinedTextField(
                                value = vigilanteNombre,
                                onValueChange = { vigilanteNombre = it },
                                label = { Text("Vigilante") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Each switch writes straight into its own state var, which CheckRow
                            // needs in order to show the new position.
                            CheckRow("Uniforme", uniformeOk) { uniformeOk = it }
                            CheckRow("Carnet", carnetOk) { carnetOk = it }
                            CheckRow("Armamento", armamentoOk) { armamentoOk = it }
                            CheckRow("Minuta", minutaOk) { minutaOk = it }
                            OutlinedTextField(
                                value = observaciones,
                                onValueChange = { observaciones = it },
                                label = { Text("Observaciones") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Post and guard names are required. Observaciones may stay empty, and
                            // the four switches are never checked.
                            Button(
                                onClick = {
                                    if (puestoNombre.isBlank() || vigilanteNombre.isBlank()) {
                                        Toast.makeText(context, "Completa puesto y vigilante", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // After a valid entry, the three text fields are cleared
                                        // for the next inspection. The four switches keep their
                                        // last positions and are not reset to true.
                                        Toast.makeText(context, "Revista registrada", Toast.LENGTH_SHORT).show()
                                        puestoNombre = ""
                                        vigilanteNombre = ""
                                        observaciones = ""
                                    }
                                },
                                enabled = !isSending,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Registrar revista")
                            }
                        }
                    }
                }
            }
        }
    }
}

// ─── Indicadores ──────────────────────────────────────────────────────────────
@Composable
private fun StepIndicator(
    step: Int, title: String, active: Boolean, completed: Boolean
) {
    // Completed and active map to the same blue, so a chip looks the same whether its step is
    // current or already done, and only a pending step is grey.
    val backgroundColor = when { completed -> Color(0xFF2563EB); active -> Color(0xFF2563EB); else -> Color(0xFF1E293B) }
    val textColor = when { completed -> Color.White; active -> Color.White; else -> Color(0xFF94A3B8) }
    Box(modifier = Modifier
        .background(backgroundColor, RoundedCornerShape(10.dp))
        .padding(horizontal = 10.dp, vertical = 6.dp)) {
        Text(title, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
/**
 * CheckRow is stateless and only shows the value it is given. The caller must update its state in
 * onCheckedChange, or the switch returns to its old position on the next recomposition.
 */
@Composable
fun CheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.White, fontSize = 13.sp)
        // Only the checked state is given custom colours, a white thumb on a green track, and the
        // unchecked look uses the Material defaults.
        Switch(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Color(0xFF059669)
            )
        )
    }
}
