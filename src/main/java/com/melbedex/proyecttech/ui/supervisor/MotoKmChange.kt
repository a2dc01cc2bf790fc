package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Keeps the mileage as raw text. Nothing forces digits, so "12a" is stored as is.
 */
internal class MotoKmChange(private val motoKm: MutableState<String>) : (String) -> Unit,
    Lambda<Unit>(1) {
        override fun invoke(`it`: String) {
            motoKm.value = it
        }
    }
