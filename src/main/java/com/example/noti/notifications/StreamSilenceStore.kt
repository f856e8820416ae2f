/*
 * Keeps the list of silenced stream chat users and of recently seen users in memory, publishes it
 * as a StateFlow, and mirrors it into a Room database. init has to run first. It opens the
 * database and starts a background load that imports an old SharedPreferences JSON snapshot into
 * empty tables, then reads the rows into state. Every mutation except clearAll goes through
 * updateState, which waits for that load, passes the result through normalized and queues an
 * asynchronous full rewrite of both tables. Users are matched by an id built from source, channel
 * key and sender key, and isMuted only ever reads the in-memory state.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.example.noti.subscription.SubscriptionStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * A process-wide singleton: database, legacyPrefs, loadJob and _state are shared by every caller,
 * and the only coordination in the code is the wait on loadJob inside updateState.
 */
object StreamSilenceStore {
    /**
     * These free caps are checked only in muteUser, and only while SubscriptionStore reports no
     * unlocked access. A channel is one distinct source and channel key pair.
     */
    private const val FREE_MAX_SILENCED_CHANNELS = 3
    private const val FREE_MAX_SILENCED_USERS_PER_CHANNEL = 10
    /**
     * Applies with or without unlocked access. muteUser puts the newest user first and normalized
     * keeps the first 200, so the oldest mutes fall off the end.
     */
    private const val MAX_SILENCED_USERS = 200
    /**
     * The recent list is sorted newest-first by lastSeenAtMillis in normalized before this cap is
     * applied, so the least recently seen senders are the ones dropped.
     */
    private const val MAX_RECENT_USERS = 50
    private const val DATABASE_NAME = "noti_stream_silence.db"
    private const val LEGACY_PREFS_NAME = "noti_stream_silence"
    private const val LEGACY_KEY_STATE = "stream_silence_state"
    /**
     * Channel key given to a silenced user whose channel key and label are both blank, so the mute
     * is kept instead of dropped. Recent users in the same case are discarded instead.
     */
    private const val LEGACY_CHANNEL_KEY = "__legacy__"
    private const val LEGACY_CHANNEL_LABEL = "Canal anterior"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later writes, and
     * Dispatchers.IO runs the Room calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts empty and stays empty until the first load assigns the stored rows, so lookups made
     * before that see no mutes.
     */
    private val _state = MutableStateFlow(StreamSilenceState())
    val state: StateFlow<StreamSilenceState> = _state.asStateFlow()

    /**
     * Stays null until init runs. Without it, persistState and clearAll change only memory, and
     * the load steps return at once.
     */
    private var database: StreamSilenceDatabase? = null
    private var legacyPrefs: SharedPreferences? = null
    private var loadJob: Job? = null

    /**
     * Returns at once once a database exists, so the isMuted overload that takes a Context can
     * call this on every lookup. Only the application context is held, so an Activity passed in is
     * not kept alive.
     */
    fun init(context: Context) {
        if (database != null) return
        val appContext = context.applicationContext
        // Initialized here because persistState reads its saveStreamSilence flag on every update.
        StorageSettingsStore.init(appContext)
        legacyPrefs = appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        database = Room.databaseBuilder(
            appContext,
            StreamSilenceDatabase::class.java,
            DATABASE_NAME,
        ).build()

        // Migration runs before the refresh so that rows imported from the old preferences are
        // read back into state by the same load.
        loadJob = scope.launch {
            migrateLegacyStateIfNeeded()
            refreshStateFromDatabase()
        }
    }

    /**
     * Moves the sender to the front of the recent list and refreshes the labels of a matching
     * silenced entry without changing its mute time. It silently does nothing when both channel
     * key and label, or both sender key and display name, are blank.
     */
    fun recordSeenUser(
        source: StreamTtsSource,
        channelKey: String,
        channelLabel: String,
        senderKey: String,
        displayName: String,
        secondaryLabel: String,
        avatarUrl: String? = null,
    ) {
        // An empty channel key falls back to the label, e.g. key "" and label "#Foo" give "foo".
        val safeChannelKey = normalizeChannelKey(channelKey, channelLabel) ?: return
        val safeSenderKey = normalizeSenderKey(senderKey, displayName) ?: return
        val safeChannelLabel = normalizeChannelLabel(
            source = source,
            channelLabel = channelLabel,
            channelKey = safeChannelKey,
        )
        val safeDisplayName = displayName.trim().ifBlank { safeSenderKey }
        val safeSecondaryLabel = secondaryLabel.trim()
        val safeAvatarUrl = avatarUrl.orEmpty().trim().ifBlank { null }
        val now = System.currentTimeMillis()

        updateState { current ->
            val recentUser = StreamRecentUser(
                id = buildUserId(source, safeChannelKey, safeSenderKey),
                source = source,
                channelKey = safeChannelKey,
                channelLabel = safeChannelLabel,
                senderKey = safeSenderKey,
                displayName = safeDisplayName,
                secondaryLabel = safeSecondaryLabel,
                avatarUrl = safeAvatarUrl,
                lastSeenAtMillis = now,
            )
            current.copy(
                silencedUsers = current.silencedUsers.map { user ->
                    if (user.id != recentUser.id) {
                        user
                    } else {
                        user.copy(
                            channelLabel = safeChannelLabel,
                            displayName = safeDisplayName,
                            secondaryLabel = safeSecondaryLabel,
                            avatarUrl = safeAvatarUrl ?: user.avatarUrl,
                        )
                    }
                },
                recentUsers = (listOf(recentUser) + current.recentUsers.filterNot { it.id == recentUser.id })
                    .take(MAX_RECENT_USERS),
            )
        }
    }

    fun muteUser(
        source: StreamTtsSource,
        channelKey: String,
        channelLabel: String,
        senderKey: String,
        displayName: String,
        secondaryLabel: String,
        avatarUrl: String? = null,
    ): StreamMuteActionResult {
        // Both INVALID returns happen before any state is read, so bad input never counts against
        // the free limits.
        val safeChannelKey = normalizeChannelKey(channelKey, channelLabel) ?: return StreamMuteActionResult.INVALID
        val safeSenderKey = normalizeSenderKey(senderKey, displayName) ?: return StreamMuteActionResult.INVALID
        val safeChannelLabel = normalizeChannelLabel(
            source = source,
            channelLabel = channelLabel,
            channelKey = safeChannelKey,
        )
        val safeDisplayName = displayName.trim().ifBlank { safeSenderKey }
        val safeSecondaryLabel = secondaryLabel.trim()
        val safeAvatarUrl = avatarUrl.orEmpty().trim().ifBlank { null }
        val now = System.currentTimeMillis()
        val silencedUserId = buildUserId(source, safeChannelKey, safeSenderKey)
        var result = StreamMuteActionResult.MUTED

        updateState { current ->
            if (current.silencedUsers.any { it.id == silencedUserId }) {
                result = StreamMuteActionResult.ALREADY_MUTED
                return@updateState current
            }

            // Without unlocked access, the number of channels and users per channel is limited.
            val hasUnlockedAccess = SubscriptionStore.state.value.hasUnlockedAccess
            val channelAlreadySilenced = current.silencedUsers.any {
                it.source == source && it.channelKey == safeChannelKey
            }
            // Builds "SOURCE|channelKey" strings so the same channel key under two sources counts
            // as two channels.
            val silencedChannelsCount = current.silencedUsers
                .map { "${it.source.name}|${it.channelKey}" }
                .distinct()
                .size
            // Example: with three channels already silenced and no unlocked access, muting in a
            // fourth channel returns FREE_CHANNEL_LIMIT_REACHED. Muting in one of the three skips
            // this check and goes on to the per-channel check.
            if (!hasUnlockedAccess && !channelAlreadySilenced && silencedChannelsCount >= FREE_MAX_SILENCED_CHANNELS) {
                result = StreamMuteActionResult.FREE_CHANNEL_LIMIT_REACHED
                return@updateState current
            }

            val silencedUsersInChannelCount = current.silencedUsers.count {
                it.source == source && it.channelKey == safeChannelKey
            }
            // Example: ten users already silenced in this channel means the eleventh is refused.
            // Without unlocked access, the only limit left is the overall 200 cap.
            if (!hasUnlockedAccess && silencedUsersInChannelCount >= FREE_MAX_SILENCED_USERS_PER_CHANNEL) {
                result = StreamMuteActionResult.FREE_USER_LIMIT_REACHED
                return@updateState current
            }

            val silencedUser = StreamSilencedUser(
                id = silencedUserId,
                source = source,
                channelKey = safeChannelKey,
                channelLabel = safeChannelLabel,
                senderKey = safeSenderKey,
                displayName = safeDisplayName,
                secondaryLabel = safeSecondaryLabel,
                avatarUrl = safeAvatarUrl,
                mutedAtMillis = now,
            )
            val recentUser = StreamRecentUser(
                id = silencedUser.id,
                source = source,
                channelKey = safeChannelKey,
                channelLabel = safeChannelLabel,
                senderKey = safeSenderKey,
                displayName = safeDisplayName,
                secondaryLabel = safeSecondaryLabel,
                avatarUrl = safeAvatarUrl,
                lastSeenAtMillis = now,
            )
            // The new mute goes first. Once 200 entries exist, take drops the oldest one at the
            // tail. The same sender is also pushed to the front of the recent list.
            current.copy(
                silencedUsers = (listOf(silencedUser) + current.silencedUsers.filterNot { it.id == silencedUser.id })
                    .take(MAX_SILENCED_USERS),
                recentUsers = (listOf(recentUser) + current.recentUsers.filterNot { it.id == recentUser.id })
                    .take(MAX_RECENT_USERS),
            )
        }

        return result
    }

    /**
     * The channel key is normalized with no label fallback, so a blank channel key returns
     * INVALID. INVALID is also returned when no silenced entry has the built id.
     */
    fun unmuteUser(
        source: StreamTtsSource,
        channelKey: String,
        senderKey: String,
        displayName: String? = null,
    ): StreamMuteActionResult {
        val safeChannelKey = normalizeChannelKey(channelKey, null) ?: return StreamMuteActionResult.INVALID
        val safeSenderKey = normalizeSenderKey(senderKey, displayName) ?: return StreamMuteActionResult.INVALID
        val targetId = buildUserId(source, safeChannelKey, safeSenderKey)
        var removed = false

        updateState { current ->
            removed = current.silencedUsers.any { it.id == targetId }
            current.copy(
                silencedUsers = current.silencedUsers.filterNot { it.id == targetId },
            )
        }

        return if (removed) {
            StreamMuteActionResult.UNMUTED
        } else {
            StreamMuteActionResult.INVALID
        }
    }

    /**
     * Removes every silenced user of this source and channel in one update. Recent users are left
     * as they are, and a blank key does nothing.
     */
    fun unmuteChannel(
        source: StreamTtsSource,
        channelKey: String,
    ) {
        val safeChannelKey = normalizeChannelKey(channelKey, null) ?: return
        updateState { current ->
            current.copy(
                silencedUsers = current.silencedUsers.filterNot {
                    it.source == source && it.channelKey == safeChannelKey
                },
            )
        }
    }

    /**
     * Calls init so a caller that may run before the app has set up the store can still check
     * mutes. This overload does not join loadJob, so just after the first init it reads whatever
     * _state holds at that moment.
     */
    fun isMuted(
        context: Context,
        source: StreamTtsSource,
        channelKey: String,
        senderKey: String,
        displayName: String,
    ): Boolean {
        init(context)
        return isMuted(
            source = source,
            channelKey = channelKey,
            senderKey = senderKey,
            displayName = displayName,
        )
    }

    /**
     * Unlike muteUser, the channel key is not filled from a label here. An entry stored under a
     * label-derived key therefore matches only when the caller passes that same key.
     */
    fun isMuted(
        source: StreamTtsSource,
        channelKey: String,
        senderKey: String,
        displayName: String,
    ): Boolean {
        val safeChannelKey = normalizeChannelKey(channelKey, null) ?: return false
        val safeSenderKey = normalizeSenderKey(senderKey, displayName) ?: return false
        val targetId = buildUserId(source, safeChannelKey, safeSenderKey)
        // A linear scan over at most 200 entries, using the same id format that normalized
        // rebuilds for stored entries.
        return _state.value.silencedUsers.any { it.id == targetId }
    }

    private fun updateState(transform: (StreamSilenceState) -> StreamSilenceState) {
        // The transform runs on the current value and the normalized result is published and
        // queued for persistence in one step, so every stored snapshot has passed the same caps,
        // trimming and id rebuilding as the in-memory state. Concurrent callers are not serialized
        // here; two updates racing can each read the same value and the later write wins.
        // An update waits for the first load from the database, so it neither saves a snapshot
        // without the stored rows over them nor is overwritten when the load ends.
        loadJob?.takeIf { !it.isCompleted }?.let { runBlocking { it.join() } }
        _state.value = normalized(transform(_state.value)).also { persistState(it) }
    }

    /**
     * When the storage setting turns saving off, the state still changes in memory and only the
     * write is skipped. Each call rewrites both tables in full from the given snapshot.
     */
    private fun persistState(state: StreamSilenceState) {
        if (!StorageSettingsStore.state.value.saveStreamSilence) return
        val db = database ?: return
        scope.launch {
            // Database errors are swallowed, so a failed write leaves memory and storage out of
            // step until the next successful update.
            runCatching {
                db.dao().replaceState(
                    silencedUsers = state.silencedUsers.map(::toEntity),
                    recentUsers = state.recentUsers.map(::toEntity),
                )
            }
        }
    }

    /**
     * Resets memory directly without going through updateState, so it neither waits for the load
     * nor runs normalized. Both tables are deleted even when saveStreamSilence is off.
     */
    fun clearAll() {
        _state.value = StreamSilenceState()
        val db = database ?: return
        scope.launch {
            runCatching {
                db.dao().clearSilencedUsers()
                db.dao().clearRecentUsers()
            }
        }
    }

    /**
     * Any read failure yields an empty state rather than an exception. normalized rebuilds ids and
     * reapplies the caps to whatever the rows contain.
     */
    private suspend fun refreshStateFromDatabase() {
        val db = database ?: return
        val refreshedState = runCatching {
            normalized(
                StreamSilenceState(
                    silencedUsers = db.dao().getSilencedUsers().map(::toModel),
                    recentUsers = db.dao().getRecentUsers().map(::toModel),
                ),
            )
        }.getOrDefault(StreamSilenceState())
        _state.value = refreshedState
    }

    /**
     * Imports the old JSON snapshot once. Its preferences key is removed only after replaceState
     * succeeds, so a failed import is tried again on the next init.
     */
    private suspend fun migrateLegacyStateIfNeeded() {
        val db = database ?: return
        val dao = db.dao()
        // The SharedPreferences state is only imported while the database is still empty.
        val alreadyHasData = runCatching {
            // If counting fails the tables are treated as non-empty, so an unreadable database is
            // never overwritten with the old snapshot.
            dao.countSilencedUsers() > 0 || dao.countRecentUsers() > 0
        }.getOrDefault(true)
        if (alreadyHasData) return

        // Normalized before insert so imported rows get the same ids, trimming and caps as rows
        // written later.
        val legacyState = normalized(readLegacyState())
        if (legacyState.silencedUsers.isEmpty() && legacyState.recentUsers.isEmpty()) return

        runCatching {
            dao.replaceState(
                silencedUsers = legacyState.silencedUsers.map(::toEntity),
                recentUsers = legacyState.recentUsers.map(::toEntity),
            )
        }.onSuccess {
            runCatching {
                legacyPrefs?.edit()?.remove(LEGACY_KEY_STATE)?.apply()
            }
        }
    }

    /**
     * A missing, blank or unparsable value gives an empty state, which migrateLegacyStateIfNeeded
     * then treats as nothing to import.
     */
    private fun readLegacyState(): StreamSilenceState {
        val raw = legacyPrefs?.getString(LEGACY_KEY_STATE, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return StreamSilenceState()
        return runCatching {
            val json = JSONObject(raw)
            StreamSilenceState(
                silencedUsers = readLegacySilencedUsers(json.optJSONArray("silencedUsers")),
                recentUsers = readLegacyRecentUsers(json.optJSONArray("recentUsers")),
            )
        }.getOrDefault(StreamSilenceState())
    }

    /**
     * optString returns an empty string for missing keys, so absent fields reach the normalizers
     * as blanks. Entries without a valid source or sender are skipped, a missing channel becomes
     * LEGACY_CHANNEL_KEY, and a missing mutedAtMillis becomes the current time.
     */
    private fun readLegacySilencedUsers(array: JSONArray?): List<StreamSilencedUser> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                val source = parseSource(json.optString("source")) ?: continue
                val channelKey = normalizeChannelKey(json.optString("channelKey"), json.optString("channelLabel")) ?: LEGACY_CHANNEL_KEY
                val senderKey = normalizeSenderKey(json.optString("senderKey"), json.optString("displayName")) ?: continue
                add(
                    StreamSilencedUser(
                        id = json.optString("id").ifBlank { buildUserId(source, channelKey, senderKey) },
                        source = source,
                        channelKey = channelKey,
                        channelLabel = normalizeChannelLabel(source, json.optString("channelLabel"), channelKey),
                        senderKey = senderKey,
                        displayName = json.optString("displayName").trim().ifBlank { senderKey },
                        secondaryLabel = json.optString("secondaryLabel").trim(),
                        avatarUrl = json.optString("avatarUrl").trim().ifBlank { null },
                        mutedAtMillis = json.optLong("mutedAtMillis", System.currentTimeMillis()),
                    ),
                )
            }
        }
    }

    /**
     * Same parsing as for silenced users, except that an entry with no channel key or label is
     * skipped instead of being placed under the placeholder channel.
     */
    private fun readLegacyRecentUsers(array: JSONArray?): List<StreamRecentUser> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                val source = parseSource(json.optString("source")) ?: continue
                val channelKey = normalizeChannelKey(json.optString("channelKey"), json.optString("channelLabel")) ?: continue
                val senderKey = normalizeSenderKey(json.optString("senderKey"), json.optString("displayName")) ?: continue
                add(
                    StreamRecentUser(
                        id = json.optString("id").ifBlank { buildUserId(source, channelKey, senderKey) },
                        source = source,
                        channelKey = channelKey,
                        channelLabel = normalizeChannelLabel(source, json.optString("channelLabel"), channelKey),
                        senderKey = senderKey,
                        displayName = json.optString("displayName").trim().ifBlank { senderKey },
                        secondaryLabel = json.optString("secondaryLabel").trim(),
                        avatarUrl = json.optString("avatarUrl").trim().ifBlank { null },
                        lastSeenAtMillis = json.optLong("lastSeenAtMillis", System.currentTimeMillis()),
                    ),
                )
            }
        }
    }

    /**
     * Ids are always rebuilt from source, channel key and sender key, so stored or imported ids
     * cannot disagree with the fields. distinctBy keeps the first occurrence. For silenced users
     * that means list order, which is newest mute first after muteUser.
     */
    private fun normalized(state: StreamSilenceState): StreamSilenceState {
        val normalizedSilencedUsers = state.silencedUsers.mapNotNull { user ->
            val safeSenderKey = normalizeSenderKey(user.senderKey, user.displayName) ?: return@mapNotNull null
            val safeChannelKey = normalizeChannelKey(user.channelKey, user.channelLabel) ?: LEGACY_CHANNEL_KEY
            val safeChannelLabel = normalizeChannelLabel(
                source = user.source,
                channelLabel = user.channelLabel,
                channelKey = safeChannelKey,
            )
            user.copy(
                id = buildUserId(user.source, safeChannelKey, safeSenderKey),
                channelKey = safeChannelKey,
                channelLabel = safeChannelLabel,
                senderKey = safeSenderKey,
                displayName = user.displayName.trim().ifBlank { safeSenderKey },
                secondaryLabel = user.secondaryLabel.trim(),
                avatarUrl = user.avatarUrl.orEmpty().trim().ifBlank { null },
            )
        }.distinctBy { it.id }
            .take(MAX_SILENCED_USERS)

        // Sorting before distinctBy keeps the latest sighting of each id. Example: two entries for
        // "TWITCH|foo|bob" seen at 100 and 200 leave only the one at 200.
        val normalizedRecentUsers = state.recentUsers.mapNotNull { user ->
            val safeSenderKey = normalizeSenderKey(user.senderKey, user.displayName) ?: return@mapNotNull null
            val safeChannelKey = normalizeChannelKey(user.channelKey, user.channelLabel) ?: return@mapNotNull null
            user.copy(
                id = buildUserId(user.source, safeChannelKey, safeSenderKey),
                channelKey = safeChannelKey,
                channelLabel = normalizeChannelLabel(
                    source = user.source,
                    channelLabel = user.channelLabel,
                    channelKey = safeChannelKey,
                ),
                senderKey = safeSenderKey,
                displayName = user.displayName.trim().ifBlank { safeSenderKey },
                secondaryLabel = user.secondaryLabel.trim(),
                avatarUrl = user.avatarUrl.orEmpty().trim().ifBlank { null },
            )
        }.sortedByDescending { it.lastSeenAtMillis }
            .distinctBy { it.id }
            .take(MAX_RECENT_USERS)

        return state.copy(
            silencedUsers = normalizedSilencedUsers,
            recentUsers = normalizedRecentUsers,
        )
    }

    /**
     * The source is stored by enum name, which parseSource turns back into a value when reading.
     */
    private fun toEntity(user: StreamSilencedUser): StreamSilencedUserEntity =
        StreamSilencedUserEntity(
            id = user.id,
            source = user.source.name,
            channelKey = user.channelKey,
            channelLabel = user.channelLabel,
            senderKey = user.senderKey,
            displayName = user.displayName,
            secondaryLabel = user.secondaryLabel,
            avatarUrl = user.avatarUrl,
            mutedAtMillis = user.mutedAtMillis,
        )

    private fun toEntity(user: StreamRecentUser): StreamRecentUserEntity =
        StreamRecentUserEntity(
            id = user.id,
            source = user.source.name,
            channelKey = user.channelKey,
            channelLabel = user.channelLabel,
            senderKey = user.senderKey,
            displayName = user.displayName,
            secondaryLabel = user.secondaryLabel,
            avatarUrl = user.avatarUrl,
            lastSeenAtMillis = user.lastSeenAtMillis,
        )

    /**
     * A stored source name that no longer matches an enum value is read back as TIKTOK.
     */
    private fun toModel(entity: StreamSilencedUserEntity): StreamSilencedUser =
        StreamSilencedUser(
            id = entity.id,
            source = parseSource(entity.source) ?: StreamTtsSource.TIKTOK,
            channelKey = entity.channelKey,
            channelLabel = entity.channelLabel,
            senderKey = entity.senderKey,
            displayName = entity.displayName,
            secondaryLabel = entity.secondaryLabel,
            avatarUrl = entity.avatarUrl,
            mutedAtMillis = entity.mutedAtMillis,
        )

    private fun toModel(entity: StreamRecentUserEntity): StreamRecentUser =
        StreamRecentUser(
            id = entity.id,
            source = parseSource(entity.source) ?: StreamTtsSource.TIKTOK,
            channelKey = entity.channelKey,
            channelLabel = entity.channelLabel,
            senderKey = entity.senderKey,
            displayName = entity.displayName,
            secondaryLabel = entity.secondaryLabel,
            avatarUrl = entity.avatarUrl,
            lastSeenAtMillis = entity.lastSeenAtMillis,
        )

    /**
     * valueOf is case-sensitive and throws for unknown names. runCatching turns that into null,
     * which callers either skip or replace with TIKTOK.
     */
    private fun parseSource(value: String?): StreamTtsSource? =
        runCatching {
            StreamTtsSource.valueOf(value?.trim().orEmpty())
        }.getOrNull()

    /**
     * Example: "  Alice " becomes "alice". A blank sender key with display name "Bob" becomes
     * "bob", and both blank gives null.
     */
    private fun normalizeSenderKey(senderKey: String?, displayName: String?): String? =
        senderKey.orEmpty().trim().lowercase().ifBlank {
            displayName.orEmpty().trim().lowercase().ifBlank { null }
        }

    private fun normalizeChannelKey(channelKey: String?, channelLabel: String?): String? =
        channelKey.orEmpty()
            .trim()
            .removePrefix("#")
            .removePrefix("@")
            .lowercase(Locale.getDefault())
            .ifBlank {
                channelLabel.orEmpty()
                    .trim()
                    .removePrefix("#")
                    .removePrefix("@")
                    .lowercase(Locale.getDefault())
                    .ifBlank { null }
            }

    private fun normalizeChannelLabel(
        source: StreamTtsSource,
        channelLabel: String?,
        channelKey: String,
    ): String {
        val safeLabel = channelLabel.orEmpty().trim().ifBlank { null }
        if (safeLabel != null) return safeLabel
        if (channelKey == LEGACY_CHANNEL_KEY) return LEGACY_CHANNEL_LABEL
        return when (source) {
            StreamTtsSource.TWITCH -> "#$channelKey"
            StreamTtsSource.TIKTOK -> "@$channelKey"
            else -> channelKey
        }
    }

    /**
     * Example: TWITCH, "foo", "alice" gives "TWITCH|foo|alice". The id is case-normalized through
     * the two key normalizers before it is built here.
     */
    private fun buildUserId(
        source: StreamTtsSource,
        channelKey: String,
        senderKey: String,
    ): String = "${source.name}|$channelKey|$senderKey"
}
