/*
 * Adapts a per-item content-type function into one that looks items up by index.
 */
package com.melbedex.proyecttech.ui.forms

import com.melbedex.proyecttech.data.remote.dto.FormAssignedItem

private fun formsListContentTypeAt(contentType: (FormAssignedItem) -> Any?, items: List<FormAssignedItem>): (index: Int) -> Any? =
    { index -> contentType(items[index]) }
