/*
 * Handles the tap that activates a supervisor shift. A blank plate is rejected with a toast.
 * Otherwise the step state moves to 3 and the supervisor and motorcycle fields are sent to the
 * server as a form POST on a background thread. Only a failure writes back to shared state, and it
 * does so on the main looper.
 */
package com.melbedex.proyecttech.ui.supervisor

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melbedex.proyecttech.data.local.TokenStore

/**
 * Implements Function0, so an instance can be passed wherever a no-argument callback is expected.
 * userId and userEmail are fixed at construction; the other values are state holders read when
 * invoked.
 */
internal class ActivateShiftHandler(
    private val context: Context,
    private val motoPlaca: MutableState<String>,
    private val currentStep: MutableState<Int>,
    private val supervisorNombre: MutableState<String>,
    private val userId: Int,
    private val userEmail: String,
    private val supervisorCodigo: MutableState<String>,
    private val fotoPerfilUrl: MutableState<String>,
    private val motoMarca: MutableState<String>,
    private val motoModelo: MutableState<String>,
    private val motoKm: MutableState<String>,
    private val soatVencimiento: MutableState<String>,
    private val tecnoVencimiento: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // A plate that is empty or only whitespace stops here, with no step change and no request.
        if (readMotoPlaca(motoPlaca).isBlank()) {
            Toast.makeText(context, "Ingresa la placa de la motocicleta", Toast.LENGTH_SHORT).show()
        } else {
            // The step advances and the toast shows before the upload runs; a failed upload
            // returns to step 2 with an error toast, so the user can send it again.
            writeCurrentStep(currentStep, 3)
            Toast.makeText(context, "Turno Activado: Moto ${readMotoPlaca(motoPlaca)} vinculada a ${readSupervisorNombre(supervisorNombre)}", Toast.LENGTH_LONG).show()

            // A plain thread keeps the network call off the main thread; nothing joins or cancels
            // it.
            Thread {
                var conn: java.net.HttpURLConnection? = null
                try {
                    // The base URL is concatenated as is, so it must end with a slash for the
                    // script path to form.
                    val url = java.net.URL(TokenStore(context).getBaseUrl() + "supervisores_api.php")
                    conn = url.openConnection() as java.net.HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    
                    val postData = "action=save_preregistro" +
                        "&user_id=$userId" + 
                        "&user_email=${java.net.URLEncoder.encode(userEmail, "UTF-8")}" + 
                        "&nombre_completo=${java.net.URLEncoder.encode(readSupervisorNombre(supervisorNombre), "UTF-8")}" + 
                        "&codigo_supervisor=${java.net.URLEncoder.encode(readSupervisorCodigo(supervisorCodigo), "UTF-8")}" + 
                        "&foto_perfil_url=${java.net.URLEncoder.encode(readFotoPerfilUrl(fotoPerfilUrl), "UTF-8")}" + 
                        "&placa=${java.net.URLEncoder.encode(readMotoPlaca(motoPlaca), "UTF-8")}" + 
                        "&marca=${java.net.URLEncoder.encode(readMotoMarca(motoMarca), "UTF-8")}" + 
                        "&modelo=${java.net.URLEncoder.encode(readMotoModelo(motoModelo), "UTF-8")}" + 
                        "&km_actual=${java.net.URLEncoder.encode(readMotoKm(motoKm), "UTF-8")}" + 
                        "&soat_vencimiento=${java.net.URLEncoder.encode(readSoatVencimiento(soatVencimiento), "UTF-8")}" + 
                        "&tecno_vencimiento=${java.net.URLEncoder.encode(readTecnoVencimiento(tecnoVencimiento), "UTF-8")}"
                    
                    // use closes the stream even if write throws; the encoded body is pure ASCII,
                    // so the default charset of toByteArray is enough.
                    conn.outputStream.use { os ->
                        os.write(postData.toByteArray())
                        os.flush()
                    }
                    
                    // Any status outside 2xx is a failure, like a network error.
                    val code = conn.responseCode // trigger execution
                    if (code !in 200..299) throw java.io.IOException("HTTP $code")
                } catch (e: Exception) {
                    // One catch covers a bad URL, I/O errors and the HTTP status error thrown
                    // above.
                    e.printStackTrace()
                    // State and Toast are touched from the main thread, so the failure handling is
                    // posted there.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        writeCurrentStep(currentStep, 2)
                        Toast.makeText(context, "No se pudo guardar el turno en el servidor. Intenta de nuevo", Toast.LENGTH_LONG).show()
                    }
                } finally {
                    // conn is still null if openConnection failed, hence the safe call.
                    conn?.disconnect()
                }
            }.start()
        }
    }
}
