/*
 * Declares the two upload calls and their JSON shapes. Each photo is sent as a multipart part and
 * answered with a photoUrl. The shipment is then posted with those URLs and answered with an
 * untyped payload.
 */
package com.example.scanpack.network

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    @Multipart
    @POST("api/photos")
    suspend fun uploadPhoto(@Part photo: MultipartBody.Part): Response<PhotoUploadResponse>

    @POST("api/shipments")
    suspend fun uploadShipment(@Body request: ShipmentUploadRequest): Response<ApiResponse>
}

/**
 * photoUrl is nullable because the reply may omit it.
 */
data class PhotoData(val photoUrl: String?)

data class PhotoUploadResponse(val success: Boolean, val data: PhotoData?)

/**
 * data is Any?, so Gson reads an object payload as a map. Through ApiClient's Gson, a whole number
 * such as the id 42 arrives as Long, not Double.
 */
data class ApiResponse(val success: Boolean, val data: Any?)

data class ShipmentUploadRequest(
    val waybill: String,
    val barcode: String,
    val productName: String,
    val note: String,
    val timestamp: Long,
    val photoUrls: List<String>,
    val photoHashes: List<String>,
    val uploadDeviceId: String
)
