/*
 * Adapts a per-item key function into an index-based lookup over the items.
 */
package com.melbedex.proyecttech.ui.forms

import com.melbedex.proyecttech.data.remote.dto.FormAssignedItem

private fun formsListKeyAt(key: (FormAssignedItem) -> Any, items: List<FormAssignedItem>): (index: Int) -> Any =
    { index -> key(items[index]) }
