/*
 * Filters repeated stream messages before they are spoken, but only when the experimental
 * anti-spam setting is on. Each item's text becomes a message key, which is counted per sender and
 * across all senders in shared in-memory maps; reaching a threshold mutes that key for the
 * configured minutes.
 */
package com.example.noti.notifications

import android.content.Context

object StreamModeration {
    // Repeats further apart than this start a fresh count.
    private const val COUNT_WINDOW_MILLIS = 15L * 60L * 1000L

    /**
     * Repeat counts keyed by source|sender|message; entries idle longer than the window are
     * dropped on each count.
     */
    private val senderCounters = mutableMapOf<String, CounterState>()
    private val globalCounters = mutableMapOf<String, CounterState>()
    /**
     * Mute end times in epoch millis; entries at or before now are removed on every call.
     */
    private val mutedSendersUntil = mutableMapOf<String, Long>()
    private val mutedMessagesUntil = mutableMapOf<String, Long>()

    fun allowTts(context: Context, item: StreamTtsItem): Boolean {
        NotificationPremiumSettingsStore.init(context)
        val settings = NotificationPremiumSettingsStore.state.value
        if (!settings.antiSpamExperimentalEnabled) return true

        val nowMillis = System.currentTimeMillis()
        pruneExpirations(nowMillis)

        val messageKey = NotificationPremiumSettingsStore.normalizeMessageKey(
            item.text,
            settings.groupSimilarMessagesEnabled
        ) ?: return true

        // A blank sender label falls back to the source name, so unnamed senders of one source
        // share a counter.
        val senderKey = item.senderLabel.trim().lowercase().ifBlank { item.source.name.lowercase() }
        val senderMessageKey = listOf(item.source.name, senderKey, messageKey).joinToString("|")

        // Muted items return before counting, so blocked repeats do not extend or raise any count.
        if ((mutedSendersUntil[senderMessageKey] ?: 0L) > nowMillis) return false
        if ((mutedMessagesUntil[messageKey] ?: 0L) > nowMillis) return false

        // A sender repeating the same message is muted first, then the message for everyone.
        val senderCount = increaseCounter(senderCounters, senderMessageKey, nowMillis)
        // With a threshold of 3, the third identical message from one sender within the window is
        // rejected and starts the mute.
        if (senderCount >= settings.perSenderSpamThreshold) {
            mutedSendersUntil[senderMessageKey] = nowMillis + settings.perSenderMuteMinutes * 60L * 1000L
            // The count starts again, so the first repeat after the mute ends is not muted anew.
            senderCounters.remove(senderMessageKey)
            return false
        }

        val globalCount = increaseCounter(globalCounters, messageKey, nowMillis)
        if (globalCount >= settings.globalSpamThreshold) {
            mutedMessagesUntil[messageKey] = nowMillis + settings.globalMuteMinutes * 60L * 1000L
            globalCounters.remove(messageKey)
            return false
        }

        return true
    }

    private fun increaseCounter(
        counters: MutableMap<String, CounterState>,
        key: String,
        nowMillis: Long
    ): Int {
        pruneCounters(counters, nowMillis)
        val state = counters[key]
        // The window is measured from the last repeat, so messages arriving 10 minutes apart keep
        // adding to one count.
        val updated = if (state == null || nowMillis - state.lastAtMillis > COUNT_WINDOW_MILLIS) {
            CounterState(count = 1, lastAtMillis = nowMillis)
        } else {
            state.copy(count = state.count + 1, lastAtMillis = nowMillis)
        }
        counters[key] = updated
        return updated.count
    }

    private fun pruneCounters(counters: MutableMap<String, CounterState>, nowMillis: Long) {
        val iterator = counters.entries.iterator()
        while (iterator.hasNext()) {
            if (nowMillis - iterator.next().value.lastAtMillis > COUNT_WINDOW_MILLIS) {
                iterator.remove()
            }
        }
    }

    private fun pruneExpirations(nowMillis: Long) {
        mutedSendersUntil.entries.removeAll { it.value <= nowMillis }
        mutedMessagesUntil.entries.removeAll { it.value <= nowMillis }
    }

    private data class CounterState(
        val count: Int,
        val lastAtMillis: Long
    )
}
