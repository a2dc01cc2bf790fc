/*
 * Change callback that hands each new value straight to writeTecnoVencimiento, with no check or
 * trimming here.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

internal class TecnoVencimientoChangeHandler(
    private val tecnoVencimiento: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        writeTecnoVencimiento(tecnoVencimiento, value)
    }
}
