package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Stores the SOAT expiry as typed text. No date format is checked here.
 */
internal class SoatVencimientoChange(private val soatVencimiento: MutableState<String>) : (String) -> Unit,
    Lambda<Unit>(1) {
        override fun invoke(`it`: String) {
            soatVencimiento.value = it
        }
    }
