/*
 * Room DAO over the notification_history table; every list query returns the newest rows first by
 * postedAtMillis. The observe methods return Flows that Room re-emits whenever the table changes.
 */
package com.example.noti.notifications

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationHistoryDao {

    @Query("SELECT * FROM notification_history ORDER BY postedAtMillis DESC")
    suspend fun getAll(): List<NotificationHistoryEntity>

    @Query("SELECT * FROM notification_history ORDER BY postedAtMillis DESC")
    fun observeAll(): Flow<List<NotificationHistoryEntity>>

    /**
     * Each dayEpoch appears once, newest first, so it can feed the per-day observeDay query.
     */
    @Query("SELECT DISTINCT dayEpoch FROM notification_history ORDER BY dayEpoch DESC")
    fun observeDays(): Flow<List<Long>>

    @Query("SELECT * FROM notification_history WHERE dayEpoch = :dayEpoch ORDER BY postedAtMillis DESC")
    fun observeDay(dayEpoch: Long): Flow<List<NotificationHistoryEntity>>

    @Query("SELECT COUNT(*) FROM notification_history")
    fun observeCount(): Flow<Int>

    /**
     * Inserts the row, or replaces the existing row with the same id.
     */
    @Upsert
    suspend fun upsert(entity: NotificationHistoryEntity)

    /**
     * Deletes every row, so any collected observe Flow then emits an empty list or zero.
     */
    @Query("DELETE FROM notification_history")
    suspend fun clearAll()
}
