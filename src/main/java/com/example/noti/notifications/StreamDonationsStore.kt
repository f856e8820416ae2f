/*
 * Keeps an observable, in-memory list of gift senders for each streaming source and channel, backs
 * it with a Room table, and answers whether a sender has donated on a channel. init opens the
 * database once and starts a background job. That job first copies any old SharedPreferences JSON
 * into an empty table, then loads the rows into the state flow. recordDonation goes through
 * updateState, which waits for that job, applies the change and normalizes the list. Normalizing
 * rebuilds ids from source, channel and sender, sorts newest first, drops duplicate ids and caps
 * the list at 500. The result is published, and persistState rewrites the whole table on the IO
 * scope when the storage setting allows.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object StreamDonationsStore {
    private const val LEGACY_PREFS_NAME = "noti_stream_donations"
    private const val LEGACY_KEY_STATE = "stream_donations_state"
    /**
     * The cap is applied after sorting newest first, so the entries with the oldest donation times
     * are the ones dropped.
     */
    private const val MAX_ENTRIES = 500
    private const val DATABASE_NAME = "noti_stream_donations.db"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later loads and saves
     * can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val persistLock = Mutex()
    private val _state = MutableStateFlow(StreamDonationsState())
    val state: StateFlow<StreamDonationsState> = _state.asStateFlow()

    /**
     * database stays null until init. Storage-touching methods return early while it is null, so
     * any change made before init lives only in memory.
     */
    private var database: StreamDonationsDatabase? = null
    private var legacyPrefs: SharedPreferences? = null
    private var loadJob: Job? = null

    fun init(context: Context) {
        // The database check makes init idempotent, so the context overloads can call it on every
        // use and only the first call does the setup.
        if (database != null) return

        val appContext = context.applicationContext
        // The settings store is initialized here because persistState reads its state before every
        // save.
        StorageSettingsStore.init(appContext)
        legacyPrefs = appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        database = Room.databaseBuilder(
            appContext,
            StreamDonationsDatabase::class.java,
            DATABASE_NAME
        ).build()

        // Migration runs before the refresh in the same coroutine, so rows copied from the legacy
        // prefs are part of the first load.
        loadJob = scope.launch {
            migrateLegacyStateIfNeeded()
            refreshStateFromDatabase()
        }
    }

    fun recordDonation(context: Context, item: StreamTtsItem) {
        init(context)
        recordDonation(item)
    }

    fun recordDonation(item: StreamTtsItem) {
        // Only items whose kind equals "gift", in any case, count. Items with a blank streamer
        // label, or with both sender key and sender label blank, are ignored without error.
        if (!item.kind.equals("gift", ignoreCase = true)) return
        val channelKey = normalizeChannelKey(item.streamerLabel) ?: return
        val senderKey = normalizeSenderKey(item.senderKey, item.senderLabel) ?: return
        // Example: source TWITCH, streamer "#MyChan" and sender key " Bob " give the id
        // "TWITCH|mychan|bob".
        val entryId = buildEntryId(item.source, channelKey, senderKey)
        val displayName = item.senderLabel.trim().ifBlank { senderKey }
        val lastDonationText = item.text.trim().ifBlank { "Donacion detectada" }
        val channelLabel = channelLabelFor(item.source, channelKey)
        val nowMillis = System.currentTimeMillis()

        updateState { state ->
            val existing = state.entries.firstOrNull { it.id == entryId }
            // A repeat donor keeps the stored id and source, gets one more in the count, and takes
            // the newest labels, text and time.
            val updated = if (existing != null) {
                existing.copy(
                    channelLabel = channelLabel,
                    displayName = displayName,
                    donationCount = existing.donationCount + 1,
                    lastDonationText = lastDonationText,
                    lastDonatedAtMillis = nowMillis
                )
            } else {
                StreamDonationEntry(
                    id = entryId,
                    source = item.source,
                    channelKey = channelKey,
                    channelLabel = channelLabel,
                    senderKey = senderKey,
                    displayName = displayName,
                    donationCount = 1,
                    lastDonationText = lastDonationText,
                    lastDonatedAtMillis = nowMillis
                )
            }
            // The updated entry replaces any older copy. Its time of nowMillis sorts it to the
            // top, and normalized later repeats the sort and cap.
            state.copy(
                entries = (listOf(updated) + state.entries.filter { it.id != updated.id })
                    .sortedByDescending { it.lastDonatedAtMillis }
                    .take(MAX_ENTRIES)
            )
        }
    }

    fun hasDonationAccess(
        context: Context,
        source: StreamTtsSource,
        channelKey: String,
        senderKey: String,
        displayName: String
    ): Boolean {
        init(context)
        return hasDonationAccess(source, channelKey, senderKey, displayName)
    }

    /**
     * Reads the current state without joining loadJob. Until the first load ends, stored rows are
     * not in the list, so they answer false.
     */
    fun hasDonationAccess(
        source: StreamTtsSource,
        channelKey: String,
        senderKey: String,
        displayName: String
    ): Boolean {
        // Keys go through the same normalization as recordDonation, so "@Chan" with sender "BOB"
        // finds the entry recorded for "chan" and "bob".
        val normalizedChannelKey = normalizeChannelKey(channelKey) ?: return false
        val normalizedSenderKey = normalizeSenderKey(senderKey, displayName) ?: return false
        val entryId = buildEntryId(source, normalizedChannelKey, normalizedSenderKey)
        return _state.value.entries.any { it.id == entryId }
    }

    /**
     * Memory is emptied at once. The table rows are deleted in the background, and a failed delete
     * is ignored.
     */
    fun clearAll() {
        _state.value = StreamDonationsState()
        val db = database ?: return
        scope.launch {
            runCatching { db.dao().clearAll() }
        }
    }

    private fun updateState(transform: (StreamDonationsState) -> StreamDonationsState) {
        // Every update passes through normalized, so ids are rebuilt and duplicates are dropped
        // before the state is published or saved.
        // An update waits for the first load from the database, so it neither saves a snapshot
        // without the stored rows over them nor is overwritten when the load ends.
        loadJob?.takeIf { !it.isCompleted }?.let { runBlocking { it.join() } }
        // transform receives the latest published value. Its result is normalized, so callers need
        // not sort, dedupe or cap.
        val normalized = normalized(transform(_state.value))
        _state.value = normalized
        persistState()
    }

    private fun persistState() {
        // When saving is turned off in the storage settings, changes stay in memory and the table
        // keeps whatever rows it had.
        if (!StorageSettingsStore.state.value.saveStreamDonations) return
        val db = database ?: return
        scope.launch {
            // Saves run one at a time and each reads the in-memory state as it starts, so a save
            // that runs late still writes the newest state, never an older one over it.
            persistLock.withLock {
                val state = _state.value
                runCatching {
                    val dao = db.dao()
                    // The table is cleared and then refilled with every entry, so entries dropped
                    // by the cap or by clearing also leave the disk.
                    dao.clearAll()
                    if (state.entries.isNotEmpty()) {
                        dao.upsertAll(state.entries.map { it.toEntity() })
                    }
                }
            }
        }
    }

    private suspend fun refreshStateFromDatabase() {
        val db = database ?: return
        // A failed read gives an empty list instead of ending the load job with an exception.
        val loaded = runCatching {
            db.dao().getAll().map { it.toModel() }
        }.getOrDefault(emptyList())
        // Loaded rows are normalized too, so ids are rebuilt and the 500 cap holds even if the
        // table has more rows.
        _state.value = normalized(StreamDonationsState(entries = loaded))
    }

    // Copies the old SharedPreferences JSON into the database once, only while the table is empty.
    private suspend fun migrateLegacyStateIfNeeded() {
        val db = database ?: return
        // A failed count defaults to 1, so migration is skipped rather than writing into a table
        // whose contents are unknown.
        val existingRows = runCatching { db.dao().countAll() }.getOrDefault(1)
        if (existingRows > 0) return

        val migrated = normalized(readLegacyState())
        // If nothing valid can be read, the legacy key is left as it is.
        if (migrated.entries.isEmpty()) return

        val inserted = runCatching {
            db.dao().upsertAll(migrated.entries.map { it.toEntity() })
        }.isSuccess
        // The legacy key is removed only after the insert succeeds, so a failed insert leaves the
        // JSON to be tried on a later init.
        if (!inserted) return

        runCatching {
            legacyPrefs?.edit()?.remove(LEGACY_KEY_STATE)?.apply()
        }
    }

    private fun readLegacyState(): StreamDonationsState {
        // Missing prefs or a missing key yield an empty payload, and so an empty state.
        val payload = legacyPrefs?.getString(LEGACY_KEY_STATE, null)?.trim().orEmpty()
        if (payload.isBlank()) return StreamDonationsState()

        // JSON that fails to parse yields an empty state instead of an exception.
        return runCatching {
            val root = JSONObject(payload)
            normalized(
                StreamDonationsState(
                    entries = root.optJSONArray("entries")?.toDonationEntries().orEmpty()
                )
            )
        }.getOrDefault(StreamDonationsState())
    }

    /**
     * Objects with an unknown source name, a blank channel key, or a blank senderKey and
     * displayName are skipped. Other blank fields get the same defaults that recordDonation uses.
     */
    private fun JSONArray.toDonationEntries(): List<StreamDonationEntry> {
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val source = item.optString("source").trim()
                    .let { value -> runCatching { StreamTtsSource.valueOf(value) }.getOrNull() }
                    ?: continue
                val rawChannelKey = item.optString("channelKey")
                val channelKey = normalizeChannelKey(rawChannelKey) ?: continue
                val senderKey = normalizeSenderKey(item.optString("senderKey"), item.optString("displayName"))
                    ?: continue
                add(
                    StreamDonationEntry(
                        id = item.optString("id").trim().ifBlank { buildEntryId(source, channelKey, senderKey) },
                        source = source,
                        channelKey = channelKey,
                        channelLabel = item.optString("channelLabel").trim().ifBlank { channelLabelFor(source, channelKey) },
                        senderKey = senderKey,
                        displayName = item.optString("displayName").trim().ifBlank { senderKey },
                        donationCount = item.optInt("donationCount").coerceAtLeast(1),
                        lastDonationText = item.optString("lastDonationText").trim().ifBlank { "Donacion detectada" },
                        lastDonatedAtMillis = item.optLong("lastDonatedAtMillis").takeIf { it > 0L }
                            ?: System.currentTimeMillis()
                    )
                )
            }
        }
    }

    /**
     * The id is always rebuilt from the normalized keys, so a stored id that disagrees with its
     * source, channel and sender is replaced.
     */
    private fun normalized(state: StreamDonationsState): StreamDonationsState {
        val entries = state.entries.mapNotNull { entry ->
            val channelKey = normalizeChannelKey(entry.channelKey) ?: return@mapNotNull null
            val senderKey = normalizeSenderKey(entry.senderKey, entry.displayName) ?: return@mapNotNull null
            entry.copy(
                id = buildEntryId(entry.source, channelKey, senderKey),
                channelKey = channelKey,
                channelLabel = entry.channelLabel.trim().ifBlank { channelLabelFor(entry.source, channelKey) },
                senderKey = senderKey,
                displayName = entry.displayName.trim().ifBlank { senderKey },
                donationCount = entry.donationCount.coerceAtLeast(1),
                lastDonationText = entry.lastDonationText.trim().ifBlank { "Donacion detectada" }
            )
        }.sortedByDescending { it.lastDonatedAtMillis }
            .distinctBy { it.id }
            .take(MAX_ENTRIES)
        return state.copy(entries = entries)
    }

    private fun StreamDonationEntry.toEntity(): StreamDonationEntity {
        return StreamDonationEntity(
            id = id,
            source = source.name,
            channelKey = channelKey,
            channelLabel = channelLabel,
            senderKey = senderKey,
            displayName = displayName,
            donationCount = donationCount,
            lastDonationText = lastDonationText,
            lastDonatedAtMillis = lastDonatedAtMillis
        )
    }

    /**
     * A source name that matches no enum value falls back to TIKTOK.
     */
    private fun StreamDonationEntity.toModel(): StreamDonationEntry {
        return StreamDonationEntry(
            id = id,
            source = runCatching { StreamTtsSource.valueOf(source.trim()) }.getOrDefault(StreamTtsSource.TIKTOK),
            channelKey = channelKey,
            channelLabel = channelLabel,
            senderKey = senderKey,
            displayName = displayName,
            donationCount = donationCount,
            lastDonationText = lastDonationText,
            lastDonatedAtMillis = lastDonatedAtMillis
        )
    }

    private fun buildEntryId(source: StreamTtsSource, channelKey: String, senderKey: String): String {
        // The parts are joined with "|" in the fixed order source, channel, sender.
        return "${source.name}|$channelKey|$senderKey"
    }

    private fun normalizeChannelKey(channelKey: String?): String? {
        // Only one leading "#" and then one leading "@" are removed. The rest is lowercased with
        // the default locale, so "#MyChan" becomes "mychan".
        val trimmed = channelKey?.trim()
            ?.removePrefix("#")
            ?.removePrefix("@")
            ?.lowercase(Locale.getDefault())
            .orEmpty()
        return trimmed.takeIf { it.isNotBlank() }
    }

    private fun normalizeSenderKey(senderKey: String?, displayName: String?): String? {
        val fromKey = senderKey?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        // A non-blank sender key wins. The display name is used only when the key is blank, and
        // null means neither gives a key.
        if (fromKey.isNotBlank()) return fromKey
        val fromName = displayName?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        return fromName.takeIf { it.isNotBlank() }
    }

    private fun channelLabelFor(source: StreamTtsSource, channelKey: String): String {
        return when (source) {
            StreamTtsSource.TIKTOK -> "@$channelKey"
            StreamTtsSource.TWITCH -> "#$channelKey"
            StreamTtsSource.KICK -> channelKey
        }
    }
}
