/*
 * Room database at version 1 with the single notification_history table, reached through dao().
 */
package com.example.noti.notifications

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [NotificationHistoryEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class NotificationHistoryDatabase : RoomDatabase() {
    abstract fun dao(): NotificationHistoryDao
}
