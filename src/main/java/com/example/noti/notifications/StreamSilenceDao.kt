/*
 * Room queries over the silenced and recent user tables: ordered reads, counts, bulk clears and
 * replace-on-conflict inserts, plus replaceState, which swaps the contents of both tables inside
 * one transaction.
 */
package com.example.noti.notifications

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
internal interface StreamSilenceDao {
    @Query("SELECT * FROM stream_silenced_users ORDER BY mutedAtMillis ASC")
    suspend fun getSilencedUsers(): List<StreamSilencedUserEntity>

    /**
     * Newest first by lastSeenAtMillis; silenced users above come back oldest first by
     * mutedAtMillis.
     */
    @Query("SELECT * FROM stream_recent_users ORDER BY lastSeenAtMillis DESC")
    suspend fun getRecentUsers(): List<StreamRecentUserEntity>

    @Query("SELECT COUNT(*) FROM stream_silenced_users")
    suspend fun countSilencedUsers(): Int

    @Query("SELECT COUNT(*) FROM stream_recent_users")
    suspend fun countRecentUsers(): Int

    @Query("DELETE FROM stream_silenced_users")
    suspend fun clearSilencedUsers()

    @Query("DELETE FROM stream_recent_users")
    suspend fun clearRecentUsers()

    /**
     * With REPLACE, a row whose primary key already exists is deleted and inserted again, so when
     * the list repeats an id the last entry wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSilencedUsers(items: List<StreamSilencedUserEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecentUsers(items: List<StreamRecentUserEntity>)

    @Transaction
    suspend fun replaceState(
        silencedUsers: List<StreamSilencedUserEntity>,
        recentUsers: List<StreamRecentUserEntity>,
    ) {
        clearSilencedUsers()
        clearRecentUsers()
        if (silencedUsers.isNotEmpty()) {
            upsertSilencedUsers(silencedUsers)
        }
        if (recentUsers.isNotEmpty()) {
            upsertRecentUsers(recentUsers)
        }
    }
}
