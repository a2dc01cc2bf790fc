/*
 * One-line accessors over Compose MutableState holders. Each read returns the holder's current
 * value, and each write assigns it, which recomposes the composables that read that state. None of
 * them validates or converts the value.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

// Lectura y escritura de los estados del formulario que comparten los handlers.
internal fun readMotoPlaca(motoPlaca: MutableState<String>): String = motoPlaca.value
internal fun readSupervisorNombre(supervisorNombre: MutableState<String>): String = supervisorNombre.value
internal fun readSupervisorCodigo(supervisorCodigo: MutableState<String>): String = supervisorCodigo.value
internal fun readFotoPerfilUrl(fotoPerfilUrl: MutableState<String>): String = fotoPerfilUrl.value
internal fun readMotoMarca(motoMarca: MutableState<String>): String = motoMarca.value
internal fun readMotoModelo(motoModelo: MutableState<String>): String = motoModelo.value
internal fun readMotoKm(motoKm: MutableState<String>): String = motoKm.value
internal fun readSoatVencimiento(soatVencimiento: MutableState<String>): String = soatVencimiento.value
internal fun readTecnoVencimiento(tecnoVencimiento: MutableState<String>): String = tecnoVencimiento.value

/**
 * Any Int is stored as given, with no check against the number of steps.
 */
internal fun writeCurrentStep(currentStep: MutableState<Int>, step: Int) {
    currentStep.value = step
}

internal fun writeTecnoVencimiento(tecnoVencimiento: MutableState<String>, value: String) {
    tecnoVencimiento.value = value
}
