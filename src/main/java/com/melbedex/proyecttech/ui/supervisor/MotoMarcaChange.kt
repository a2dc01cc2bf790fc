/*
 * Passes each new text value straight into the held brand state.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

internal class MotoMarcaChange(private val motoMarca: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        motoMarca.value = value
    }
}
