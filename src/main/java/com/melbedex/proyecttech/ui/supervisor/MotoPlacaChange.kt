package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Field handler that stores every edit uppercased, so "abc12" is kept as "ABC12".
 */
internal class MotoPlacaChange(private val motoPlaca: MutableState<String>) : (String) -> Unit,
    Lambda<Unit>(1) {
        override fun invoke(`it`: String) {
            // uppercase() ignores the device locale, so the same input gives the same plate
            // everywhere.
            val upperCase = it.uppercase()
            motoPlaca.value = upperCase
        }
    }
