/*
 * Room database over the silenced and recent user tables at schema version 1, reached through
 * dao().
 */
package com.example.noti.notifications

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        StreamSilencedUserEntity::class,
        StreamRecentUserEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
internal abstract class StreamSilenceDatabase : RoomDatabase() {
    abstract fun dao(): StreamSilenceDao
}
