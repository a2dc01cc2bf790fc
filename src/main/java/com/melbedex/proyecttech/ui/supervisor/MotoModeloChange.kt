/*
 * Passes each new text value straight into the held model state.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

internal class MotoModeloChange(private val motoModelo: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        motoModelo.value = value
    }
}
