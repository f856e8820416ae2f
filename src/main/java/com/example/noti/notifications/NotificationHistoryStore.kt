package com.example.noti.notifications

import android.content.Context
import androidx.room.Room
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps every notification of the live feed in its own Room database, one row per item id, while
 * StorageSettingsState.saveNotificationHistory is on. Before init nothing is written.
 */
object NotificationHistoryStore {
    private const val DATABASE_NAME = "noti_notification_history.db"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val converters = UserReplyConverters()
    private var database: NotificationHistoryDatabase? = null

    fun init(context: Context) {
        if (database != null) return
        val appContext = context.applicationContext
        StorageSettingsStore.init(appContext)
        database = Room.databaseBuilder(appContext, NotificationHistoryDatabase::class.java, DATABASE_NAME).build()
    }

    /** Local calendar day of the instant, as days since 1970-01-01. */
    fun dayEpochForMillis(millis: Long): Long =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

    fun upsertAsync(item: NotificationItem) {
        if (!StorageSettingsStore.state.value.saveNotificationHistory) return
        val db = database ?: return
        scope.launch {
            runCatching {
                db.dao().upsert(
                    NotificationHistoryEntity(
                        id = item.id,
                        key = item.key,
                        dayEpoch = dayEpochForMillis(item.postedAtMillis),
                        packageName = item.packageName,
                        title = item.title,
                        sender = item.sender,
                        text = item.text,
                        avatarPng = item.avatarPng,
                        previewImagePng = item.previewImagePng,
                        mediaMimeType = item.mediaMimeType,
                        mediaUri = item.mediaUri,
                        canReply = item.canReply,
                        isRedacted = item.isRedacted,
                        postedAtMillis = item.postedAtMillis,
                        userRepliesEncoded = converters.fromReplies(item.userReplies),
                    )
                )
            }
        }
    }

    /** The stored days, newest first; empty before init. */
    fun observeDays(): Flow<List<Long>> = database?.dao()?.observeDays() ?: flowOf(emptyList())

    fun observeCount(): Flow<Int> = database?.dao()?.observeCount() ?: flowOf(0)

    /** One day's notifications, newest first, as the feed's items with their replies. */
    fun observeDay(dayEpoch: Long): Flow<List<NotificationItem>> =
        (database?.dao()?.observeDay(dayEpoch) ?: flowOf(emptyList())).map { rows ->
            rows.map {
                NotificationItem(
                    it.id, it.key, it.packageName, it.title, it.sender, it.text, it.avatarPng, it.previewImagePng,
                    it.mediaMimeType, it.mediaUri, it.canReply, it.isRedacted, it.postedAtMillis,
                    converters.toReplies(it.userRepliesEncoded),
                )
            }
        }

    /** Deletes every stored notification; before init there is nothing to delete. */
    fun clearAll() {
        val db = database ?: return
        scope.launch { runCatching { db.dao().clearAll() } }
    }

    internal suspend fun getAll(): List<NotificationHistoryEntity> = database?.dao()?.getAll().orEmpty()
}
