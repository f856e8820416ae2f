/*
 * Keeps the user's sound-event rules, which pair app packages and a command phrase with a sound,
 * and plays the matching sound when a notification or stream message contains that phrase. Rules
 * and the volume used while speech is playing live in a StateFlow and are saved as one JSON string
 * in SharedPreferences. Every change goes through updateState, which normalizes, saves and then
 * publishes. Incoming items are matched against the rules the subscription allows, checked against
 * a 60-second list of recent triggers, and played through a single MediaPlayer. Each entry point
 * calls init first, so preferences are loaded before any rule is read.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONArray
import org.json.JSONObject

object SoundEventSettingsStore {
    private const val PREFS_NAME = "noti_sound_events"
    private const val KEY_STATE = "sound_events_state"
    private const val STREAM_PACKAGE_PREFIX = "stream:"
    /**
     * A trigger key seen again within this many milliseconds (one minute) is not played a second
     * time.
     */
    private const val TRIGGER_DEDUP_WINDOW_MILLIS = 60_000L
    private const val EVENT_VOLUME_NORMAL = 1f

    private val _state = MutableStateFlow(SoundEventSettingsState())
    val state: StateFlow<SoundEventSettingsState> = _state.asStateFlow()

    private val _playbackState = MutableStateFlow(SoundEventPlaybackState())
    val playbackState: StateFlow<SoundEventPlaybackState> = _playbackState.asStateFlow()

    /**
     * Stays null until init runs; until then updateState changes only the in-memory state and
     * nothing is saved.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Only one sound plays at a time; each new playback stops and releases the player held here
     * first.
     */
    private var activePlayer: MediaPlayer? = null
    /**
     * Keeps init from launching a second collector on the speech state each time it is called.
     */
    private var ttsObserverStarted = false
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the scope, and Main.immediate
     * runs volume updates on the main thread.
     */
    private val observerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Ordered newest first and oldest last, so pruning removes expired entries from the back.
     */
    private val recentTriggers = ArrayDeque<RecentTrigger>()

    fun init(context: Context) {
        // The speech observer is started before the prefs check, so it starts on the first call
        // even though later calls return early.
        if (!ttsObserverStarted) {
            ttsObserverStarted = true
            observerScope.launch {
                NotificationTtsSpeaker.speechState.collectLatest { isSpeaking ->
                    updateActivePlayerVolume(isSpeaking)
                }
            }
        }
        if (prefs != null) return
        val localPrefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = localPrefs
        // Stored data is normalized on load, so rules saved without a sound URI or command are
        // dropped before anyone sees them.
        _state.value = readState(localPrefs).normalized()
    }

    fun upsertRule(
        ruleId: String? = null,
        name: String,
        packageNames: List<String>,
        appLabels: List<String>,
        commandText: String,
        soundUri: String,
        soundLabel: String,
        enabled: Boolean = true
    ) {
        // The input is cleaned the same way normalized() cleans it; a blank command, a blank sound
        // URI or no usable package makes the call return silently with nothing saved.
        val safeName = name.trim().ifBlank { "Evento de sonido" }
        val safePackages = packageNames
            .mapNotNull { it.trim().takeIf { trimmed -> trimmed.isNotBlank() } }
            .distinct()
        val safeLabels = appLabels
            .mapNotNull { it.trim().takeIf { trimmed -> trimmed.isNotBlank() } }
            .distinct()
        val safeCommand = commandText.trim().takeIf { it.isNotBlank() } ?: return
        val safeSoundUri = soundUri.trim().takeIf { it.isNotBlank() } ?: return
        if (safePackages.isEmpty()) return

        updateState { current ->
            val now = System.currentTimeMillis()
            // A missing or blank id creates a new rule; an existing id replaces that rule and
            // keeps its original creation time.
            val safeId = ruleId?.trim().takeIf { !it.isNullOrBlank() } ?: UUID.randomUUID().toString()
            val nextRule = SoundEventRule(
                id = safeId,
                name = safeName,
                packageNames = safePackages,
                appLabels = safeLabels.ifEmpty { safePackages },
                commandText = safeCommand,
                soundUri = safeSoundUri,
                soundLabel = soundLabel.trim().ifBlank { "Sonido local" },
                enabled = enabled,
                createdAtMillis = current.rules.firstOrNull { it.id == ruleId }?.createdAtMillis ?: now
            )
            // The saved rule is moved to the front of the list, so the list is ordered by most
            // recent save, and the free tier's five-rule limit keeps the newest.
            current.copy(rules = listOf(nextRule) + current.rules.filterNot { it.id == nextRule.id })
        }
    }

    fun setEventVolumeWhileTtsPercent(volumePercent: Int) {
        // Values are clamped to 10–100, so 5 is stored as 10 and 150 as 100.
        updateState { current ->
            current.copy(eventVolumeWhileTtsPercent = volumePercent.coerceIn(10, 100))
        }
        // Applies the new level to a sound that is already playing, rather than waiting for the
        // next speech change.
        updateActivePlayerVolume(NotificationTtsSpeaker.speechState.value)
    }

    fun removeRule(ruleId: String) {
        // Stops whatever sound is playing, even if it belongs to a different rule.
        stopActivePlayback()
        updateState { current ->
            current.copy(rules = current.rules.filterNot { it.id == ruleId })
        }
    }

    fun playRule(context: Context, rule: SoundEventRule) {
        playUri(context, rule.soundUri)
    }

    fun playSoundUri(context: Context, soundUri: String) {
        playUri(context, soundUri)
    }

    /**
     * Stream sources are matched through a fake package name: a source named ABC becomes
     * "stream:abc", which rules can list next to real app packages.
     */
    fun streamPackageName(source: StreamTtsSource): String =
        "$STREAM_PACKAGE_PREFIX${source.name.lowercase(Locale.ROOT)}"

    fun isStreamPackageName(packageName: String): Boolean =
        packageName.startsWith(STREAM_PACKAGE_PREFIX, ignoreCase = true)

    fun stopActivePlayback() {
        runCatching { activePlayer?.stop() }
        runCatching { activePlayer?.release() }
        activePlayer = null
        _playbackState.value = SoundEventPlaybackState()
    }

    fun handleNotification(context: Context, item: NotificationItem) {
        // Both stores are initialized here so that matching sees saved rules and the current
        // subscription features.
        init(context)
        SubscriptionStore.init(context)
        val event = findMatchingRule(
            packageName = item.packageName,
            messageKey = item.key,
            title = item.title,
            sender = item.sender,
            text = item.text,
            rules = effectiveRules()
        ) ?: return
        // The item's posted time is used as the clock for both the duplicate check and the stored
        // trigger.
        if (shouldSuppressTrigger(event.triggerKey, item.postedAtMillis)) return
        rememberTrigger(event.triggerKey, item.postedAtMillis)
        playUri(context, event.rule.soundUri)
    }

    fun handleStreamEvent(context: Context, item: StreamTtsItem) {
        init(context)
        SubscriptionStore.init(context)
        // Stream items carry no posted time, so the current wall-clock time drives duplicate
        // detection.
        val nowMillis = System.currentTimeMillis()
        val event = findMatchingRule(
            packageName = streamPackageName(item.source),
            messageKey = "${item.source.name}|${item.streamerLabel}|${item.messageId}",
            title = item.source.label,
            sender = item.senderLabel,
            text = item.text,
            rules = effectiveRules()
        ) ?: return
        if (shouldSuppressTrigger(event.triggerKey, nowMillis)) return
        rememberTrigger(event.triggerKey, nowMillis)
        playUri(context, event.rule.soundUri)
    }

    private fun findMatchingRule(
        packageName: String,
        messageKey: String,
        title: String?,
        sender: String?,
        text: String?,
        rules: List<SoundEventRule>
    ): MatchedSoundEvent? {
        // Title, sender and text are joined with spaces and lowercased, so a command can match
        // across fields: title "Ana" plus text "hola" gives "ana hola", which contains the command
        // "ana hola".
        val fullMessage = buildList {
            title?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
            sender?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
            text?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
        }.joinToString(" ").lowercase(Locale.getDefault()).trim()
        // With no text to search there is nothing for a command to match.
        if (fullMessage.isBlank()) return null

        // Longest command wins; among equal lengths the oldest rule is kept.
        return rules
            .asSequence()
            .filter { it.enabled }
            .filter { rule -> rule.packageNames.any { it == packageName } }
            .filter { rule ->
                val command = rule.commandText.trim().lowercase(Locale.getDefault())
                // Matching is a case-insensitive substring test; with "hola mundo amigos", both
                // "hola" and "hola mundo" match, and the longer one is chosen.
                command.isNotBlank() && fullMessage.contains(command)
            }
            .maxWithOrNull(
                compareBy<SoundEventRule> { it.commandText.length }
                    .thenByDescending { it.createdAtMillis }
            )
            ?.let { rule ->
                val triggerKey = "command|${rule.id}|$packageName|$messageKey|$fullMessage"
                MatchedSoundEvent(rule = rule, triggerKey = triggerKey)
            }
    }

    /**
     * Pruning first means a key older than the window no longer blocks a replay.
     */
    private fun shouldSuppressTrigger(triggerKey: String, nowMillis: Long): Boolean {
        pruneRecentTriggers(nowMillis)
        return recentTriggers.any { it.key == triggerKey }
    }

    private fun rememberTrigger(triggerKey: String, nowMillis: Long) {
        pruneRecentTriggers(nowMillis)
        recentTriggers.addFirst(RecentTrigger(key = triggerKey, atMillis = nowMillis))
    }

    private fun pruneRecentTriggers(nowMillis: Long) {
        // An entry exactly 60_000 ms old is kept and one 60_001 ms old is removed; the loop stops
        // at the first entry still inside the window, so it expects entries to be added in time
        // order.
        while (recentTriggers.isNotEmpty() && nowMillis - recentTriggers.last().atMillis > TRIGGER_DEDUP_WINDOW_MILLIS) {
            recentTriggers.removeLast()
        }
    }

    private fun playUri(context: Context, uriString: String) {
        // An unparseable URI silently skips playback.
        val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return
        val appContext = context.applicationContext
        runCatching {
            // The previous player is released before the new one is created, even if creation then
            // fails.
            stopActivePlayback()
            // MediaPlayer.create returns null when the source cannot be prepared; because
            // runCatching is inline, this return leaves playUri before any state is set.
            val player = MediaPlayer.create(appContext, uri) ?: return
            activePlayer = player
            _playbackState.value = SoundEventPlaybackState(activeSoundUri = uriString)
            // The starting volume is set from the current speech state, so a sound that begins
            // while speech is playing starts at the lowered level.
            updateActivePlayerVolume(NotificationTtsSpeaker.speechState.value)
            player.setOnCompletionListener { completedPlayer ->
                completedPlayer.release()
                // The identity check stops a player that has already been replaced from clearing
                // the newer player's state.
                if (activePlayer === completedPlayer) {
                    activePlayer = null
                    _playbackState.value = SoundEventPlaybackState()
                }
            }
            player.setOnErrorListener { errorPlayer, _, _ ->
                errorPlayer.release()
                if (activePlayer === errorPlayer) {
                    activePlayer = null
                    _playbackState.value = SoundEventPlaybackState()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.start()
        }.onFailure {
            // Any exception during setup or start reports that nothing is playing.
            _playbackState.value = SoundEventPlaybackState()
        }
    }

    private fun updateActivePlayerVolume(isTtsSpeaking: Boolean) {
        val volume = if (isTtsSpeaking) {
            // A stored 50 gives 0.5f while speech is playing; with no speech, the sound plays at
            // full volume.
            _state.value.eventVolumeWhileTtsPercent.coerceIn(10, 100) / 100f
        } else {
            EVENT_VOLUME_NORMAL
        }
        runCatching { activePlayer?.setVolume(volume, volume) }
    }

    private fun effectiveRules(): List<SoundEventRule> {
        // The limits are applied only to the list used for matching; stored rules keep all their
        // packages and entries.
        val canUseMultipleEvents = SubscriptionStore.hasFeature(SubscriptionFeature.MULTIPLE_SOUND_EVENTS)
        val canUseMultiApp = SubscriptionStore.hasFeature(SubscriptionFeature.MULTI_APP_SOUND_EVENTS)
        val baseRules = _state.value.rules.let { rules ->
            if (canUseMultipleEvents) rules else rules.take(5)
        }
        return baseRules.map { rule ->
            if (canUseMultiApp) {
                rule
            } else {
                // Without the multi-app feature, each rule matches only its first package.
                rule.copy(
                    packageNames = rule.packageNames.take(1),
                    appLabels = rule.appLabels.take(1)
                )
            }
        }
    }

    private fun updateState(transform: (SoundEventSettingsState) -> SoundEventSettingsState) {
        val current = _state.value
        // The transform's result is always normalized before it is saved or published.
        val normalized = transform(current).normalized()
        // apply() writes to disk in the background; the flow is updated right after, without
        // waiting for the write.
        prefs?.edit()?.putString(KEY_STATE, serialize(normalized).toString())?.apply()
        _state.value = normalized
    }

    private fun SoundEventSettingsState.normalized(): SoundEventSettingsState {
        val safeVolume = eventVolumeWhileTtsPercent.coerceIn(10, 100)
        // Rules missing a command, a sound URI or any package are dropped here, even if they were
        // loaded or built elsewhere.
        val normalizedRules = rules.mapNotNull { rule ->
            val safePackages = rule.packageNames
                .mapNotNull { it.trim().takeIf { trimmed -> trimmed.isNotBlank() } }
                .distinct()
            val safeLabels = rule.appLabels
                .mapNotNull { it.trim().takeIf { trimmed -> trimmed.isNotBlank() } }
                .distinct()
            val safeCommand = rule.commandText.trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val safeSoundUri = rule.soundUri.trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            if (safePackages.isEmpty()) return@mapNotNull null
            rule.copy(
                name = rule.name.trim().ifBlank { "Evento de sonido" },
                packageNames = safePackages,
                appLabels = safeLabels.ifEmpty { safePackages },
                commandText = safeCommand,
                soundUri = safeSoundUri,
                soundLabel = rule.soundLabel.trim().ifBlank { "Sonido local" }
            )
        }.distinctBy { it.id }
        return copy(rules = normalizedRules, eventVolumeWhileTtsPercent = safeVolume)
    }

    /**
     * Writes the same keys readState and readRules read back; the legacy top-level keys are never
     * written again.
     */
    private fun serialize(settings: SoundEventSettingsState): JSONObject = JSONObject().apply {
        put("eventVolumeWhileTtsPercent", settings.eventVolumeWhileTtsPercent)
        put(
            "rules",
            JSONArray().apply {
                settings.rules.forEach { rule ->
                    put(
                        JSONObject().apply {
                            put("id", rule.id)
                            put("name", rule.name)
                            put("packageNames", JSONArray(rule.packageNames))
                            put("appLabels", JSONArray(rule.appLabels))
                            put("commandText", rule.commandText)
                            put("soundUri", rule.soundUri)
                            put("soundLabel", rule.soundLabel)
                            put("enabled", rule.enabled)
                            put("createdAtMillis", rule.createdAtMillis)
                        }
                    )
                }
            }
        )
    }

    private fun readState(prefs: SharedPreferences?): SoundEventSettingsState {
        // A missing or blank stored string gives the default state, with no rules and the class's
        // default volume.
        val raw = prefs?.getString(KEY_STATE, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: return SoundEventSettingsState()
        return try {
            val json = JSONObject(raw)
            // Top-level package and label keys from an older single-app format fill in rules that
            // have no arrays of their own.
            val legacyPackageName = json.optString("selectedPackageName", null)?.trim()?.takeIf { it.isNotBlank() }
            val legacyAppLabel = json.optString("selectedAppLabel", null)?.trim()?.takeIf { it.isNotBlank() }
            SoundEventSettingsState(
                rules = readRules(json.optJSONArray("rules"), legacyPackageName, legacyAppLabel),
                eventVolumeWhileTtsPercent = json.optInt("eventVolumeWhileTtsPercent", 50).coerceIn(10, 100)
            )
        } catch (_: Exception) {
            SoundEventSettingsState()
        }
    }

    private fun readRules(
        array: JSONArray?,
        legacyPackageName: String?,
        legacyAppLabel: String?
    ): List<SoundEventRule> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                val item = array.optJSONObject(i) ?: continue
                val fallbackPackages = buildList {
                    val packageArray = item.optJSONArray("packageNames")
                    if (packageArray != null) {
                        for (j in 0 until packageArray.length()) {
                            packageArray.optString(j, null)?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
                        }
                    } else {
                        legacyPackageName?.takeIf { it.isNotBlank() }?.let(::add)
                    }
                }.toList()
                val fallbackLabels = buildList {
                    val labelArray = item.optJSONArray("appLabels")
                    if (labelArray != null) {
                        for (j in 0 until labelArray.length()) {
                            labelArray.optString(j, null)?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
                        }
                    } else {
                        legacyAppLabel?.takeIf { it.isNotBlank() }?.let(::add)
                    }
                }.toList()
                val commandText = item.optString("commandText", null)?.trim()
                // Rules with no package or command cannot be matched, so they are left out here.
                if (fallbackPackages.isEmpty() || commandText.isNullOrBlank()) continue
                add(
                    SoundEventRule(
                        id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        name = item.optString("name", "Evento de sonido"),
                        packageNames = fallbackPackages,
                        appLabels = fallbackLabels.ifEmpty { fallbackPackages },
                        commandText = commandText,
                        soundUri = item.optString("soundUri", ""),
                        soundLabel = item.optString("soundLabel", "Sonido local"),
                        enabled = item.optBoolean("enabled", true),
                        createdAtMillis = item.optLong("createdAtMillis", System.currentTimeMillis())
                    )
                )
            }
        }
    }

    /**
     * Carries the chosen rule together with the key used to detect duplicate triggers.
     */
    private data class MatchedSoundEvent(
        val rule: SoundEventRule,
        val triggerKey: String
    )

    /**
     * Records when a trigger key last fired, for the one-minute duplicate window.
     */
    private data class RecentTrigger(
        val key: String,
        val atMillis: Long
    )
}
