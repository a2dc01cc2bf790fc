/*
 * Callback that sets the step state back to 1 each time it is invoked.
 */
package com.melbedex.proyecttech.ui.supervisor

import androidx.compose.runtime.MutableState

internal class CurrentStepResetHandler(
    private val currentStep: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        writeCurrentStep(currentStep, 1)
    }
}
