/*
 * Passes each new text value straight into the held expiry state, unchecked.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

internal class SoatVencimientoChange(private val soatVencimiento: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        soatVencimiento.value = value
    }
}
