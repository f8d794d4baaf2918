/*
 * Defines the Room row for one shipment, plus a converter that lets its photo lists be stored.
 * Each List<String> column is written as JSON array text and parsed back when read.
 */
package com.example.scanpack.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 一次发货记录；status 为 "PENDING" / "SYNCED" / "FAILED" */
@Entity(tableName = "shipments")
data class ShipmentRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val waybill: String,
    val barcode: String,
    val productName: String,
    val note: String,
    val photoUris: List<String>,
    val photoHashes: List<String>,
    val status: String,
    val timestamp: Long = System.currentTimeMillis(),
    val serverId: Long? = null
)

/** Stores a list of strings as a JSON array. */
class Converters {
    /**
     * One Gson is reused for both directions.
     */
    private val gson = Gson()

    @TypeConverter
    fun fromList(list: List<String>): String = gson.toJson(list)

    /**
     * The anonymous TypeToken keeps the List<String> element type that erasure would lose, so
     * ["a","b"] reads back as listOf("a", "b").
     */
    @TypeConverter
    fun toList(json: String): List<String> = gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
}
