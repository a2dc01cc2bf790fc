/*
 * Passes each new text value straight into the held km state.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

internal class MotoKmChange(private val motoKm: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        motoKm.value = value
    }
}
