/*
 * Decides whether a notification may be spoken by TTS and stored. Stored ignore rules are checked
 * first. If experimental anti-spam is on, repeats of the normalized message are then counted per
 * app and sender, and after that across all apps. Reaching a threshold adds a timed auto-ignore to
 * the settings store, records the block and denies both TTS and storage. The counters are plain
 * maps inside this singleton, so they start empty each time the process starts.
 */
package com.example.noti.notifications

import android.content.Context

object NotificationModeration {
    /**
     * 15 minutes is 900,000 ms. The window is measured from the last hit, so a counter keeps
     * growing while repeats stay at most 15 minutes apart.
     */
    private const val COUNT_WINDOW_MILLIS = 15 * 60_000L

    private data class CounterState(
        val count: Int,
        val lastAtMillis: Long,
    )

    /**
     * Keys have the form "package|sender|message". The global map is keyed by the message key
     * alone.
     */
    private val senderCounters = linkedMapOf<String, CounterState>()
    private val globalCounters = linkedMapOf<String, CounterState>()

    fun evaluate(context: Context, item: NotificationItem): NotificationModerationDecision {
        NotificationPremiumSettingsStore.init(context)

        /**
         * The posting time is used when it is positive, otherwise the wall clock. Counter gaps and
         * mute expiries therefore follow notification time.
         */
        val nowMillis = item.postedAtMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        NotificationPremiumSettingsStore.clearExpiredIgnores(nowMillis)
        val settings = NotificationPremiumSettingsStore.state.value

        val matchingRule = NotificationPremiumSettingsStore.findMatchingIgnoreRule(item, nowMillis)
        if (matchingRule != null) {
            NotificationPremiumSettingsStore.recordBlockedNotification(
                item = item,
                reason = matchingRule.reason,
                blockedUntilMillis = matchingRule.expiresAtMillis,
            )
            return NotificationModerationDecision(
                allowTts = false,
                allowStorage = matchingRule.manual && !settings.dropIgnoredNotifications,
                reason = matchingRule.reason,
                blockedUntilMillis = matchingRule.expiresAtMillis,
            )
        }

        /**
         * With anti-spam off, any item that matched no ignore rule passes, and no counter is
         * touched.
         */
        if (!settings.antiSpamExperimentalEnabled) {
            return NotificationModerationDecision(allowTts = true, allowStorage = true)
        }

        /**
         * A null normalized key lets the item through without counting it.
         */
        val messageKey = NotificationPremiumSettingsStore.normalizeMessageKey(
            text = item.text,
            groupSimilar = settings.groupSimilarMessagesEnabled,
        ) ?: return NotificationModerationDecision(allowTts = true, allowStorage = true)

        val senderKey = AppFilterStore.normalizeSenderKey(item.sender)
        if (senderKey != null) {
            val senderMsgKey = listOf(item.packageName, senderKey, messageKey).joinToString("|")
            val senderCount = increaseCounter(senderCounters, senderMsgKey, nowMillis)
            // The check uses >=, so a threshold of 3 mutes on the third repeat. A sender hit
            // returns before the global counter is incremented.
            if (senderCount >= settings.perSenderSpamThreshold) {
                // For example, 10 mute minutes adds 600,000 ms to nowMillis.
                val expiresAtMillis = nowMillis + (settings.perSenderMuteMinutes * 60_000L)
                NotificationPremiumSettingsStore.addAutoIgnoreForSender(
                    packageName = item.packageName,
                    senderLabel = item.sender,
                    reason = "Silenciado por mensajes repetidos del usuario",
                    expiresAtMillis = expiresAtMillis,
                )
                NotificationPremiumSettingsStore.recordBlockedNotification(
                    item = item,
                    reason = "Silenciado por mensajes repetidos del usuario",
                    blockedUntilMillis = expiresAtMillis,
                )
                return NotificationModerationDecision(
                    allowTts = false,
                    allowStorage = false,
                    reason = "Silenciado por mensajes repetidos del usuario",
                    blockedUntilMillis = expiresAtMillis,
                )
            }
        }

        /**
         * Also reached when the sender is null, so sender-less items are counted only here.
         */
        val globalCount = increaseCounter(globalCounters, messageKey, nowMillis)
        if (globalCount >= settings.globalSpamThreshold) {
            val expiresAtMillis = nowMillis + (settings.globalMuteMinutes * 60_000L)
            NotificationPremiumSettingsStore.addAutoIgnoreForMessage(
                messageText = item.text,
                reason = "Silenciado por mensaje repetido en general",
                expiresAtMillis = expiresAtMillis,
            )
            NotificationPremiumSettingsStore.recordBlockedNotification(
                item = item,
                reason = "Silenciado por mensaje repetido en general",
                blockedUntilMillis = expiresAtMillis,
            )
            return NotificationModerationDecision(
                allowTts = false,
                allowStorage = false,
                reason = "Silenciado por mensaje repetido en general",
                blockedUntilMillis = expiresAtMillis,
            )
        }

        return NotificationModerationDecision(allowTts = true, allowStorage = true)
    }

    private fun increaseCounter(
        counters: MutableMap<String, CounterState>,
        key: String,
        nowMillis: Long,
    ): Int {
        // Pruning on every increment keeps each map to keys hit within the last 15 minutes.
        pruneCounters(counters, nowMillis)
        val current = counters[key]
        // Example: hits at minutes 0, 10 and 20 have gaps of at most 15, giving counts 1, 2 and 3.
        // A next hit at minute 36 restarts the count at 1.
        val next = if (current == null || nowMillis - current.lastAtMillis > COUNT_WINDOW_MILLIS) {
            CounterState(1, nowMillis)
        } else {
            current.copy(count = current.count + 1, lastAtMillis = nowMillis)
        }
        counters[key] = next
        return next.count
    }

    private fun pruneCounters(counters: MutableMap<String, CounterState>, nowMillis: Long) {
        val iterator = counters.entries.iterator()
        while (iterator.hasNext()) {
            if (nowMillis - iterator.next().value.lastAtMillis > COUNT_WINDOW_MILLIS) {
                // Removing through the iterator avoids ConcurrentModificationException while
                // looping.
                iterator.remove()
            }
        }
    }
}
