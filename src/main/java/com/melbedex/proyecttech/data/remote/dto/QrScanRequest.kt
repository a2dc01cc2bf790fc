/*
 * Gson body that sends a scanned QR code with its location and scan time.
 */
package com.melbedex.proyecttech.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * scannedAt is a plain String, so the caller picks its timestamp format.
 */
data class QrScanRequest(
    @SerializedName("qr_code") val qrCode: String,
    @SerializedName("lat") val lat: Double,
    @SerializedName("lng") val lng: Double,
    @SerializedName("scanned_at") val scannedAt: String
)
