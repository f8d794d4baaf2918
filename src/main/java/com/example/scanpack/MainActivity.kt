/*
 * Exposes ShipmentViewModel through viewModels(). Touching the lazy property in onCreate creates
 * it as soon as the activity starts.
 */
package com.example.scanpack

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    val viewModel: ShipmentViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creating the ViewModel here opens the shipment database.
        viewModel
    }
}
