/*
 * Wraps a page of chat messages, with lastId and an error string beside the ok flag.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ChatMessagesResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("items") val items: List<ChatMessageItem>?,
    @SerializedName("last_id") val lastId: Int?,
    @SerializedName("error") val error: String?
)
