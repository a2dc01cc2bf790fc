/*
 * Holds one chat message decoded by Gson, with snake_case JSON keys mapped to camelCase
 * properties.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable; callers must null-check the rest, including me.
 */
data class ChatMessageItem(
    @SerializedName("id") val id: Int,
    @SerializedName("scope") val scope: String?,
    @SerializedName("room_id") val roomId: Int?,
    @SerializedName("from_id") val fromId: Int?,
    @SerializedName("from_name") val fromName: String?,
    @SerializedName("to_id") val toId: Int?,
    @SerializedName("body") val body: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("me") val me: Boolean?                // true si lo envié yo
)
