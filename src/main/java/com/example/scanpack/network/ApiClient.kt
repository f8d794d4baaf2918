/*
 * Builds the one Retrofit service for the upload server, converting bodies with the customised
 * Gson below.
 */
package com.example.scanpack.network

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** The upload server's address: set it before the first call to point the app elsewhere. */
    var baseUrl = "http://localhost:8080/"

    // Untyped whole numbers (the shipment's "id") are read as Long, not Double.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    /**
     * Built on first access, so baseUrl is read only then. Changing baseUrl afterwards does not
     * affect the service.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(ApiService::class.java)
    }
}
