/*
 * Room queries for the donation table: read all rows with the newest donation first, count them,
 * upsert a batch, or delete everything.
 */
package com.example.noti.notifications

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StreamDonationsDao {
    @Query("SELECT * FROM stream_donations ORDER BY lastDonatedAtMillis DESC")
    suspend fun getAll(): List<StreamDonationEntity>

    @Query("SELECT COUNT(*) FROM stream_donations")
    suspend fun countAll(): Int

    /**
     * Rows whose id already exists are replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<StreamDonationEntity>)

    @Query("DELETE FROM stream_donations")
    suspend fun clearAll()
}
