/*
 * Holds the notification reading and filtering preferences as one immutable state object,
 * published through a StateFlow and saved as a single JSON string in SharedPreferences. Every
 * public setter passes a transform to updateState, which runs the result through normalized,
 * publishes it and writes the serialized JSON. Ignore rules, speech replacement rules, blacklist
 * rules and blocked-notification records are lists inside the same state. Lookup methods read the
 * current value without locking. init must run first to load the saved state and set the debug
 * flag; updates made before it change only memory and are not saved.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import com.example.noti.subscription.SubscriptionStore
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object NotificationPremiumSettingsStore {
    /**
     * All settings live as one JSON string under KEY_STATE in this private preferences file, so
     * every change rewrites the whole object.
     */
    private const val PREFS_NAME = "noti_premium_settings"
    private const val KEY_STATE = "premium_state"
    /**
     * Applied both when a blocked notification is recorded and inside normalized, so the history
     * list never holds more than this many entries.
     */
    private const val MAX_BLOCKED_RECORDS = 100
    /**
     * Used when no command prefix is stored, and whenever a given prefix is blank after trimming.
     */
    private const val DEFAULT_NOTIFICATION_COMMAND = "!noti"

    /**
     * Always holds a normalized state: init and updateState both pass values through normalized
     * before assigning them here, and collectors of state see every assignment.
     */
    private val _state = MutableStateFlow(NotificationPremiumSettingsState())
    val state: StateFlow<NotificationPremiumSettingsState> = _state.asStateFlow()
    /**
     * Taken from the app's debuggable flag in init; normalized ORs it into premiumUnlocked, and
     * readState uses it as the default when the stored JSON has no premiumUnlocked key.
     */
    private var debugUnlocked = false

    /**
     * Stays null until the first init call; while it is null, updateState changes only the
     * in-memory state and writes nothing.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Can be called more than once: only the first call opens the preferences and loads the stored
     * JSON, and later calls just re-normalize the state already in memory.
     */
    fun init(context: Context) {
        // Set before anything else, because readState and normalized both read it to decide
        // premiumUnlocked.
        debugUnlocked = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (prefs != null) {
            // A repeat call does not reload from disk; it re-normalizes so the refreshed debug
            // flag reaches premiumUnlocked.
            _state.value = normalized(_state.value)
            return
        }
        // Uses the application context, so the stored preferences object does not hold on to the
        // caller's Activity.
        prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The loaded state goes through normalized here but is not written back until the first
        // updateState call.
        _state.value = normalized(readState(prefs))
    }

    fun resolveAppLabel(
        packageName: String,
        fallbackLabel: String
    ): String {
        // A stored alias wins only when it is non-blank after trimming; otherwise the caller's
        // label is returned. Example: alias "  " for a package yields fallbackLabel.
        return _state.value.appAliases[packageName]
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: fallbackLabel
    }

    fun setAppAlias(
        packageName: String,
        alias: String
    ) {
        // Setting a blank or whitespace-only alias removes the package's entry instead of storing
        // an empty name.
        updateState { current ->
            val normalizedAlias = alias.trim()
            current.copy(
                appAliases = current.appAliases
                    .toMutableMap()
                    .apply {
                        if (normalizedAlias.isBlank()) {
                            remove(packageName)
                        } else {
                            put(packageName, normalizedAlias)
                        }
                    }
            )
        }
    }

    /**
     * Inserts a new speech rule or replaces the one with the same id, keeping that rule's original
     * creation time. A null or blank ruleId creates a new rule with a random UUID.
     */
    fun upsertSpeechReplacementRule(
        ruleId: String? = null,
        name: String,
        packageName: String?,
        triggerPhrases: List<String>,
        replacementText: String,
        prefixSeparator: NotificationSpeechSeparator,
        suffixSeparator: NotificationSpeechSeparator,
        enabled: Boolean
    ) {
        // A blank package becomes null, which findMatchingSpeechReplacement treats as "any app".
        val normalizedPackage = packageName?.trim()?.takeIf { it.isNotBlank() }
        val normalizedPhrases = triggerPhrases
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        val normalizedReplacement = replacementText.trim()
        // Invalid input is dropped before updateState, so nothing is saved. Example: triggers ["
        // ", ""] trim to an empty list and the call returns without changes.
        if (normalizedPhrases.isEmpty() || normalizedReplacement.isBlank()) return

        updateState { current ->
            val normalizedName = name.trim().ifBlank { "Regla de mensaje" }
            val now = System.currentTimeMillis()
            // A non-blank ruleId is used trimmed; null or blank gets a new UUID.
            val resolvedId = ruleId?.trim()?.takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString()
            // Looks up the earlier rule by ruleId as passed, to carry over its createdAtMillis;
            // with no match the rule gets the current time.
            val previousRule = current.speechReplacementRules.firstOrNull { it.id == ruleId }
            val updatedRule = NotificationSpeechReplacementRule(
                id = resolvedId,
                name = normalizedName,
                packageName = normalizedPackage,
                triggerPhrases = normalizedPhrases,
                replacementText = normalizedReplacement,
                prefixSeparator = prefixSeparator,
                suffixSeparator = suffixSeparator,
                enabled = enabled,
                createdAtMillis = previousRule?.createdAtMillis ?: now
            )
            // The saved rule goes first and any older copy with the same id is removed. Because
            // matching takes the first hit, the most recently saved rule wins over older ones that
            // also match.
            current.copy(
                speechReplacementRules = buildList {
                    add(updatedRule)
                    addAll(current.speechReplacementRules.filterNot { it.id == updatedRule.id })
                }
            )
        }
    }

    /**
     * An unknown id leaves the list unchanged, but the state is still re-normalized and saved.
     */
    fun removeSpeechReplacementRule(ruleId: String) {
        updateState { current ->
            current.copy(
                speechReplacementRules = current.speechReplacementRules.filterNot { it.id == ruleId }
            )
        }
    }

    /**
     * Only the enabled flag changes; the rule keeps its list position and other fields.
     */
    fun setSpeechReplacementRuleEnabled(
        ruleId: String,
        enabled: Boolean
    ) {
        updateState { current ->
            current.copy(
                speechReplacementRules = current.speechReplacementRules.map { rule ->
                    if (rule.id == ruleId) {
                        rule.copy(enabled = enabled)
                    } else {
                        rule
                    }
                }
            )
        }
    }

    /**
     * Returns the first enabled rule whose package filter allows packageName and all of whose
     * trigger phrases occur in the message. A null or blank message returns null before any rule
     * is checked.
     */
    fun findMatchingSpeechReplacement(
        packageName: String,
        messageText: String?
    ): NotificationSpeechReplacementRule? {
        // The message and each trigger are normalized the same way (trimmed, runs of whitespace
        // collapsed, lowercased), so matching ignores case and spacing.
        val normalizedMessage = normalizeMessageKey(messageText) ?: return null
        return _state.value.speechReplacementRules.firstOrNull { rule ->
            if (!rule.enabled) {
                return@firstOrNull false
            }

            // A rule with a null package applies to every app; otherwise the package must match
            // exactly.
            if (rule.packageName != null && rule.packageName != packageName) {
                return@firstOrNull false
            }

            // All triggers must match (AND), as plain substrings. Example: message "Tu  Pedido ha
            // llegado" becomes "tu pedido ha llegado"; triggers ["pedido", "llegado"] both occur,
            // so the rule matches, and "pedido" would also match inside "pedidos".
            rule.triggerPhrases.all { trigger ->
                normalizeMessageKey(trigger)?.let { normalizedTrigger ->
                    normalizedMessage.contains(normalizedTrigger)
                } ?: false
            }
        }
    }

    fun setReadPartEnabled(
        part: NotificationReadPart,
        enabled: Boolean
    ) {
        // Turning off the last enabled part does not leave the set empty: normalized puts MESSAGE
        // back in.
        updateState { current ->
            current.copy(
                enabledReadParts = current.enabledReadParts.toMutableSet().apply {
                    if (enabled) add(part) else remove(part)
                }
            )
        }
    }

    /**
     * The when covers all four parts with no else branch, so a new NotificationReadPart value will
     * not compile here until it is given a prefix field.
     */
    fun prefixFor(part: NotificationReadPart): String {
        val state = _state.value
        return when (part) {
            NotificationReadPart.APP -> state.appPrefix
            NotificationReadPart.TITLE -> state.titlePrefix
            NotificationReadPart.SENDER -> state.senderPrefix
            NotificationReadPart.MESSAGE -> state.messagePrefix
        }
    }

    fun setPartPrefix(
        part: NotificationReadPart,
        value: String
    ) {
        // The prefix is stored exactly as given, without trimming; normalized copies it unchanged
        // too.
        updateState { current ->
            when (part) {
                NotificationReadPart.APP -> current.copy(appPrefix = value)
                NotificationReadPart.TITLE -> current.copy(titlePrefix = value)
                NotificationReadPart.SENDER -> current.copy(senderPrefix = value)
                NotificationReadPart.MESSAGE -> current.copy(messagePrefix = value)
            }
        }
    }

    /**
     * Swaps the part with its neighbor in readPartOrder. Example: order [A, B, C, D], moving C up:
     * index 2, target 1, giving [A, C, B, D].
     */
    fun moveReadPart(
        part: NotificationReadPart,
        moveUp: Boolean
    ) {
        updateState { current ->
            val order = current.readPartOrder.toMutableList()
            val index = order.indexOf(part)
            // Both early returns give back the current state, which updateState still normalizes
            // and saves.
            if (index < 0) return@updateState current
            val targetIndex = if (moveUp) index - 1 else index + 1
            // Moving the first part up (target -1) or the last part down (target = size) is a
            // no-op.
            if (targetIndex !in order.indices) return@updateState current
            // Removing before inserting is correct for both directions, because targetIndex points
            // at the neighbor's slot and the list shrinks by one at index first.
            order.removeAt(index)
            order.add(targetIndex, part)
            current.copy(readPartOrder = order)
        }
    }

    /**
     * Out-of-range values are clamped, not rejected. Example: 15 is stored as 10 and 1 as 2;
     * normalized applies the same bounds to loaded data.
     */
    fun setPerSenderSpamThreshold(value: Int) {
        updateState { it.copy(perSenderSpamThreshold = value.coerceIn(2, 10)) }
    }

    /**
     * Clamped to 0 through 10000; normalized clamps stored values to the same range.
     */
    fun setQueueDelayMs(value: Int) {
        updateState { it.copy(queueDelayMs = value.coerceIn(0, 10_000)) }
    }

    fun setApplyNotificationPriorities(enabled: Boolean) {
        updateState { it.copy(applyNotificationPriorities = enabled) }
    }

    fun setOnlyReadPrioritizedItems(enabled: Boolean) {
        updateState { it.copy(onlyReadPrioritizedItems = enabled) }
    }

    fun setPrioritizeStreamsWhenActive(enabled: Boolean) {
        updateState { it.copy(prioritizeStreamsWhenActive = enabled) }
    }

    fun setInterruptForHighPriority(enabled: Boolean) {
        updateState { it.copy(interruptForHighPriority = enabled) }
    }

    fun setReadFullMessage(enabled: Boolean) {
        updateState { it.copy(readFullMessage = enabled) }
    }

    /**
     * Clamped to 20 through 1000, the same bounds normalized enforces.
     */
    fun setMaxReadCharacters(value: Int) {
        updateState { it.copy(maxReadCharacters = value.coerceIn(20, 1_000)) }
    }

    /**
     * Also re-runs the stored prefix through ensureNotificationCommand, so a blank prefix becomes
     * the default command when the toggle is flipped.
     */
    fun setCommandActivationEnabled(enabled: Boolean) {
        updateState { current ->
            current.copy(
                commandActivationEnabled = enabled,
                commandActivationPrefix = ensureNotificationCommand(
                    prefix = current.commandActivationPrefix,
                    enabled = enabled
                )
            )
        }
    }

    /**
     * The prefix is trimmed and cut to 24 characters, and a blank value falls back to the default
     * command. Example: "  !leer  " is stored as "!leer".
     */
    fun setCommandActivationPrefix(value: String) {
        updateState { current ->
            current.copy(
                commandActivationPrefix = ensureNotificationCommand(
                    prefix = value,
                    enabled = current.commandActivationEnabled
                )
            )
        }
    }

    fun setAntiSpamExperimentalEnabled(enabled: Boolean) {
        updateState { it.copy(antiSpamExperimentalEnabled = enabled) }
    }

    fun setGroupSimilarMessagesEnabled(enabled: Boolean) {
        updateState { it.copy(groupSimilarMessagesEnabled = enabled) }
    }

    fun setPerSenderMuteMinutes(value: Int) {
        // Clamped to 1 through 240 minutes here and in normalized.
        updateState { it.copy(perSenderMuteMinutes = value.coerceIn(1, 240)) }
    }

    fun setGlobalSpamThreshold(value: Int) {
        // Clamped to 2 through 20 here and in normalized.
        updateState { it.copy(globalSpamThreshold = value.coerceIn(2, 20)) }
    }

    /**
     * Clamped to 1 through 240 minutes here and in normalized.
     */
    fun setGlobalMuteMinutes(value: Int) {
        updateState { it.copy(globalMuteMinutes = value.coerceIn(1, 240)) }
    }

    /**
     * Replaces the whole blacklist: all existing rules are dropped and each distinct trimmed term
     * gets a new rule with a fresh UUID and timestamp. Only matchMessage is set explicitly; the
     * other match flags take the rule class's defaults.
     */
    fun setNotificationBlacklistTerms(terms: List<String>) {
        updateState { current ->
            val normalizedTerms = terms
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            current.copy(
                notificationBlacklistRules = normalizedTerms.map { term ->
                    NotificationBlacklistRule(
                        id = java.util.UUID.randomUUID().toString(),
                        term = term,
                        matchMessage = true,
                        createdAtMillis = System.currentTimeMillis()
                    )
                }
            )
        }
    }

    /**
     * Inserts or replaces a blacklist rule by id, keeping the earlier creation time when one
     * exists.
     */
    fun upsertNotificationBlacklistRule(
        ruleId: String? = null,
        term: String,
        matchApp: Boolean,
        matchTitle: Boolean,
        matchSender: Boolean,
        matchMessage: Boolean
    ) {
        val normalizedTerm = term.trim()
        // A blank term is dropped without saving anything.
        if (normalizedTerm.isBlank()) return
        // A rule that targets no field is rejected here, before updateState.
        if (!matchApp && !matchTitle && !matchSender && !matchMessage) return
        updateState { current ->
            val resolvedId = ruleId?.trim()?.takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString()
            // The lookup uses ruleId as passed; with no match, the current time becomes
            // createdAtMillis.
            val previous = current.notificationBlacklistRules.firstOrNull { it.id == ruleId }
            val updated = NotificationBlacklistRule(
                id = resolvedId,
                term = normalizedTerm,
                matchApp = matchApp,
                matchTitle = matchTitle,
                matchSender = matchSender,
                matchMessage = matchMessage,
                createdAtMillis = previous?.createdAtMillis ?: System.currentTimeMillis()
            )
            current.copy(
                notificationBlacklistRules = buildList {
                    // The updated rule moves to the front and any older copy with the same id is
                    // removed.
                    add(updated)
                    addAll(current.notificationBlacklistRules.filterNot { it.id == updated.id })
                }
            )
        }
    }

    fun removeNotificationBlacklistRule(ruleId: String) {
        updateState { current ->
            current.copy(
                notificationBlacklistRules = current.notificationBlacklistRules.filterNot { it.id == ruleId }
            )
        }
    }

    fun setReadEmojis(enabled: Boolean) {
        updateState { it.copy(readEmojis = enabled) }
    }

    fun setEmojiReplacement(value: String) {
        // All replacement texts and labels are stored trimmed.
        updateState { it.copy(emojiReplacement = value.trim()) }
    }

    fun setReadUrls(enabled: Boolean) {
        updateState { it.copy(readUrls = enabled) }
    }

    fun setUrlReplacement(value: String) {
        updateState { it.copy(urlReplacement = value.trim()) }
    }

    fun setReplacePhoneNumbers(enabled: Boolean) {
        updateState { it.copy(replacePhoneNumbers = enabled) }
    }

    fun setPhoneReplacement(value: String) {
        updateState { it.copy(phoneReplacement = value.trim()) }
    }

    fun setCleanWeirdChars(enabled: Boolean) {
        updateState { it.copy(cleanWeirdChars = enabled) }
    }

    fun setCollapsePunctuation(enabled: Boolean) {
        updateState { it.copy(collapsePunctuation = enabled) }
    }

    fun setShortenLongNumbers(enabled: Boolean) {
        updateState { it.copy(shortenLongNumbers = enabled) }
    }

    fun setLongNumberMinDigits(value: Int) {
        // Clamped to 20 through 200 digits here and in normalized.
        updateState { it.copy(longNumberMinDigits = value.coerceIn(20, 200)) }
    }

    fun setLongNumberReplacement(value: String) {
        updateState { it.copy(longNumberReplacement = value.trim()) }
    }

    fun setHideCodesOrIds(enabled: Boolean) {
        updateState { it.copy(hideCodesOrIds = enabled) }
    }

    fun setCodeReplacement(value: String) {
        updateState { it.copy(codeReplacement = value.trim()) }
    }

    fun setAnonymizeSenders(enabled: Boolean) {
        updateState { it.copy(anonymizeSenders = enabled) }
    }

    fun setAnonymousSenderLabel(value: String) {
        updateState { it.copy(anonymousSenderLabel = value.trim()) }
    }

    fun setDropIgnoredNotifications(enabled: Boolean) {
        updateState { it.copy(dropIgnoredNotifications = enabled) }
    }

    /**
     * Adds a manual ignore rule, or refreshes an existing one with the same package, sender key
     * and notification key. Null fields act as wildcards when findMatchingIgnoreRule checks the
     * rule. Manual rules are created with no expiry.
     */
    fun addManualIgnore(
        packageName: String?,
        senderLabel: String?,
        notificationKey: String? = null,
        pinned: Boolean = false
    ) {
        val now = System.currentTimeMillis()
        // The sender key comes from AppFilterStore.normalizeSenderKey, the same call
        // findMatchingIgnoreRule uses on incoming items, so stored and live keys are built the
        // same way.
        val senderKey = AppFilterStore.normalizeSenderKey(senderLabel)
        val normalizedPackage = packageName?.trim()?.takeIf { it.isNotBlank() }
        val normalizedNotificationKey = notificationKey?.trim()?.takeIf { it.isNotBlank() }
        // At least one criterion is required; without one the rule would match every notification.
        if (normalizedPackage == null && senderKey == null && normalizedNotificationKey == null) return
        updateState { current ->
            val existing = current.ignoreRules.firstOrNull {
                it.manual &&
                    it.packageName == normalizedPackage &&
                    it.senderKey == senderKey &&
                    it.notificationKey == normalizedNotificationKey &&
                    it.messageKey == null
            }
            if (existing != null) {
                current.copy(
                    ignoreRules = current.ignoreRules.map { rule ->
                        if (rule.id == existing.id) {
                            // The label is replaced only by a non-blank new one, and pinned can
                            // only switch on here: calling again with pinned = false does not
                            // unpin.
                            rule.copy(
                                senderLabel = senderLabel?.trim()?.takeIf { it.isNotBlank() } ?: rule.senderLabel,
                                pinned = pinned || rule.pinned
                            )
                        } else {
                            rule
                        }
                    }
                )
            } else {
                // The count covers every rule for the package, manual and automatic, including
                // expired automatic ones that clearExpiredIgnores has not removed yet. The limit
                // applies only when creating a new rule, not when refreshing one, and rules with a
                // null package are not counted.
                val isSubscribed = SubscriptionStore.state.value.hasUnlockedAccess
                // Without unlocked access, at most 10 ignore rules per app are allowed.
                if (
                    !isSubscribed &&
                    normalizedPackage != null &&
                    current.ignoreRules.count { it.packageName == normalizedPackage } >= 10
                ) {
                    // When the limit is reached, nothing is added and no error is reported; the
                    // unchanged state is still saved.
                    current
                } else {
                    // New rules are put at the front, so findMatchingIgnoreRule checks them before
                    // older rules.
                    current.copy(
                        ignoreRules = buildList {
                            add(
                                NotificationIgnoreRule(
                                    id = java.util.UUID.randomUUID().toString(),
                                    packageName = normalizedPackage,
                                    senderKey = senderKey,
                                    senderLabel = senderLabel?.trim()?.takeIf { it.isNotBlank() },
                                    notificationKey = normalizedNotificationKey,
                                    messageKey = null,
                                    reason = "Silenciado manualmente",
                                    createdAtMillis = now,
                                    expiresAtMillis = null,
                                    pinned = pinned,
                                    manual = true
                                )
                            )
                            addAll(current.ignoreRules)
                        }
                    )
                }
            }
        }
    }

    /**
     * Creates or extends an automatic ignore rule for one sender in one app. If no usable sender
     * key can be built, the call does nothing.
     */
    fun addAutoIgnoreForSender(
        packageName: String,
        senderLabel: String?,
        reason: String,
        expiresAtMillis: Long
    ) {
        val senderKey = AppFilterStore.normalizeSenderKey(senderLabel) ?: return
        updateState { current ->
            val existing = current.ignoreRules.firstOrNull {
                !it.manual &&
                    it.packageName == packageName &&
                    it.senderKey == senderKey &&
                    it.messageKey == null
            }
            val updatedRules = if (existing == null) {
                buildList {
                    add(
                        NotificationIgnoreRule(
                            id = java.util.UUID.randomUUID().toString(),
                            packageName = packageName,
                            senderKey = senderKey,
                            senderLabel = senderLabel?.trim()?.takeIf { it.isNotBlank() },
                            notificationKey = null,
                            messageKey = null,
                            reason = reason,
                            createdAtMillis = System.currentTimeMillis(),
                            expiresAtMillis = expiresAtMillis,
                            pinned = false,
                            manual = false
                        )
                    )
                    addAll(current.ignoreRules)
                }
            } else {
                current.ignoreRules.map { rule ->
                    if (rule.id == existing.id) {
                        // The expiry only moves later. Example: existing expiry 1000 and new 800
                        // gives max(1000, 800) = 1000; a null existing expiry gives max(800, 800)
                        // = 800. The reason is always overwritten with the latest one.
                        rule.copy(
                            senderLabel = senderLabel?.trim()?.takeIf { it.isNotBlank() } ?: rule.senderLabel,
                            reason = reason,
                            expiresAtMillis = max(rule.expiresAtMillis ?: expiresAtMillis, expiresAtMillis)
                        )
                    } else {
                        rule
                    }
                }
            }
            current.copy(ignoreRules = updatedRules)
        }
    }

    /**
     * Creates or extends an automatic ignore rule for an exact message text from any app and any
     * sender.
     */
    fun addAutoIgnoreForMessage(
        messageText: String?,
        reason: String,
        expiresAtMillis: Long
    ) {
        // The key uses the default, non-grouping normalization, matching what
        // findMatchingIgnoreRule computes from item.text; blank text gives no key and no rule.
        val messageKey = normalizeMessageKey(messageText) ?: return
        updateState { current ->
            val existing = current.ignoreRules.firstOrNull {
                // Only automatic, sender-less rules with the same message key are refreshed,
                // mirroring the shape of the rule this method creates.
                !it.manual &&
                    it.messageKey == messageKey &&
                    it.senderKey == null
            }
            val updatedRules = if (existing == null) {
                buildList {
                    add(
                        NotificationIgnoreRule(
                            id = java.util.UUID.randomUUID().toString(),
                            packageName = null,
                            senderKey = null,
                            senderLabel = null,
                            notificationKey = null,
                            messageKey = messageKey,
                            reason = reason,
                            createdAtMillis = System.currentTimeMillis(),
                            expiresAtMillis = expiresAtMillis,
                            pinned = false,
                            manual = false
                        )
                    )
                    addAll(current.ignoreRules)
                }
            } else {
                current.ignoreRules.map { rule ->
                    if (rule.id == existing.id) {
                        // As in addAutoIgnoreForSender, the expiry is the later of the old and new
                        // values.
                        rule.copy(
                            reason = reason,
                            expiresAtMillis = max(rule.expiresAtMillis ?: expiresAtMillis, expiresAtMillis)
                        )
                    } else {
                        rule
                    }
                }
            }
            current.copy(ignoreRules = updatedRules)
        }
    }

    fun removeIgnoreRule(ruleId: String) {
        updateState { current ->
            current.copy(
                ignoreRules = current.ignoreRules.filterNot { it.id == ruleId }
            )
        }
    }

    /**
     * Flips the pin; an unknown id changes nothing but still triggers a save.
     */
    fun toggleIgnoreRulePinned(ruleId: String) {
        updateState { current ->
            current.copy(
                ignoreRules = current.ignoreRules.map { rule ->
                    if (rule.id == ruleId) {
                        rule.copy(pinned = !rule.pinned)
                    } else {
                        rule
                    }
                }
            )
        }
    }

    /**
     * Removes automatic rules whose expiry is at or before nowMillis. Manual rules stay whatever
     * their expiry, and pinning does not keep an expired automatic rule.
     */
    fun clearExpiredIgnores(nowMillis: Long = System.currentTimeMillis()) {
        updateState { current ->
            current.copy(
                ignoreRules = current.ignoreRules.filterNot {
                    // A rule with no expiry makes the let yield null, and null == true is false,
                    // so such rules are kept.
                    !it.manual && it.expiresAtMillis?.let { expires -> expires <= nowMillis } == true
                }
            )
        }
    }

    /**
     * Returns the first rule, in list order, whose every non-null criterion matches the item; null
     * criteria act as wildcards. Newly added rules sit at the front, so they are checked first.
     */
    fun findMatchingIgnoreRule(
        item: NotificationItem,
        nowMillis: Long = System.currentTimeMillis()
    ): NotificationIgnoreRule? {
        val senderKey = AppFilterStore.normalizeSenderKey(item.sender)
        val messageKey = normalizeMessageKey(item.text)
        return _state.value.ignoreRules.firstOrNull { rule ->
            if (!rule.manual && rule.expiresAtMillis != null && rule.expiresAtMillis <= nowMillis) {
                return@firstOrNull false
            }
            if (rule.packageName != null && rule.packageName != item.packageName) return@firstOrNull false
            // When the item has no usable sender, senderKey is null, so any rule that needs a
            // sender fails here.
            if (rule.senderKey != null && rule.senderKey != senderKey) return@firstOrNull false
            if (rule.notificationKey != null && rule.notificationKey != item.key) return@firstOrNull false
            // Message keys are compared exactly after normalization. Example: "Hola  Mundo" and
            // "hola mundo" give the same key, but "hola mundo!" does not.
            if (rule.messageKey != null && rule.messageKey != messageKey) return@firstOrNull false
            true
        }
    }

    /**
     * Adds an entry to the blocked-notification history, or refreshes a matching one. Kept entries
     * are limited to MAX_BLOCKED_RECORDS.
     */
    fun recordBlockedNotification(
        item: NotificationItem,
        reason: String,
        blockedUntilMillis: Long? = null
    ) {
        val normalizedSender = item.sender?.trim()?.takeIf { it.isNotBlank() }
        // The preview collapses whitespace and keeps at most 120 characters; null or blank text
        // gives a null preview.
        val normalizedPreview = item.text
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.take(120)
        // A missing, zero or negative post time is replaced by the current time.
        val actualTimestamp = item.postedAtMillis?.takeIf { it > 0L } ?: System.currentTimeMillis()
        updateState { current ->
            val existing = current.blockedRecords.firstOrNull {
                it.packageName == item.packageName &&
                    it.senderLabel == normalizedSender &&
                    it.messagePreview == normalizedPreview &&
                    it.reason == reason
            }
            val updatedRecords = if (existing == null) {
                buildList {
                    add(
                        BlockedNotificationRecord(
                            id = java.util.UUID.randomUUID().toString(),
                            packageName = item.packageName,
                            senderLabel = normalizedSender,
                            messagePreview = normalizedPreview,
                            reason = reason,
                            atMillis = actualTimestamp,
                            blockedUntilMillis = blockedUntilMillis,
                            pinned = false
                        )
                    )
                    addAll(current.blockedRecords)
                }
            } else {
                // A repeat keeps its list position and pin state; only its time is updated, and
                // the blocked-until value is replaced only when a new one is given.
                current.blockedRecords.map { record ->
                    if (record.id == existing.id) {
                        record.copy(
                            atMillis = actualTimestamp,
                            blockedUntilMillis = blockedUntilMillis ?: record.blockedUntilMillis
                        )
                    } else {
                        record
                    }
                }
            }
            // New records are prepended, so the cut drops the oldest entries at the tail; pinning
            // does not protect a record from this cut.
            current.copy(
                blockedRecords = updatedRecords.take(MAX_BLOCKED_RECORDS)
            )
        }
    }

    fun toggleBlockedRecordPinned(recordId: String) {
        updateState { current ->
            current.copy(
                blockedRecords = current.blockedRecords.map { record ->
                    if (record.id == recordId) {
                        record.copy(pinned = !record.pinned)
                    } else {
                        record
                    }
                }
            )
        }
    }

    /**
     * Only pinned records are kept.
     */
    fun clearBlockedRecords() {
        updateState { current ->
            current.copy(
                blockedRecords = current.blockedRecords.filter { it.pinned }
            )
        }
    }

    /**
     * Builds the comparison key for message text: trim, collapse whitespace and lowercase with the
     * device's default locale. It returns null for null or blank input.
     */
    fun normalizeMessageKey(
        text: String?,
        groupSimilar: Boolean = false
    ): String? {
        val normalized = text
            ?.trim()
            ?.replace(Regex("\\s+"), " ")
            ?.lowercase(Locale.getDefault())
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // Ignore rules and speech rules use this plain form, since they call the function without
        // groupSimilar.
        if (!groupSimilar) return normalized

        return normalized
            .replace(Regex("https?://\\S+"), " url ")
            .replace(Regex("www\\.\\S+"), " url ")
            .replace(Regex("@\\w+"), " usuario ")
            .replace(Regex("#\\w+"), " tema ")
            .replace(Regex("\\b\\d{4,}\\b"), " numero ")
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .takeIf { it.isNotBlank() }
    }

    /**
     * Every mutation goes through here: the transform receives the current value, its result is
     * normalized, published to the flow and then saved as JSON. The write uses apply, so it
     * finishes asynchronously.
     */
    private fun updateState(
        transform: (NotificationPremiumSettingsState) -> NotificationPremiumSettingsState
    ) {
        val updated = normalized(transform(_state.value))
        _state.value = updated
        // Before init, prefs is null and this write is skipped, so the change exists only in
        // memory.
        prefs?.edit()
            ?.putString(KEY_STATE, serialize(updated).toString())
            ?.apply()
    }

    /**
     * Repairs a state so the rest of the store can rely on it: every read part appears once in the
     * order, at least one part is enabled, numbers are clamped, strings are trimmed and rules
     * without a usable criterion are dropped.
     */
    private fun normalized(input: NotificationPremiumSettingsState): NotificationPremiumSettingsState {
        val allParts = NotificationReadPart.values().toList()
        // Adding all parts and then removing duplicates keeps the existing order and appends any
        // missing parts in enum declaration order. Example: [MESSAGE, APP] gains the other two
        // parts at the end.
        val readPartOrder = (input.readPartOrder + allParts).distinct()
        // Every part is already in readPartOrder at this point, so the filter keeps all of them;
        // an empty set falls back to MESSAGE alone.
        val enabledParts = input.enabledReadParts
            .filter { it in readPartOrder }
            .toSet()
            .ifEmpty {
                setOf(NotificationReadPart.MESSAGE)
            }
        // Aliases that are blank after trimming are removed, so resolveAppLabel can fall back to
        // the app's own label.
        val aliases = input.appAliases
            .mapValues { it.value.trim() }
            .filterValues { it.isNotBlank() }
        // Speech rules with no non-blank trigger or a blank replacement are removed; a
        // non-positive creation time is replaced with the current time.
        val speechReplacementRules = input.speechReplacementRules
            .mapNotNull { rule ->
                val normalizedTrigger = rule.triggerPhrases
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                val normalizedReplacement = rule.replacementText.trim()
                if (normalizedTrigger.isEmpty() || normalizedReplacement.isBlank()) {
                    null
                } else {
                    rule.copy(
                        name = rule.name.trim().ifBlank { "Regla de mensaje" },
                        packageName = rule.packageName?.trim()?.takeIf { it.isNotBlank() },
                        triggerPhrases = normalizedTrigger,
                        replacementText = normalizedReplacement,
                        createdAtMillis = rule.createdAtMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
                    )
                }
            }
        // An ignore rule left with no package, sender key, notification key or message key is
        // dropped, because it would match every notification.
        val ignoreRules = input.ignoreRules
            .mapNotNull { rule ->
                val packageName = rule.packageName?.trim()?.takeIf { it.isNotBlank() }
                // Sender and message keys are lowercased with the default locale, consistent with
                // normalizeMessageKey.
                val senderKey = rule.senderKey?.trim()?.lowercase(Locale.getDefault())?.takeIf { it.isNotBlank() }
                val notificationKey = rule.notificationKey?.trim()?.takeIf { it.isNotBlank() }
                val messageKey = rule.messageKey?.trim()?.lowercase(Locale.getDefault())?.takeIf { it.isNotBlank() }
                if (packageName == null && senderKey == null && notificationKey == null && messageKey == null) {
                    null
                } else {
                    rule.copy(
                        packageName = packageName,
                        senderKey = senderKey,
                        senderLabel = rule.senderLabel?.trim()?.takeIf { it.isNotBlank() },
                        notificationKey = notificationKey,
                        messageKey = messageKey,
                        reason = rule.reason.trim().ifBlank { "Silenciado" },
                        expiresAtMillis = rule.expiresAtMillis?.takeIf { it > 0L }
                    )
                }
            }
        // Records are cleaned and the list cut to MAX_BLOCKED_RECORDS, keeping the ones at the
        // front.
        val blockedRecords = input.blockedRecords
            .map { record ->
                record.copy(
                    senderLabel = record.senderLabel?.trim()?.takeIf { it.isNotBlank() },
                    messagePreview = record.messagePreview?.trim()?.takeIf { it.isNotBlank() },
                    reason = record.reason.trim().ifBlank { "Bloqueado" }
                )
            }
            .take(MAX_BLOCKED_RECORDS)
        // In a debuggable build the unlocked flag is forced to true, and that value is what
        // updateState then saves.
        val effectiveUnlocked = debugUnlocked || input.premiumUnlocked
        val normalizedCommandPrefix = ensureNotificationCommand(
            prefix = input.commandActivationPrefix,
            enabled = input.commandActivationEnabled
        )

        // Values the earlier steps do not touch are copied through unchanged; the numeric bounds
        // here match the ones the setters use.
        return input.copy(
            premiumUnlocked = effectiveUnlocked,
            appAliases = aliases,
            speechReplacementRules = speechReplacementRules,
            enabledReadParts = enabledParts,
            readPartOrder = readPartOrder,
            appPrefix = input.appPrefix,
            titlePrefix = input.titlePrefix,
            senderPrefix = input.senderPrefix,
            messagePrefix = input.messagePrefix,
            queueDelayMs = input.queueDelayMs.coerceIn(0, 10_000),
            applyNotificationPriorities = input.applyNotificationPriorities,
            onlyReadPrioritizedItems = input.onlyReadPrioritizedItems,
            prioritizeStreamsWhenActive = input.prioritizeStreamsWhenActive,
            interruptForHighPriority = input.interruptForHighPriority,
            readFullMessage = input.readFullMessage,
            maxReadCharacters = input.maxReadCharacters.coerceIn(20, 1_000),
            commandActivationEnabled = input.commandActivationEnabled,
            commandActivationPrefix = normalizedCommandPrefix,
            antiSpamExperimentalEnabled = input.antiSpamExperimentalEnabled,
            groupSimilarMessagesEnabled = input.groupSimilarMessagesEnabled,
            perSenderSpamThreshold = input.perSenderSpamThreshold.coerceIn(2, 10),
            perSenderMuteMinutes = input.perSenderMuteMinutes.coerceIn(1, 240),
            globalSpamThreshold = input.globalSpamThreshold.coerceIn(2, 20),
            globalMuteMinutes = input.globalMuteMinutes.coerceIn(1, 240),
            notificationBlacklistRules = input.notificationBlacklistRules
                .mapNotNull { rule ->
                    val term = rule.term.trim()
                    // Blank terms are dropped.
                    if (term.isBlank()) {
                        null
                    } else {
                        // A rule with all four match flags false is rewritten to match the message
                        // only (matchTitle false, matchMessage true); otherwise the flags stay.
                        // distinctBy then keeps the first rule for each id.
                        rule.copy(
                            term = term,
                            matchTitle = if (rule.matchApp || rule.matchTitle || rule.matchSender || rule.matchMessage) {
                                rule.matchTitle
                            } else {
                                false
                            },
                            matchMessage = if (rule.matchApp || rule.matchTitle || rule.matchSender || rule.matchMessage) {
                                rule.matchMessage
                            } else {
                                true
                            }
                        )
                    }
                }
                .distinctBy { it.id },
            emojiReplacement = input.emojiReplacement.trim(),
            urlReplacement = input.urlReplacement.trim(),
            phoneReplacement = input.phoneReplacement.trim(),
            longNumberMinDigits = input.longNumberMinDigits.coerceIn(20, 200),
            longNumberReplacement = input.longNumberReplacement.trim(),
            codeReplacement = input.codeReplacement.trim(),
            anonymousSenderLabel = input.anonymousSenderLabel.trim().ifBlank { "Anónimo" },
            dropIgnoredNotifications = input.dropIgnoredNotifications,
            ignoreRules = ignoreRules,
            blockedRecords = blockedRecords
        )
    }

    /**
     * Writes every state field under a fixed key; readState reads back the same keys, so renaming
     * one here makes its stored value fall back to the default on the next load.
     */
    private fun serialize(state: NotificationPremiumSettingsState): JSONObject {
        val json = JSONObject()
        json.put("premiumUnlocked", state.premiumUnlocked)

        val aliasesJson = JSONObject()
        state.appAliases.forEach { (packageName, alias) ->
            aliasesJson.put(packageName, alias)
        }
        json.put("appAliases", aliasesJson)

        val speechRulesJson = JSONArray()
        state.speechReplacementRules.forEach { rule ->
            speechRulesJson.put(
                JSONObject().apply {
                    put("id", rule.id)
                    put("name", rule.name)
                    // org.json's put with a null value removes the key, so a null package is
                    // simply absent; the reader turns the missing key into "" and then back to
                    // null.
                    put("packageName", rule.packageName)
                    put("triggerPhrases", JSONArray().apply {
                        rule.triggerPhrases.forEach { put(it) }
                    })
                    put("replacementText", rule.replacementText)
                    // Enums are stored by their key property and read back through fromKey.
                    put("prefixSeparator", rule.prefixSeparator.key)
                    put("suffixSeparator", rule.suffixSeparator.key)
                    put("enabled", rule.enabled)
                    put("createdAtMillis", rule.createdAtMillis)
                }
            )
        }
        json.put("speechReplacementRules", speechRulesJson)

        val enabledPartsJson = JSONArray()
        // Read parts are stored as an array of keys; the order array preserves sequence, the
        // enabled set does not rely on it.
        state.enabledReadParts.forEach { enabledPartsJson.put(it.key) }
        json.put("enabledReadParts", enabledPartsJson)

        val orderPartsJson = JSONArray()
        state.readPartOrder.forEach { orderPartsJson.put(it.key) }
        json.put("readPartOrder", orderPartsJson)

        json.put("appPrefix", state.appPrefix)
        json.put("titlePrefix", state.titlePrefix)
        json.put("senderPrefix", state.senderPrefix)
        json.put("messagePrefix", state.messagePrefix)
        json.put("queueDelayMs", state.queueDelayMs)
        json.put("applyNotificationPriorities", state.applyNotificationPriorities)
        json.put("onlyReadPrioritizedItems", state.onlyReadPrioritizedItems)
        json.put("prioritizeStreamsWhenActive", state.prioritizeStreamsWhenActive)
        json.put("interruptForHighPriority", state.interruptForHighPriority)
        json.put("readFullMessage", state.readFullMessage)
        json.put("maxReadCharacters", state.maxReadCharacters)
        json.put("commandActivationEnabled", state.commandActivationEnabled)
        json.put("commandActivationPrefix", state.commandActivationPrefix)
        json.put("antiSpamExperimentalEnabled", state.antiSpamExperimentalEnabled)
        json.put("groupSimilarMessagesEnabled", state.groupSimilarMessagesEnabled)
        json.put("perSenderSpamThreshold", state.perSenderSpamThreshold)
        json.put("perSenderMuteMinutes", state.perSenderMuteMinutes)
        json.put("globalSpamThreshold", state.globalSpamThreshold)
        json.put("globalMuteMinutes", state.globalMuteMinutes)
        val notificationBlacklistRulesJson = JSONArray()
        state.notificationBlacklistRules.forEach { rule ->
            notificationBlacklistRulesJson.put(
                JSONObject().apply {
                    put("id", rule.id)
                    put("term", rule.term)
                    put("matchApp", rule.matchApp)
                    put("matchTitle", rule.matchTitle)
                    put("matchSender", rule.matchSender)
                    put("matchMessage", rule.matchMessage)
                    put("createdAtMillis", rule.createdAtMillis)
                }
            )
        }
        json.put("notificationBlacklistRules", notificationBlacklistRulesJson)
        json.put("readEmojis", state.readEmojis)
        json.put("emojiReplacement", state.emojiReplacement)
        json.put("readUrls", state.readUrls)
        json.put("urlReplacement", state.urlReplacement)
        json.put("replacePhoneNumbers", state.replacePhoneNumbers)
        json.put("phoneReplacement", state.phoneReplacement)
        json.put("cleanWeirdChars", state.cleanWeirdChars)
        json.put("collapsePunctuation", state.collapsePunctuation)
        json.put("shortenLongNumbers", state.shortenLongNumbers)
        json.put("longNumberMinDigits", state.longNumberMinDigits)
        json.put("longNumberReplacement", state.longNumberReplacement)
        json.put("hideCodesOrIds", state.hideCodesOrIds)
        json.put("codeReplacement", state.codeReplacement)
        json.put("anonymizeSenders", state.anonymizeSenders)
        json.put("anonymousSenderLabel", state.anonymousSenderLabel)
        json.put("dropIgnoredNotifications", state.dropIgnoredNotifications)

        val ignoreRulesJson = JSONArray()
        state.ignoreRules.forEach { rule ->
            ignoreRulesJson.put(
                JSONObject().apply {
                    put("id", rule.id)
                    // Null criteria are left out by put; readIgnoreRules turns the missing keys
                    // back into null.
                    put("packageName", rule.packageName)
                    put("senderKey", rule.senderKey)
                    put("senderLabel", rule.senderLabel)
                    put("notificationKey", rule.notificationKey)
                    put("messageKey", rule.messageKey)
                    put("reason", rule.reason)
                    put("createdAtMillis", rule.createdAtMillis)
                    // A null expiry is left out; on load optLong yields 0, which the reader turns
                    // back into null.
                    put("expiresAtMillis", rule.expiresAtMillis)
                    put("pinned", rule.pinned)
                    put("manual", rule.manual)
                }
            )
        }
        json.put("ignoreRules", ignoreRulesJson)

        val blockedRecordsJson = JSONArray()
        state.blockedRecords.forEach { record ->
            blockedRecordsJson.put(
                JSONObject().apply {
                    put("id", record.id)
                    put("packageName", record.packageName)
                    put("senderLabel", record.senderLabel)
                    put("messagePreview", record.messagePreview)
                    put("reason", record.reason)
                    put("atMillis", record.atMillis)
                    put("blockedUntilMillis", record.blockedUntilMillis)
                    put("pinned", record.pinned)
                }
            )
        }
        json.put("blockedRecords", blockedRecordsJson)

        return json
    }

    /**
     * Returns defaults when nothing is stored, and on any parse error. Missing keys fall back
     * field by field to the defaults given here.
     */
    private fun readState(prefs: SharedPreferences?): NotificationPremiumSettingsState {
        val raw = prefs?.getString(KEY_STATE, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: return NotificationPremiumSettingsState()
        return try {
            val json = JSONObject(raw)
            // A missing premiumUnlocked key defaults to the debug flag, which init sets before
            // calling this method.
            NotificationPremiumSettingsState(
                premiumUnlocked = json.optBoolean("premiumUnlocked", debugUnlocked),
                appAliases = readAliases(json.optJSONObject("appAliases")),
                speechReplacementRules = readSpeechReplacementRules(json.optJSONArray("speechReplacementRules")),
                enabledReadParts = readPartSet(json.optJSONArray("enabledReadParts")).ifEmpty {
                    // With no stored enabled parts, loading starts with sender and message;
                    // normalized on its own would fall back to message only.
                    setOf(
                        NotificationReadPart.SENDER,
                        NotificationReadPart.MESSAGE
                    )
                },
                readPartOrder = readPartList(json.optJSONArray("readPartOrder")).ifEmpty {
                    // With no stored order, the enum's declaration order is used.
                    NotificationReadPart.values().toList()
                },
                appPrefix = json.optString("appPrefix", ""),
                titlePrefix = json.optString("titlePrefix", ""),
                senderPrefix = json.optString("senderPrefix", ""),
                messagePrefix = json.optString("messagePrefix", ""),
                queueDelayMs = json.optInt("queueDelayMs", 0),
                applyNotificationPriorities = json.optBoolean("applyNotificationPriorities", true),
                onlyReadPrioritizedItems = json.optBoolean("onlyReadPrioritizedItems", false),
                prioritizeStreamsWhenActive = json.optBoolean("prioritizeStreamsWhenActive", true),
                interruptForHighPriority = json.optBoolean("interruptForHighPriority", true),
                readFullMessage = json.optBoolean("readFullMessage", true),
                maxReadCharacters = json.optInt("maxReadCharacters", 240),
                commandActivationEnabled = json.optBoolean("commandActivationEnabled", false),
                commandActivationPrefix = json.optString("commandActivationPrefix", DEFAULT_NOTIFICATION_COMMAND),
                antiSpamExperimentalEnabled = json.optBoolean("antiSpamExperimentalEnabled", false),
                groupSimilarMessagesEnabled = json.optBoolean("groupSimilarMessagesEnabled", false),
                perSenderSpamThreshold = json.optInt("perSenderSpamThreshold", 3),
                perSenderMuteMinutes = json.optInt("perSenderMuteMinutes", 15),
                globalSpamThreshold = json.optInt("globalSpamThreshold", 5),
                globalMuteMinutes = json.optInt("globalMuteMinutes", 10),
                notificationBlacklistRules = readNotificationBlacklistRules(
                    json.optJSONArray("notificationBlacklistRules"),
                    legacyTerms = readStringList(json.optJSONArray("notificationBlacklistTerms"))
                ),
                readEmojis = json.optBoolean("readEmojis", true),
                emojiReplacement = json.optString("emojiReplacement", "emoji"),
                readUrls = json.optBoolean("readUrls", false),
                urlReplacement = json.optString("urlReplacement", "enlace"),
                replacePhoneNumbers = json.optBoolean("replacePhoneNumbers", true),
                phoneReplacement = json.optString("phoneReplacement", "número de contacto"),
                cleanWeirdChars = json.optBoolean("cleanWeirdChars", true),
                collapsePunctuation = json.optBoolean("collapsePunctuation", true),
                shortenLongNumbers = json.optBoolean("shortenLongNumbers", true),
                longNumberMinDigits = json.optInt("longNumberMinDigits", 20),
                longNumberReplacement = json.optString("longNumberReplacement", "número largo"),
                hideCodesOrIds = json.optBoolean("hideCodesOrIds", true),
                codeReplacement = json.optString("codeReplacement", "identificador oculto"),
                anonymizeSenders = json.optBoolean("anonymizeSenders", false),
                anonymousSenderLabel = json.optString("anonymousSenderLabel", "Anónimo"),
                dropIgnoredNotifications = json.optBoolean("dropIgnoredNotifications", false),
                ignoreRules = readIgnoreRules(json.optJSONArray("ignoreRules")),
                blockedRecords = readBlockedRecords(json.optJSONArray("blockedRecords"))
            )
        } catch (e: Exception) {
            // A corrupt JSON string yields a full default state; the stored text stays until the
            // next updateState overwrites it.
            NotificationPremiumSettingsState()
        }
    }

    /**
     * Entries with blank package names or blank aliases are skipped; the other aliases are kept.
     */
    private fun readAliases(json: JSONObject?): Map<String, String> {
        if (json == null) return emptyMap()
        return buildMap {
            json.keys().forEach { packageName ->
                val alias = json.optString(packageName, "").trim()
                if (packageName.isNotBlank() && alias.isNotBlank()) {
                    put(packageName, alias)
                }
            }
        }
    }

    private fun readPartSet(array: JSONArray?): Set<NotificationReadPart> {
        return readPartList(array).toSet()
    }

    /**
     * Unknown keys are skipped and duplicates removed. Example: ["message", "bogus", "message"]
     * gives one part, provided "message" is a known key.
     */
    private fun readPartList(array: JSONArray?): List<NotificationReadPart> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val part = NotificationReadPart.fromKey(array.optString(index))
                if (part != null) add(part)
            }
        }.distinct()
    }

    /**
     * Trims the prefix and keeps at most 24 characters; a blank result becomes the default
     * command. Example: "   " gives the default command.
     */
    private fun ensureNotificationCommand(
        prefix: String,
        enabled: Boolean
    ): String {
        val normalized = prefix.trim().take(24)
        return normalized.ifBlank { DEFAULT_NOTIFICATION_COMMAND }
    }

    /**
     * Trims entries, drops blanks and removes duplicates.
     */
    private fun readStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index).trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()
    }

    /**
     * Turns the stored array into rules, or converts the older flat term list when no array is
     * stored.
     */
    private fun readNotificationBlacklistRules(
        array: JSONArray?,
        legacyTerms: List<String>
    ): List<NotificationBlacklistRule> {
        // Each older term becomes a message-only rule with a new id and the current time, so
        // repeated loads before the next save give new ids.
        if (array == null) {
            return legacyTerms.map { term ->
                NotificationBlacklistRule(
                    id = java.util.UUID.randomUUID().toString(),
                    term = term,
                    matchMessage = true,
                    createdAtMillis = System.currentTimeMillis()
                )
            }
        }
        return buildList {
            for (index in 0 until array.length()) {
                // Non-object entries and entries with blank terms are skipped.
                val item = array.optJSONObject(index) ?: continue
                val term = item.optString("term").trim()
                if (term.isBlank()) continue
                val matchApp = item.optBoolean("matchApp", false)
                val matchTitle = item.optBoolean("matchTitle", false)
                val matchSender = item.optBoolean("matchSender", false)
                // Message matching defaults to true and the other flags to false, and a rule with
                // every flag false is changed to match the message.
                val matchMessage = item.optBoolean("matchMessage", true)

                add(
                    NotificationBlacklistRule(
                        id = item.optString("id").takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString(),
                        term = term,
                        matchApp = matchApp,
                        matchTitle = matchTitle,
                        matchSender = matchSender,
                        matchMessage = if (matchApp || matchTitle || matchSender || matchMessage) matchMessage else true,
                        createdAtMillis = item.optLong("createdAtMillis", System.currentTimeMillis())
                    )
                )
            }
        }
    }

    /**
     * Missing string fields become null, and a missing manual flag defaults to true, so a rule is
     * treated as user-created unless marked otherwise. Reasons are stored untrimmed here;
     * normalized trims them and replaces blank ones.
     */
    private fun readIgnoreRules(array: JSONArray?): List<NotificationIgnoreRule> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    NotificationIgnoreRule(
                        id = item.optString("id").takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString(),
                        packageName = item.optString("packageName").trim().takeIf { it.isNotBlank() },
                        senderKey = item.optString("senderKey").trim().takeIf { it.isNotBlank() },
                        senderLabel = item.optString("senderLabel").trim().takeIf { it.isNotBlank() },
                        notificationKey = item.optString("notificationKey").trim().takeIf { it.isNotBlank() },
                        messageKey = item.optString("messageKey").trim().takeIf { it.isNotBlank() },
                        reason = item.optString("reason", "Silenciado"),
                        createdAtMillis = item.optLong("createdAtMillis", System.currentTimeMillis()),
                        expiresAtMillis = item.optLong("expiresAtMillis").takeIf { it > 0L },
                        pinned = item.optBoolean("pinned", false),
                        manual = item.optBoolean("manual", true)
                    )
                )
            }
        }
    }

    /**
     * Unknown separators fall back to PERIOD. Rules with no triggers or an empty replacement are
     * still read here and then removed by normalized.
     */
    private fun readSpeechReplacementRules(array: JSONArray?): List<NotificationSpeechReplacementRule> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // A missing trigger array yields an empty list through orEmpty.
                val triggerPhrases = item.optJSONArray("triggerPhrases")?.let { phrases ->
                    buildList {
                        for (triggerIndex in 0 until phrases.length()) {
                            val phrase = phrases.optString(triggerIndex).trim()
                            if (phrase.isNotBlank()) add(phrase)
                        }
                    }
                }.orEmpty()
                add(
                    NotificationSpeechReplacementRule(
                        id = item.optString("id").takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString(),
                        name = item.optString("name", "Regla de mensaje"),
                        packageName = item.optString("packageName").trim().takeIf { it.isNotBlank() },
                        triggerPhrases = triggerPhrases,
                        replacementText = item.optString("replacementText", ""),
                        prefixSeparator = NotificationSpeechSeparator.fromKey(item.optString("prefixSeparator"))
                            ?: NotificationSpeechSeparator.PERIOD,
                        suffixSeparator = NotificationSpeechSeparator.fromKey(item.optString("suffixSeparator"))
                            ?: NotificationSpeechSeparator.PERIOD,
                        enabled = item.optBoolean("enabled", true),
                        createdAtMillis = item.optLong("createdAtMillis", System.currentTimeMillis())
                    )
                )
            }
        }
    }

    /**
     * Missing ids get a new UUID, and a missing or non-positive blocked-until time becomes null.
     */
    private fun readBlockedRecords(array: JSONArray?): List<BlockedNotificationRecord> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // An entry without a package name is skipped entirely.
                val packageName = item.optString("packageName").trim().takeIf { it.isNotBlank() } ?: continue
                add(
                    BlockedNotificationRecord(
                        id = item.optString("id").takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString(),
                        packageName = packageName,
                        senderLabel = item.optString("senderLabel").trim().takeIf { it.isNotBlank() },
                        messagePreview = item.optString("messagePreview").trim().takeIf { it.isNotBlank() },
                        reason = item.optString("reason", "Bloqueado"),
                        atMillis = item.optLong("atMillis", System.currentTimeMillis()),
                        blockedUntilMillis = item.optLong("blockedUntilMillis").takeIf { it > 0L },
                        pinned = item.optBoolean("pinned", false)
                    )
                )
            }
        }
    }
}
