package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Stores the brand exactly as typed, with no trimming or case change.
 */
internal class MotoMarcaChange(private val motoMarca: MutableState<String>) : (String) -> Unit,
    Lambda<Unit>(1) {
        override fun invoke(`it`: String) {
            motoMarca.value = it
        }
    }
