/*
 * Content-type function that ignores its item and always returns null.
 */
package com.melbedex.proyecttech.ui.forms

private fun formsListNoContentType(item: Any?): Nothing? = null
