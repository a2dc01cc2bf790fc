/*
 * Walks the supervisor's screen in MainActivity through its steps: supervisor data, the patrol
 * motorcycle, and then inspections under "Nueva revista". Inputs are found by their label, and
 * clicks scroll to their target first so that buttons out of view still get the click. Results are
 * read from the latest toast and from the preregistros the backend stored, which arrive as form
 * posts to supervisores_api.php. The last test calls the field-change handlers and the step card
 * directly, without the full screen.
 */
package com.melbedex.proyecttech.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.activity.compose.setContent
import com.melbedex.proyecttech.MainActivity
import com.melbedex.proyecttech.SUPERVISOR
import com.melbedex.proyecttech.TestBackend
import com.melbedex.proyecttech.waitUntil
import com.melbedex.proyecttech.ui.supervisor.CurrentStepResetHandler
import com.melbedex.proyecttech.ui.supervisor.MotoKmChange
import com.melbedex.proyecttech.ui.supervisor.MotoMarcaChange
import com.melbedex.proyecttech.ui.supervisor.MotoModeloChange
import com.melbedex.proyecttech.ui.supervisor.MotoPlacaChange
import com.melbedex.proyecttech.ui.supervisor.SoatVencimientoChange
import com.melbedex.proyecttech.ui.supervisor.SupervisorDashboardCardContent
import com.melbedex.proyecttech.ui.supervisor.TecnoVencimientoChangeHandler
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupervisorDashboardScreenTest {
    /**
     * Order 0 puts the backend rule outside the compose rule, so the supervisor is logged in
     * before MainActivity starts.
     */
    @get:Rule(order = 0) val backend = TestBackend(loginAs = SUPERVISOR)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * hasText on a text field matches its label as well as its value, so a field is still found by
     * label after text is typed into it.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun type(label: String, text: String) = field(label).performTextInput(text)
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * ShadowToast gives the text of the most recent toast, so each assertion sees only the last
     * message shown.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * Marca and modelo are left as the screen prefills them, which is why the saved record later
     * holds "Yamaha" and "FZ25".
     */
    private fun fillSteps1And2() {
        type("Nombre completo", "Carlos Rojas")
        type("Código de supervisor", "SUP-7")
        type("URL foto de perfil", "https://fotos.example/7.jpg")
        click("Continuar")
        // The plate is typed in lower case and kept in upper case, so "abc12d" becomes "ABC12D".
        type("Placa", "abc12d")
        type("Kilometraje actual", "15200")
        type("Vencimiento SOAT", "2027-03-01")
        type("Vencimiento tecnomecánica", "2027-05-01")
    }

    /** Reopens the screen after a pre-registration was stored for the supervisor. */
    private fun reopenWithPreregistro() {
        // The pre-registration is posted as a form for user 7 and the supervisor's email, so the
        // screen finds it again, and the plate XYZ98E and marca Honda show that it was read back.
        val form = FormBody.Builder().add("action", "save_preregistro").add("user_id", "7").add("user_email", SUPERVISOR)
            .add("nombre_completo", "Carlos Rojas").add("placa", "XYZ98E").add("marca", "Honda").add("km_actual", "900").build()
        OkHttpClient().newCall(Request.Builder().url(backend.baseUrl + "supervisores_api.php").post(form).build()).execute().close()
        // Recreating the activity loads the screen again, which picks up the stored
        // pre-registration and is expected to open straight at "Nueva revista".
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Nueva revista")).fetchSemanticsNodes().size == 1 }
    }

    @Test fun stepsOneAndTwoRefuseMissingData() {
        // An empty step one is refused with a toast, and with only the name filled it still stays
        // on "Datos del supervisor".
        click("Continuar")
        assertEquals("Completa nombre y código", toast)
        type("Nombre completo", "Carlos Rojas")
        click("Continuar")
        compose.onNodeWithText("Datos del supervisor").assertExists()
        fillSteps1And2()
        field("Placa").assertExists().assert(hasText("ABC12D"))
        // Clearing the prefilled Marca makes step two refuse with its own toast and stay on "Moto
        // Patrulla".
        field("Marca").performTextClearance()
        click("Continuar")
        assertEquals("Completa los datos de la moto", toast)
        compose.onNodeWithText("Moto Patrulla").assertExists()
    }

    @Test fun filledStepTwoActivatesTheShiftAndStoresThePreregistro() {
        fillSteps1And2()
        click("Continuar")
        compose.onNodeWithText("Nueva revista").assertExists()
        // The toast joins the upper-cased plate and the supervisor's name.
        assertEquals("Turno Activado: Moto ABC12D vinculada a Carlos Rojas", toast)
        compose.waitUntil(10_000) { backend.stub.stored("preregistros").isNotEmpty() }
        val saved = backend.stub.stored("preregistros").single()
        // Each expected value lines up by position with the key list below, so the two lists must
        // keep the same order.
        assertEquals(
            listOf("7", SUPERVISOR, "Carlos Rojas", "SUP-7", "https://fotos.example/7.jpg", "ABC12D", "Yamaha", "FZ25", "15200", "2027-03-01", "2027-05-01"),
            listOf("user_id", "user_email", "nombre_completo", "codigo_supervisor", "foto_perfil_url", "placa", "marca", "modelo",
                "km_actual", "soat_vencimiento", "tecno_vencimiento").map { saved[it] }
        )
    }

    @Test fun refusedSaveIsShownAndReturnsToStepTwo() {
        fillSteps1And2()
        // Pointing the base URL at a path the backend does not serve makes the save get an error
        // reply, so the screen shows the retry toast and stays on step two.
        backend.tokenStore.setBaseUrl(backend.baseUrl + "otra/")
        click("Continuar")
        waitUntil { toast == "No se pudo guardar el turno en el servidor. Intenta de nuevo" }
        compose.onNodeWithText("Moto Patrulla").assertExists()
        // With the URL restored, the same Continuar succeeds and the record is stored.
        backend.tokenStore.setBaseUrl(backend.baseUrl)
        click("Continuar")
        compose.waitUntil(10_000) { backend.stub.stored("preregistros").isNotEmpty() }
    }

    @Test fun storedPreregistroPrefillsAndOpensStepThree() {
        reopenWithPreregistro()
        // The saved email and plate are shown joined by a middle dot.
        compose.onNodeWithText("$SUPERVISOR · XYZ98E").assertExists()
        compose.onNodeWithText("Honda · XYZ98E").assertExists()
        click("Pre-Liquidación")
        assertEquals("Pre-Liquidación: Carlos Rojas", toast)
    }

    @Test fun stepThreeRegistersAnInspectionAndClearsItsFields() {
        reopenWithPreregistro()
        type("Puesto", "Portería norte")
        click("Registrar revista")
        // Puesto alone is refused, and Vigilante is needed as well.
        assertEquals("Completa puesto y vigilante", toast)
        type("Vigilante", "Ana Pérez")
        type("Observaciones", "Sin novedad")
        click("Registrar revista")
        assertEquals("Revista registrada", toast)
        // After registering, none of the three typed values is left on screen, so the fields were
        // cleared.
        listOf("Portería norte", "Ana Pérez", "Sin novedad").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun fieldHandlersAndStepCard() {
        val texts = List(5) { mutableStateOf("") }
        // Each handler just writes its state. Only MotoPlacaChange upper-cases, and none trims or
        // filters, so " Honda " and "12a" are kept as typed.
        MotoPlacaChange(texts[0])("abc12d")
        MotoMarcaChange(texts[1])(" Honda ")
        MotoModeloChange(texts[2])("CB190")
        MotoKmChange(texts[3])("12a")
        SoatVencimientoChange(texts[4])("2027-01-01")
        assertEquals(listOf("ABC12D", " Honda ", "CB190", "12a", "2027-01-01"), texts.map { it.value })
        val tecno = mutableStateOf("x")
        TecnoVencimientoChangeHandler(tecno)("")
        assertEquals("", tecno.value)

        val step = mutableStateOf(3)
        // The reset handler sets the step back to 1 from 3.
        CurrentStepResetHandler(step)()
        assertEquals(1, step.value)
        val nombre = mutableStateOf("")
        compose.runOnUiThread {
            compose.activity.setContent {
                // The card is composed alone with new states and the activity as its context. Its
                // Continuar checks only the name: an empty name gives "Ingresa tu nombre", and a
                // typed name moves to step 2 even with the code still empty.
                Column { SupervisorDashboardCardContent(nombre, mutableStateOf(""), mutableStateOf(""), compose.activity, step) }
            }
        }
        val continuar = compose.onNodeWithText("Continuar")
        continuar.performClick()
        assertEquals("Ingresa tu nombre", toast)
        type("Nombre completo", "Carlos")
        continuar.performClick()
        assertEquals(2, step.value)
    }
}
