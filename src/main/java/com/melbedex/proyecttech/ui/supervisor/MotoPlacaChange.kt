/*
 * Stores each new text value in the held plate state, converted to upper case first.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

internal class MotoPlacaChange(private val motoPlaca: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        motoPlaca.value = value.uppercase()
    }
}
