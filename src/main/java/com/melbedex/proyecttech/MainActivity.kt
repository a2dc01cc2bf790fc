/*
 * Builds the dashboard ViewModel, creates the GPS notification channel, asks for any missing
 * runtime permissions and shows the supervisor dashboard. The background services are started
 * through the ViewModel once per onCreate. That happens directly when every permission is already
 * granted, and otherwise from the permission callback after the dialog closes.
 */
package com.melbedex.proyecttech

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melbedex.proyecttech.data.local.TokenStore
import com.melbedex.proyecttech.data.repository.AuthRepository
import com.melbedex.proyecttech.data.repository.TrackerRepository
import com.melbedex.proyecttech.ui.dashboard.DashboardViewModel
import com.melbedex.proyecttech.ui.supervisor.SupervisorDashboardScreen

class MainActivity : ComponentActivity() {

    /**
     * Created lazily and kept across configuration changes. The ViewModel and both repositories
     * share one TokenStore, so the token AuthRepository saves is the one TrackerRepository's
     * requests carry.
     */
    private val viewModel: DashboardViewModel by viewModels {
        viewModelFactory {
            initializer {
                val tokenStore = TokenStore(applicationContext)
                DashboardViewModel(AuthRepository(tokenStore), TrackerRepository(tokenStore), tokenStore)
            }
        }
    }

    // Con o sin permiso concedido, los servicios arrancan al volver del diálogo
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.ensureServicesRunning(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // GpsTrackerService publica su notificación en este canal y no lo crea
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("gps_tracker_channel", "Rastreo GPS", NotificationManager.IMPORTANCE_LOW)
        )

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions ask for location alone.
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            viewModel.ensureServicesRunning(this)
        } else {
            permissionLauncher.launch(missing.toTypedArray())
        }

        // onLogout hands finish to the ViewModel's logout as a callback. The tests see the
        // activity finishing right after the tap, while the token and the server session are
        // cleared afterwards.
        setContent {
            SupervisorDashboardScreen(
                userEmail = viewModel.getUserEmail(),
                userId = viewModel.getUserId(),
                onLogout = { viewModel.logout(this) { finish() } }
            )
        }
    }
}
