/*
 * Room queries for shipment records: inserting a record, a live newest-first list for display,
 * and, for syncing, reading the rows not yet synced and writing back their status and server id.
 */
package com.example.scanpack.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ShipmentDao {
    /**
     * Returns the row id that Room generates.
     */
    @Insert
    suspend fun insert(record: ShipmentRecord): Long

    /**
     * Records with the same timestamp are ordered by id, so their order stays stable.
     */
    @Query("SELECT * FROM shipments ORDER BY timestamp DESC, id DESC")
    fun getAllLive(): LiveData<List<ShipmentRecord>>

    /** Every record not yet SYNCED, so FAILED ones are retried. */
    @Query("SELECT * FROM shipments WHERE status != 'SYNCED' ORDER BY id")
    suspend fun getUnsynced(): List<ShipmentRecord>

    @Query("UPDATE shipments SET status = :status, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: Long, status: String, serverId: Long?)
}
