/*
 * Holds the stream speech settings as one StateFlow snapshot and saves it to SharedPreferences as
 * a single JSON string. Every mutator goes through updateProfile or updateState, which apply a
 * copy-based transform, normalize the result, then publish and write it, so readers of state only
 * see normalized data. init must run first to attach storage and load the saved JSON; before that,
 * changes live in memory only. readState and the read helpers tolerate missing or malformed
 * fields, and serialize writes the same shape back.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object StreamSpeechSettingsStore {
    private const val PREFS_NAME = "noti_stream_speech_settings"
    private const val KEY_STATE = "stream_speech_state"
    /**
     * Fallback activation command, used whenever a profile's prefix trims to blank.
     */
    private const val DEFAULT_STREAM_COMMAND = "!tts"

    /**
     * Null until init runs; while null, updateState changes only the in-memory flow.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Starts from the constructor defaults, so state can be read even before init loads storage.
     */
    private val _state = MutableStateFlow(StreamSpeechSettingsState())
    val state: StateFlow<StreamSpeechSettingsState> = _state.asStateFlow()

    /**
     * Can be called repeatedly: later calls keep the existing preferences and only renormalize the
     * current value, while the first call uses the application context and replaces state with
     * what was stored.
     */
    fun init(context: Context) {
        if (prefs != null) {
            _state.value = _state.value.normalized()
            return
        }
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _state.value = readState(prefs).normalized()
    }

    /**
     * Falls back to a fresh default profile when the map lacks the source, though normalization
     * keeps an entry for each source.
     */
    fun formatFor(source: StreamTtsSource): StreamSpeechFormatProfile {
        return _state.value.formatProfiles[source.name] ?: defaultStreamProfile(source)
    }

    /**
     * Lower ranks come first. Example: with order [KICK, TWITCH, TIKTOK], TIKTOK ranks 2, and a
     * source missing from the list would rank 3, after every listed one.
     */
    fun sourcePriorityRank(source: StreamTtsSource): Int {
        val rank = _state.value.sourcePriorityOrder.indexOf(source)
        return if (rank >= 0) rank else StreamTtsSource.values().size
    }

    /**
     * Stored priorities are 1 to 99; a missing entry reads as 0 and any negative value is clamped
     * to 0.
     */
    fun priorityFor(source: StreamTtsSource): Int {
        return _state.value.sourcePriorities[source.name]?.coerceAtLeast(0) ?: 0
    }

    fun prefixFor(source: StreamTtsSource, part: StreamReadPart): String {
        val format = formatFor(source)
        return when (part) {
            StreamReadPart.SOURCE -> format.sourcePrefix
            StreamReadPart.SENDER -> format.senderPrefix
            StreamReadPart.MESSAGE -> format.messagePrefix
        }
    }

    /**
     * Only edits the set; normalization then drops parts that are not in the order and restores
     * MESSAGE alone if the set ends up empty, so disabling every part still leaves one enabled.
     */
    fun setReadPartEnabled(source: StreamTtsSource, part: StreamReadPart, enabled: Boolean) {
        updateProfile(source) { profile ->
            val next = profile.enabledReadParts.toMutableSet()
            if (enabled) next.add(part) else next.remove(part)
            profile.copy(enabledReadParts = next)
        }
    }

    fun setPartPrefix(source: StreamTtsSource, part: StreamReadPart, value: String) {
        updateProfile(source) { profile ->
            when (part) {
                StreamReadPart.SOURCE -> profile.copy(sourcePrefix = value)
                StreamReadPart.SENDER -> profile.copy(senderPrefix = value)
                StreamReadPart.MESSAGE -> profile.copy(messagePrefix = value)
            }
        }
    }

    /**
     * Swaps a part with its neighbour. Example: with order [SOURCE, SENDER, MESSAGE], moving
     * MESSAGE up gives index 2, target 1 and result [SOURCE, MESSAGE, SENDER]; moving the first
     * part up or the last part down returns the profile unchanged.
     */
    fun moveReadPart(source: StreamTtsSource, part: StreamReadPart, moveUp: Boolean) {
        updateProfile(source) { profile ->
            val order = profile.readPartOrder.toMutableList()
            val index = order.indexOf(part)
            if (index < 0) return@updateProfile profile
            val targetIndex = if (moveUp) index - 1 else index + 1
            if (targetIndex !in order.indices) return@updateProfile profile
            order.removeAt(index)
            order.add(targetIndex, part)
            profile.copy(readPartOrder = order)
        }
    }

    fun setReadFullMessage(source: StreamTtsSource, enabled: Boolean) {
        updateProfile(source) { profile ->
            profile.copy(readFullMessage = enabled)
        }
    }

    /**
     * The current prefix goes through ensureStreamCommand again, so a blank prefix becomes the
     * default command when toggling.
     */
    fun setCommandActivationEnabled(source: StreamTtsSource, enabled: Boolean) {
        updateProfile(source) { profile ->
            profile.copy(
                commandActivationEnabled = enabled,
                commandActivationPrefix = ensureStreamCommand(
                    profile.commandActivationPrefix,
                    enabled
                )
            )
        }
    }

    /**
     * Input is trimmed and cut to 24 characters; blank input stores the default command instead.
     */
    fun setCommandActivationPrefix(source: StreamTtsSource, value: String) {
        updateProfile(source) { profile ->
            profile.copy(
                commandActivationPrefix = ensureStreamCommand(
                    value,
                    profile.commandActivationEnabled
                )
            )
        }
    }

    /**
     * Example: with order [TWITCH, KICK, TIKTOK], moving TWITCH down gives [KICK, TWITCH, TIKTOK],
     * while moving it up does nothing because target -1 is outside the indices.
     */
    fun moveSourcePriority(source: StreamTtsSource, moveUp: Boolean) {
        updateState { current ->
            val order = current.sourcePriorityOrder.toMutableList()
            val currentIndex = order.indexOf(source)
            if (currentIndex < 0) return@updateState current
            val targetIndex = if (moveUp) currentIndex - 1 else currentIndex + 1
            if (targetIndex !in order.indices) return@updateState current
            order.removeAt(currentIndex)
            order.add(targetIndex, source)
            current.copy(sourcePriorityOrder = order)
        }
    }

    /**
     * Priority is clamped to 0..99, and 0 deletes the entry instead of storing it, matching how
     * priorityFor reads a missing entry. Example: 150 stores 99, and -5 removes the source's
     * entry.
     */
    fun setSourcePriority(source: StreamTtsSource, priority: Int) {
        updateState { current ->
            val normalized = priority.coerceIn(0, 99)
            val priorities = current.sourcePriorities.toMutableMap()
            if (normalized == 0) priorities.remove(source.name) else priorities[source.name] = normalized
            current.copy(sourcePriorities = priorities)
        }
    }

    /**
     * Example: 5 is stored as 20 and 5000 as 1000.
     */
    fun setMaxReadCharacters(source: StreamTtsSource, value: Int) {
        updateProfile(source) { profile ->
            profile.copy(maxReadCharacters = value.coerceIn(20, 1000))
        }
    }

    /**
     * Replaces the whole blacklist: terms are trimmed, blanks and exact duplicates dropped, and
     * each term becomes a message-only rule with a new id, so earlier ids and source or sender
     * flags are not kept.
     */
    fun setBlacklistTerms(terms: List<String>) {
        updateState { current ->
            current.copy(
                blacklistRules = terms
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .map { term ->
                        StreamBlacklistRule(
                            id = UUID.randomUUID().toString(),
                            term = term,
                            matchMessage = true,
                            createdAtMillis = System.currentTimeMillis()
                        )
                    }
            )
        }
    }

    fun upsertBlacklistRule(
        ruleId: String? = null,
        term: String,
        matchSource: Boolean,
        matchSender: Boolean,
        matchMessage: Boolean
    ) {
        val normalizedTerm = term.trim()
        // Blank terms and rules with no field to match are ignored and leave state untouched.
        if (normalizedTerm.isBlank() || (!matchSource && !matchSender && !matchMessage)) return
        updateState { current ->
            val now = System.currentTimeMillis()
            // A null or blank ruleId creates a new rule; otherwise the trimmed id is reused, so
            // the filter below replaces the old entry.
            val id = ruleId?.trim().orEmpty().ifBlank { UUID.randomUUID().toString() }
            val existing = current.blacklistRules.firstOrNull { it.id == ruleId }
            // The original creation time is kept when an existing rule is edited.
            val newRule = StreamBlacklistRule(
                id = id,
                term = normalizedTerm,
                matchSource = matchSource,
                matchSender = matchSender,
                matchMessage = matchMessage,
                createdAtMillis = existing?.createdAtMillis ?: now
            )
            // The new or edited rule goes first and any rule with the same id is removed, which
            // keeps ids unique.
            current.copy(
                blacklistRules = listOf(newRule) + current.blacklistRules.filter { it.id != newRule.id }
            )
        }
    }

    fun removeBlacklistRule(ruleId: String) {
        updateState { current ->
            current.copy(blacklistRules = current.blacklistRules.filterNot { it.id == ruleId })
        }
    }

    fun upsertSpeechReplacementRule(
        ruleId: String? = null,
        source: StreamTtsSource,
        name: String,
        triggerPhrases: List<String>,
        replacementText: String,
        prefixSeparator: NotificationSpeechSeparator,
        suffixSeparator: NotificationSpeechSeparator,
        enabled: Boolean
    ) {
        // Triggers are cleaned the same way normalization cleans them, and the call is ignored if
        // no trigger or no replacement text remains.
        val cleanTriggers = triggerPhrases
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        val cleanReplacement = replacementText.trim()
        if (cleanTriggers.isEmpty() || cleanReplacement.isBlank()) return
        updateState { current ->
            val now = System.currentTimeMillis()
            val id = ruleId?.trim().orEmpty().ifBlank { UUID.randomUUID().toString() }
            val cleanName = name.trim().ifBlank { "Regla de stream" }
            val existing = current.rules.firstOrNull { it.id == ruleId }
            val newRule = StreamSpeechReplacementRule(
                id = id,
                name = cleanName,
                source = source,
                triggerPhrases = cleanTriggers,
                replacementText = cleanReplacement,
                prefixSeparator = prefixSeparator,
                suffixSeparator = suffixSeparator,
                enabled = enabled,
                createdAtMillis = existing?.createdAtMillis ?: now
            )
            // The latest upsert goes first, which matters because findMatchingSpeechReplacement
            // returns the first rule that matches.
            current.copy(
                rules = listOf(newRule) + current.rules.filter { it.id != newRule.id }
            )
        }
    }

    fun removeSpeechReplacementRule(ruleId: String) {
        updateState { current ->
            current.copy(rules = current.rules.filterNot { it.id == ruleId })
        }
    }

    fun setSpeechReplacementRuleEnabled(ruleId: String, enabled: Boolean) {
        updateState { current ->
            val updated = current.rules.map { rule ->
                if (rule.id == ruleId) rule.copy(enabled = enabled) else rule
            }
            current.copy(rules = updated)
        }
    }

    fun findMatchingSpeechReplacement(
        source: StreamTtsSource,
        messageText: String?
    ): StreamSpeechReplacementRule? {
        val normalizedMessage = normalizeMessageKey(messageText) ?: return null
        return _state.value.rules.firstOrNull { rule ->
            if (!rule.enabled || rule.source != source) return@firstOrNull false
            rule.triggerPhrases.all { trigger ->
                val normalizedTrigger = normalizeMessageKey(trigger) ?: return@all false
                normalizedMessage.contains(normalizedTrigger)
            }
        }
    }

    /**
     * Trims, collapses each run of whitespace to one space and lowercases with the default locale,
     * returning null for null or blank text. Example: "  Hola   MUNDO " becomes "hola mundo".
     */
    fun normalizeMessageKey(text: String?): String? {
        return text
            ?.trim()
            ?.replace(Regex("\\s+"), " ")
            ?.lowercase(Locale.getDefault())
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Starts from the stored profile or a default one, so editing a source with no entry creates
     * its entry.
     */
    private fun updateProfile(
        source: StreamTtsSource,
        transform: (StreamSpeechFormatProfile) -> StreamSpeechFormatProfile
    ) {
        updateState { current ->
            val existing = current.formatProfiles[source.name] ?: defaultStreamProfile(source)
            val profiles = current.formatProfiles.toMutableMap()
            profiles[source.name] = transform(existing)
            current.copy(formatProfiles = profiles)
        }
    }

    /**
     * Order matters: the state is normalized before publishing, so observers never see raw input,
     * and the same value is then persisted. apply writes asynchronously, and nothing is saved
     * while prefs is null.
     */
    private fun updateState(transform: (StreamSpeechSettingsState) -> StreamSpeechSettingsState) {
        val updated = transform(_state.value).normalized()
        _state.value = updated
        prefs?.edit()?.putString(KEY_STATE, serialize(updated).toString())?.apply()
    }

    /**
     * Enforces what readers rely on: one profile per source, rules with nonblank triggers and
     * replacement, blacklist rules with a nonblank term, at least one match field and unique ids,
     * a priority order holding each source once, and priorities in 1..99 for known sources only.
     */
    private fun StreamSpeechSettingsState.normalized(): StreamSpeechSettingsState {
        val normalizedProfiles = StreamTtsSource.values().associate { source ->
            source.name to (formatProfiles[source.name] ?: defaultStreamProfile(source))
                .normalized(source)
        }
        // Rules left with no trigger or no replacement after trimming are dropped.
        val normalizedRules = rules.mapNotNull { rule ->
            val triggers = rule.triggerPhrases
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            val replacement = rule.replacementText.trim()
            if (triggers.isEmpty() || replacement.isBlank()) {
                null
            } else {
                rule.copy(
                    name = rule.name.trim().ifBlank { "Regla de stream" },
                    triggerPhrases = triggers,
                    replacementText = replacement
                )
            }
        }
        val normalizedBlacklistRules = blacklistRules.mapNotNull { rule ->
            val term = rule.term.trim()
            if (term.isBlank()) {
                null
            } else {
                // A rule with no match flags is turned into a message match instead of being
                // dropped.
                val fallbackToMessage = !rule.matchSource && !rule.matchSender && !rule.matchMessage
                rule.copy(
                    term = term,
                    matchMessage = if (fallbackToMessage) true else rule.matchMessage
                )
            }
        }.distinctBy { it.id }
        // Appends missing sources in enum order and removes duplicates. Example: [TIKTOK] becomes
        // [TIKTOK, TWITCH, KICK].
        val normalizedSourceOrder = (sourcePriorityOrder + StreamTtsSource.values().toList()).distinct()
        val normalizedPriorities = sourcePriorities.mapNotNull { (sourceName, priority) ->
            val source = parseSource(sourceName) ?: return@mapNotNull null
            // Entries with unknown source names or priorities of 0 or less are dropped, and the
            // rest are clamped to 1..99.
            if (priority <= 0) null else source.name to priority.coerceIn(1, 99)
        }.toMap()
        return copy(
            formatProfiles = normalizedProfiles,
            rules = normalizedRules,
            blacklistRules = normalizedBlacklistRules,
            sourcePriorityOrder = normalizedSourceOrder,
            sourcePriorities = normalizedPriorities
        )
    }

    /**
     * Missing read parts are appended to the order, enabled parts outside it are dropped, and an
     * empty enabled set falls back to MESSAGE only; prefixes are trimmed and maxReadCharacters is
     * kept within 20..1000.
     */
    private fun StreamSpeechFormatProfile.normalized(source: StreamTtsSource): StreamSpeechFormatProfile {
        val normalizedOrder = (readPartOrder + StreamReadPart.values().toList()).distinct()
        val normalizedEnabled = enabledReadParts
            .filter { it in normalizedOrder }
            .toSet()
            .ifEmpty { setOf(StreamReadPart.MESSAGE) }
        return copy(
            source = source,
            enabledReadParts = normalizedEnabled,
            readPartOrder = normalizedOrder,
            sourcePrefix = sourcePrefix.trim(),
            senderPrefix = senderPrefix.trim(),
            messagePrefix = messagePrefix.trim(),
            maxReadCharacters = maxReadCharacters.coerceIn(20, 1000),
            commandActivationPrefix = ensureStreamCommand(
                commandActivationPrefix,
                commandActivationEnabled
            )
        )
    }

    /**
     * Trims, keeps at most 24 characters, and uses the default command when the result is blank.
     */
    private fun ensureStreamCommand(value: String, enabled: Boolean): String {
        val clean = value.trim().take(24)
        return when {
            clean.isNotBlank() -> clean
            else -> DEFAULT_STREAM_COMMAND
        }
    }

    /**
     * Writes one profile per source, using a default when one is missing; read parts and
     * separators are saved by key and sources by enum name, which is the form the read helpers
     * parse back.
     */
    private fun serialize(state: StreamSpeechSettingsState): JSONObject {
        val root = JSONObject()
        val profileArray = JSONArray()
        StreamTtsSource.values().forEach { source ->
            val profile = state.formatProfiles[source.name] ?: defaultStreamProfile(source)
            val item = JSONObject().apply {
                put("source", source.name)
                put("enabledReadParts", JSONArray().apply {
                    profile.enabledReadParts.forEach { put(it.key) }
                })
                put("readPartOrder", JSONArray().apply {
                    profile.readPartOrder.forEach { put(it.key) }
                })
                put("sourcePrefix", profile.sourcePrefix)
                put("senderPrefix", profile.senderPrefix)
                put("messagePrefix", profile.messagePrefix)
                put("readFullMessage", profile.readFullMessage)
                put("maxReadCharacters", profile.maxReadCharacters)
                put("commandActivationEnabled", profile.commandActivationEnabled)
                put("commandActivationPrefix", profile.commandActivationPrefix)
            }
            profileArray.put(item)
        }
        root.put("formatProfiles", profileArray)
        root.put("rules", JSONArray().apply {
            state.rules.forEach { rule ->
                put(JSONObject().apply {
                    put("id", rule.id)
                    put("name", rule.name)
                    put("source", rule.source.name)
                    put("triggerPhrases", JSONArray().apply { rule.triggerPhrases.forEach { put(it) } })
                    put("replacementText", rule.replacementText)
                    put("prefixSeparator", rule.prefixSeparator.key)
                    put("suffixSeparator", rule.suffixSeparator.key)
                    put("enabled", rule.enabled)
                    put("createdAtMillis", rule.createdAtMillis)
                })
            }
        })
        root.put("blacklistRules", JSONArray().apply {
            state.blacklistRules.forEach { rule ->
                put(JSONObject().apply {
                    put("id", rule.id)
                    put("term", rule.term)
                    put("matchSource", rule.matchSource)
                    put("matchSender", rule.matchSender)
                    put("matchMessage", rule.matchMessage)
                    put("createdAtMillis", rule.createdAtMillis)
                })
            }
        })
        root.put("sourcePriorityOrder", JSONArray().apply {
            state.sourcePriorityOrder.forEach { put(it.name) }
        })
        // Keys are source names and values are the stored priorities.
        root.put("sourcePriorities", JSONObject().apply {
            state.sourcePriorities.forEach { (source, priority) ->
                put(source, priority)
            }
        })
        return root
    }

    /**
     * A missing or blank stored string, or any parse failure, yields a default state instead of an
     * exception; the caller normalizes whatever is returned.
     */
    private fun readState(prefs: SharedPreferences?): StreamSpeechSettingsState {
        val raw = prefs?.getString(KEY_STATE, null)?.trim().orEmpty()
        if (raw.isBlank()) return StreamSpeechSettingsState()
        return try {
            val root = JSONObject(raw)
            // The flat blacklistTerms array only matters when blacklistRules is absent, and then
            // each term becomes a message rule.
            StreamSpeechSettingsState(
                formatProfiles = readProfiles(root.optJSONArray("formatProfiles")),
                rules = readRules(root.optJSONArray("rules")),
                blacklistRules = readBlacklistRules(
                    root.optJSONArray("blacklistRules"),
                    readStringList(root.optJSONArray("blacklistTerms"))
                ),
                sourcePriorityOrder = readSourceOrder(root.optJSONArray("sourcePriorityOrder")),
                sourcePriorities = readSourcePriorities(root.optJSONObject("sourcePriorities"))
            )
        } catch (_: Exception) {
            StreamSpeechSettingsState()
        }
    }

    /**
     * A missing array gives all defaults. Entries with a missing or unknown source are skipped,
     * empty enabled parts fall back to all three parts, and an empty order falls back to the enum
     * order.
     */
    private fun readProfiles(array: JSONArray?): Map<String, StreamSpeechFormatProfile> {
        if (array == null) {
            return defaultStreamProfiles()
        }
        val profiles = mutableMapOf<String, StreamSpeechFormatProfile>()
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            val source = parseSource(obj.optString("source")) ?: continue
            profiles[source.name] = StreamSpeechFormatProfile(
                source = source,
                enabledReadParts = readPartSet(obj.optJSONArray("enabledReadParts"))
                    .ifEmpty { setOf(StreamReadPart.SOURCE, StreamReadPart.SENDER, StreamReadPart.MESSAGE) },
                readPartOrder = readPartList(obj.optJSONArray("readPartOrder"))
                    .ifEmpty { StreamReadPart.values().toList() },
                sourcePrefix = obj.optString("sourcePrefix", ""),
                senderPrefix = obj.optString("senderPrefix", ""),
                messagePrefix = obj.optString("messagePrefix", ""),
                readFullMessage = obj.optBoolean("readFullMessage", true),
                maxReadCharacters = obj.optInt("maxReadCharacters", 240),
                commandActivationEnabled = obj.optBoolean("commandActivationEnabled", false),
                commandActivationPrefix = obj.optString("commandActivationPrefix", DEFAULT_STREAM_COMMAND)
            )
        }
        // Map addition lets parsed profiles replace the defaults that have the same source name.
        return defaultStreamProfiles() + profiles
    }

    /**
     * Entries without a known source are skipped. A missing id gets a new UUID, which stays stable
     * only once the state is saved again, and unknown separator keys fall back to PERIOD.
     */
    private fun readRules(array: JSONArray?): List<StreamSpeechReplacementRule> {
        if (array == null) return emptyList()
        val parsed = mutableListOf<StreamSpeechReplacementRule>()
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            val source = parseSource(obj.optString("source")) ?: continue
            val triggerPhrases = mutableListOf<String>()
            val phraseArray = obj.optJSONArray("triggerPhrases")
            if (phraseArray != null) {
                for (i in 0 until phraseArray.length()) {
                    val phrase = phraseArray.optString(i).trim()
                    if (phrase.isNotBlank()) triggerPhrases.add(phrase)
                }
            }
            parsed.add(
                StreamSpeechReplacementRule(
                    id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                    name = obj.optString("name", "Regla de stream"),
                    source = source,
                    triggerPhrases = triggerPhrases,
                    replacementText = obj.optString("replacementText", ""),
                    prefixSeparator = NotificationSpeechSeparator.fromKey(
                        obj.optString("prefixSeparator")
                    ) ?: NotificationSpeechSeparator.PERIOD,
                    suffixSeparator = NotificationSpeechSeparator.fromKey(
                        obj.optString("suffixSeparator")
                    ) ?: NotificationSpeechSeparator.PERIOD,
                    enabled = obj.optBoolean("enabled", true),
                    createdAtMillis = obj.optLong("createdAtMillis", System.currentTimeMillis())
                )
            )
        }
        return parsed
    }

    private fun readPartSet(array: JSONArray?): Set<StreamReadPart> = readPartList(array).toSet()

    /**
     * Unknown keys are skipped, and duplicates are removed while keeping first positions.
     */
    private fun readPartList(array: JSONArray?): List<StreamReadPart> {
        if (array == null) return emptyList()
        val parts = mutableListOf<StreamReadPart>()
        for (index in 0 until array.length()) {
            StreamReadPart.fromKey(array.optString(index))?.let(parts::add)
        }
        return parts.distinct()
    }

    private fun readStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val terms = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim()
            if (value.isNotBlank()) terms.add(value)
        }
        return terms.distinct()
    }

    /**
     * When a stored rule sets no match flag, matchMessage is forced to true, as normalization also
     * does.
     */
    private fun readBlacklistRules(
        array: JSONArray?,
        fallbackTerms: List<String>
    ): List<StreamBlacklistRule> {
        if (array == null) {
            return fallbackTerms.map { term ->
                StreamBlacklistRule(
                    id = UUID.randomUUID().toString(),
                    term = term,
                    matchMessage = true,
                    createdAtMillis = System.currentTimeMillis()
                )
            }
        }
        val parsed = mutableListOf<StreamBlacklistRule>()
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            val term = obj.optString("term").trim()
            if (term.isBlank()) continue
            parsed.add(
                StreamBlacklistRule(
                    id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                    term = term,
                    matchSource = obj.optBoolean("matchSource", false),
                    matchSender = obj.optBoolean("matchSender", false),
                    matchMessage = obj.optBoolean("matchMessage", true)
                        .let { bodyEnabled ->
                            val noneEnabled = !obj.optBoolean("matchSource", false) &&
                                !obj.optBoolean("matchSender", false) &&
                                !bodyEnabled
                            if (noneEnabled) true else bodyEnabled
                        },
                    createdAtMillis = obj.optLong("createdAtMillis", System.currentTimeMillis())
                )
            )
        }
        return parsed
    }

    /**
     * Returns null for null, blank or unknown names, because valueOf throws and the failure is
     * caught; matching is case-sensitive after trimming.
     */
    private fun parseSource(value: String?): StreamTtsSource? = runCatching {
        StreamTtsSource.valueOf(value?.trim().orEmpty())
    }.getOrNull()

    /**
     * A missing array gives the enum order; otherwise unknown names are skipped, and the list may
     * be partial until normalization appends the missing sources.
     */
    private fun readSourceOrder(array: JSONArray?): List<StreamTtsSource> {
        if (array == null) return StreamTtsSource.values().toList()
        val parsed = mutableListOf<StreamTtsSource>()
        for (index in 0 until array.length()) {
            parseSource(array.optString(index))?.let(parsed::add)
        }
        return parsed.distinct()
    }

    /**
     * Example: {TWITCH: 150, KICK: 0, FOO: 5} yields {TWITCH: 99}.
     */
    private fun readSourcePriorities(json: JSONObject?): Map<String, Int> {
        if (json == null) return emptyMap()
        val result = mutableMapOf<String, Int>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val source = parseSource(key) ?: continue
            val priority = json.optInt(key, 0).coerceIn(0, 99)
            if (priority > 0) result[source.name] = priority
        }
        return result
    }

    private fun defaultStreamProfile(source: StreamTtsSource): StreamSpeechFormatProfile {
        return StreamSpeechFormatProfile(source = source)
    }
}

/**
 * Builds one default profile per source, keyed by enum name.
 */
internal fun defaultStreamProfiles(): Map<String, StreamSpeechFormatProfile> =
    StreamTtsSource.entries.associate { source -> source.name to StreamSpeechFormatProfile(source) }
