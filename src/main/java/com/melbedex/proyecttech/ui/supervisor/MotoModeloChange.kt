package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Stores the model exactly as typed, with no trimming or case change.
 */
internal class MotoModeloChange(private val motoModelo: MutableState<String>) : (String) -> Unit,
    Lambda<Unit>(1) {
        override fun invoke(`it`: String) {
            motoModelo.value = it
        }
    }
