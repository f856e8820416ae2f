/*
 * Turns one stream chat item into a single spoken string, or returns null when the item should
 * stay silent. buildSpeech checks the global TTS switches and the subscription feature, then picks
 * a message body by item kind. That body goes through the source's replacement rule, then the
 * length limit, then the blacklist check. Last, it assembles the enabled parts in the profile's
 * order. Both settings stores are initialised at the start of every call, before any of their
 * state is read.
 */
package com.example.noti.notifications

import android.content.Context

import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore

import java.util.Locale

object StreamSpeechFormatter {
    fun buildSpeech(context: Context, item: StreamTtsItem): String? {
        StreamSpeechSettingsStore.init(context)
        SubscriptionStore.init(context)

        val settingsState = TtsSettingsStore.state.value
        // Nothing is spoken when TTS is off or the output mode excludes streams, whatever the item
        // holds.
        if (!settingsState.enabled || !settingsState.outputMode.allowsStreams()) {
            return null
        }

        val streamExtrasActive = SubscriptionStore.hasFeature(
            SubscriptionFeature.STREAM_TTS_EXTRAS
        )
        val formatProfile = StreamSpeechSettingsStore.formatFor(item.source)
        val senderLabel = item.senderLabel.trim().ifBlank { item.source.label }
        val kindLabel = item.kind.trim()

        // Kind is matched case-insensitively. "member" gives a fixed join phrase and "gift" gives
        // the item's own text, and both need the extras feature. Any other kind is treated as chat
        // and may need a command prefix.
        val messageBody = when (kindLabel.lowercase()) {
            "member" -> {
                if (!streamExtrasActive || !settingsState.streamReadJoins) {
                    return null
                }
                "se ha unido al chat"
            }

            "gift" -> {
                if (!streamExtrasActive || !settingsState.streamReadGifts) {
                    return null
                }

                // A gift with blank text is dropped rather than spoken with an empty message.
                item.text.trim().takeIf { it.isNotBlank() } ?: return null
            }

            else -> {
                if (!settingsState.streamReadChat) return null
                extractActivatedMessage(
                    enabled = formatProfile.commandActivationEnabled,
                    command = formatProfile.commandActivationPrefix,
                    rawText = item.text
                ) ?: return null
            }
        }

        // The replacement runs before trimming, so the length limit applies to the replaced text.
        val replacedMessageBody = applyReplacementRule(
            source = item.source,
            originalText = messageBody
        )
        val limitedMessageBody = trimMessageLength(formatProfile, replacedMessageBody)
            ?: return null
        // The blacklist sees the trimmed message, so a term that appears only past the cut point
        // does not match.
        if (containsBlacklistedRule(
                rules = StreamSpeechSettingsStore.state.value.blacklistRules,
                sourceCandidate = item.source.label,
                senderCandidate = senderLabel,
                messageCandidate = limitedMessageBody
            )
        ) {
            return null
        }

        // This map only pairs each part with its value; the spoken order comes from readPartOrder.
        val rawParts = linkedMapOf(
            StreamReadPart.SOURCE to item.source.label,
            StreamReadPart.SENDER to senderLabel,
            StreamReadPart.MESSAGE to limitedMessageBody
        )

        val orderedParts = mutableListOf<String>()
        formatProfile.readPartOrder.forEach { part ->
            if (part !in formatProfile.enabledReadParts) {
                return@forEach
            }

            val rawValue = rawParts[part]?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
            val renderedValue = applyPrefix(
                prefix = StreamSpeechSettingsStore.prefixFor(item.source, part),
                value = rawValue
            )

            // Duplicates are dropped case-insensitively after prefixing. For example, if the
            // sender fell back to the source label and both prefixes are blank, the label is
            // spoken once.
            if (orderedParts.none { existing -> existing.equals(renderedValue, ignoreCase = true) }) {
                orderedParts += renderedValue
            }
        }

        // For example, parts "Sender" and "hello" become "Sender. hello". The result is null when
        // no part was enabled and non-blank.
        return orderedParts.joinToString(separator = ". ")
            .takeIf { it.isNotBlank() }
    }

    private fun extractActivatedMessage(
        enabled: Boolean,
        command: String,
        rawText: String?
    ): String? {
        // Blank or null text is never spoken, even when activation is off.
        val normalizedText = rawText?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (!enabled) {
            return normalizedText
        }

        // A blank command acts as if activation were off, so the whole text is returned.
        val normalizedCommand = command.trim().takeIf { it.isNotBlank() } ?: return normalizedText
        if (!normalizedText.startsWith(normalizedCommand, ignoreCase = true)) {
            return null
        }

        // For example, command "!say" with text "!SAY hello" gives "hello", while a bare "!say"
        // gives null.
        return normalizedText
            .substring(normalizedCommand.length)
            .trim()
            .takeIf { it.isNotBlank() }
    }

    private fun applyReplacementRule(
        source: StreamTtsSource,
        originalText: String
    ): String {
        // With no matching rule, or a blank replacement, the text is returned unchanged.
        val rule = StreamSpeechSettingsStore.findMatchingSpeechReplacement(
            source = source,
            messageText = originalText
        ) ?: return originalText

        val replacementText = rule.replacementText.trim().takeIf { it.isNotBlank() }
            ?: return originalText

        // If none of the trigger phrases occurs in the text, the whole message is replaced.
        val range = findReplacementRange(
            originalText = originalText,
            triggerPhrases = rule.triggerPhrases
        ) ?: return replacementText

        // Text around the matched span is kept and joined with the rule's separators. For example,
        // "hi WORD there" with trigger "word" gives "hi", prefix joiner, replacement, suffix
        // joiner, then "there".
        val prefix = originalText.substring(0, range.first).trim().takeIf { it.isNotBlank() }
        val suffix = originalText.substring(range.last + 1).trim().takeIf { it.isNotBlank() }

        val mergedPrefix = prefix?.let { "$it${rule.prefixSeparator.joiner}$replacementText" }
            ?: replacementText

        return if (suffix != null) {
            "$mergedPrefix${rule.suffixSeparator.joiner}$suffix"
        } else {
            mergedPrefix
        }
    }

    // Spans from the earliest matched trigger phrase to the end of the latest one.
    private fun findReplacementRange(
        originalText: String,
        triggerPhrases: List<String>
    ): IntRange? {
        // Each trimmed, non-blank phrase adds the range of its first case-insensitive occurrence.
        // For example, "b" and "d" in "abcde" give 1..1 and 3..3, merged to 1..3, so the text
        // between them is replaced too.
        val matchedRanges = triggerPhrases
            .mapNotNull { phrase ->
                phrase
                    .trim()
                    .takeIf { it.isNotBlank() }
                    ?.let { normalizedPhrase ->
                        val startIndex = originalText.indexOf(
                            string = normalizedPhrase,
                            ignoreCase = true
                        )
                        if (startIndex < 0) {
                            null
                        } else {
                            startIndex until (startIndex + normalizedPhrase.length)
                        }
                    }
            }

        if (matchedRanges.isEmpty()) {
            return null
        }

        return matchedRanges.minOf { range -> range.first }..matchedRanges.maxOf { range -> range.last }
    }

    private fun trimMessageLength(
        formatProfile: StreamSpeechFormatProfile,
        text: String?
    ): String? {
        val normalizedText = text?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (formatProfile.readFullMessage) {
            return normalizedText
        }

        // The profile's limit is clamped to 20..1000, so 5 becomes 20. Cut text loses trailing
        // whitespace and gains "...", so the output can reach limit plus three characters.
        val safeLimit = formatProfile.maxReadCharacters.coerceIn(20, 1000)

        return if (normalizedText.length <= safeLimit) {
            normalizedText
        } else {
            normalizedText.take(safeLimit).trimEnd() + "..."
        }
    }

    /**
     * A non-blank prefix is joined with no added space, so any spacing has to be part of the
     * prefix itself.
     */
    private fun applyPrefix(prefix: String, value: String): String {
        if (prefix.isBlank()) {
            return value
        }
        return prefix + value
    }

    private fun containsBlacklistedRule(
        rules: List<StreamBlacklistRule>,
        sourceCandidate: String,
        senderCandidate: String,
        messageCandidate: String
    ): Boolean {
        if (rules.isEmpty()) {
            return false
        }

        // Lowercasing with the default locale makes every check a case-insensitive substring test.
        // A rule matches when any field it enables contains its term, and blank terms never match.
        val normalizedSource = sourceCandidate.lowercase(Locale.getDefault())
        val normalizedSender = senderCandidate.lowercase(Locale.getDefault())
        val normalizedMessage = messageCandidate.lowercase(Locale.getDefault())

        return rules.any { rule ->
            val normalizedTerm = rule.term.trim().lowercase(Locale.getDefault())
            if (normalizedTerm.isBlank()) {
                return@any false
            }

            (rule.matchSource && normalizedSource.contains(normalizedTerm)) ||
                (rule.matchSender && normalizedSender.contains(normalizedTerm)) ||
                (rule.matchMessage && normalizedMessage.contains(normalizedTerm))
        }
    }
}
