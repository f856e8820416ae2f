/*
 * Room database holding only the donation table at schema version 1, with schema export turned
 * off.
 */
package com.example.noti.notifications

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [StreamDonationEntity::class],
    version = 1,
    exportSchema = false
)
abstract class StreamDonationsDatabase : RoomDatabase() {
    abstract fun dao(): StreamDonationsDao
}
