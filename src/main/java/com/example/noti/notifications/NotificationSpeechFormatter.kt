/*
 * Turns a notification item into the text a speech engine reads, or null when nothing should be
 * spoken. buildSpeech reads the premium settings state once and picks the message from the command
 * prefix, a replacement rule or an attachment word. It then sanitizes the app label, sender, title
 * and message with the same state flags, checks the blacklist, and joins the enabled parts in the
 * configured order with ". ". Both public functions call NotificationPremiumSettingsStore.init
 * before reading the store, and the regexes are compiled once on the object and shared by every
 * call.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.pm.PackageManager
import java.util.Locale

object NotificationSpeechFormatter {
    private val urlRegex = Regex("(https?://\\S+|www\\.\\S+)", RegexOption.IGNORE_CASE)
    /**
     * Needs at least eight characters: a digit, six or more digits, spaces, parentheses, dots or
     * hyphens, then a digit, with an optional leading "+" and no word character on either side;
     * "+34 600 123 456" matches.
     */
    private val phoneRegex = Regex("(?<!\\w)(?:\\+?\\d[\\d\\s().-]{6,}\\d)(?!\\w)")
    /**
     * Case-sensitive, so lowercase tokens never match. Any all-digit token of eight or more digits
     * matches the second alternative, so "12345678" counts as a code.
     */
    private val codeRegex = Regex("\\b(?:[A-Z]{2,}\\d{2,}|\\d[A-Z0-9]{7,}|[A-F0-9]{8,})\\b")
    private val emojiRegex = Regex("[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}]")
    /**
     * The backreference only collapses runs of one mark: "!!!" becomes "!", but "?!" is kept.
     */
    private val repeatedPunctuationRegex = Regex("([!?.,;:¿¡])\\1+")
    // Reemplaza cualquier carácter que NO sea letra, número, puntuación o espacio
    private val weirdCharsRegex = Regex("[^\\p{L}\\p{N}\\p{Punct}\\s]")
    /**
     * The same as weirdCharsRegex, but it also allows the emoji ranges of emojiRegex, so those
     * characters survive when emojis are read.
     */
    private val weirdCharsWithoutEmojiRegex = Regex("[^\\p{L}\\p{N}\\p{Punct}\\s\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}]")
    fun buildSpeech(context: Context, item: NotificationItem): NotificationSpeechPayload? {
        NotificationPremiumSettingsStore.init(context)
        val state = NotificationPremiumSettingsStore.state.value
        // Without a message nothing is spoken, even when the app or title parts are enabled.
        val rawMessage = resolveSpeechMessage(item, state) ?: return null
        val appLabel = sanitizeText(state = state, text = resolveAppLabel(context, item.packageName), isSender = false)
        val sender = sanitizeText(state = state, text = item.sender, isSender = true)
        val title = sanitizeText(
            state = state,
            text = cleanTitleForSpeech(item.packageName, item.title, sender),
            isSender = false
        )
        val message = sanitizeText(state = state, text = rawMessage, isSender = false)?.let {
            trimMessageLength(state, it)
        }
        // If sanitizing leaves no app label, the raw package name still takes part in app-name
        // blacklist matching.
        val appCandidate = appLabel ?: item.packageName
        // The blacklist runs on the texts before cleaning and shortening, so a term inside a
        // replaced URL or number, an anonymized sender or a cut-off tail still matches.
        if (containsBlacklistedRule(
                blacklistRules = state.notificationBlacklistRules,
                appCandidate = appCandidate,
                titleCandidate = item.title,
                senderCandidate = item.sender,
                messageCandidate = rawMessage
            )
        ) {
            return null
        }
        // The title is dropped when it equals the app label ignoring case, so the app name is not
        // read twice.
        val values = mapOf(
            NotificationReadPart.APP to appLabel,
            NotificationReadPart.TITLE to title?.takeUnless { it.equals(appLabel, ignoreCase = true) },
            NotificationReadPart.SENDER to sender,
            NotificationReadPart.MESSAGE to message
        )
        val parts = mutableListOf<String>()
        state.readPartOrder.forEach { part ->
            if (part !in state.enabledReadParts) return@forEach
            val value = values[part]?.trim().orEmpty()
            if (value.isBlank()) return@forEach
            val labeledValue = applyPrefix(NotificationPremiumSettingsStore.prefixFor(part), value)
            // Duplicates are compared after prefixes are added. With blank prefixes, a sender
            // "Ana" and a title "Ana" give one "Ana"; with different prefixes both stay.
            if (parts.none { existing -> existing.equals(labeledValue, ignoreCase = true) }) {
                parts += labeledValue
            }
        }
        if (parts.isEmpty()) return null
        // senderLabel carries the sanitized sender, or the anonymous label, even when the sender
        // part is disabled.
        return NotificationSpeechPayload(
            senderLabel = sender,
            spokenText = parts.joinToString(". ")
        )
    }

    /**
     * Precedence: a replacement rule first, then the activated text, then an attachment word. A
     * message missing the command prefix also falls back to the attachment word.
     */
    private fun resolveSpeechMessage(
        item: NotificationItem,
        state: NotificationPremiumSettingsState
    ): String? {
        val activatedText = extractActivatedMessage(
            enabled = state.commandActivationEnabled,
            command = state.commandActivationPrefix,
            rawText = item.text
        )
        val replacement = NotificationPremiumSettingsStore.findMatchingSpeechReplacement(
            packageName = item.packageName,
            messageText = activatedText
        )
        val replacementText = replacement?.replacementText?.trim()?.takeIf { it.isNotBlank() }
        if (activatedText != null && replacementText != null && replacement != null) {
            // Text before and after the trigger span is kept around the replacement. "hola PING
            // mundo" with trigger "ping" becomes "hola", separator, replacement, separator,
            // "mundo".
            val triggerRange = findReplacementRange(activatedText, replacement.triggerPhrases)
            if (triggerRange != null) {
                val prefix = activatedText.substring(0, triggerRange.first).trim().takeIf { it.isNotBlank() }
                val suffix = activatedText.substring(triggerRange.last + 1).trim().takeIf { it.isNotBlank() }
                return joinSegments(
                    prefix = prefix,
                    replacement = replacementText,
                    suffix = suffix,
                    prefixSeparator = replacement.prefixSeparator.joiner,
                    suffixSeparator = replacement.suffixSeparator.joiner
                )
            }
            // If no trigger phrase is found in the text, the whole message is replaced.
            return replacementText
        }
        if (activatedText != null) return activatedText
        return attachmentDescription(
            mimeType = item.mediaMimeType,
            hasPreviewImage = item.previewImagePng != null
        )
    }

    /**
     * With command "!tts", "!TTS hola" gives "hola", while "hola" and a bare "!tts" give null.
     * When activation is off or the command is blank, the trimmed text is returned.
     */
    private fun extractActivatedMessage(
        enabled: Boolean,
        command: String,
        rawText: String?
    ): String? {
        val message = rawText?.trim().orEmpty()
        if (message.isBlank()) return null
        if (!enabled) return message
        val prefix = command.trim()
        if (prefix.isBlank()) return message
        // There is no word-boundary check, so "!ttsx hola" gives "x hola".
        if (!message.startsWith(prefix, ignoreCase = true)) return null
        return message.substring(prefix.length).trim().takeIf { it.isNotBlank() }
    }

    private fun findReplacementRange(
        originalText: String,
        triggerPhrases: List<String>
    ): IntRange? {
        val ranges = triggerPhrases.mapNotNull { phrase ->
            val trimmed = phrase.trim()
            if (trimmed.isBlank()) return@mapNotNull null
            val startIndex = originalText.indexOf(trimmed, ignoreCase = true)
            if (startIndex < 0) return@mapNotNull null
            startIndex until (startIndex + trimmed.length)
        }
        if (ranges.isEmpty()) return null
        // Every matched phrase merges into one span, from the earliest start to the latest end. In
        // "a FOO b BAR c" with phrases "foo" and "bar", the span covers "FOO b BAR". indexOf finds
        // only the first match of each phrase.
        return (ranges.minOf { range -> range.first })..(ranges.maxOf { range -> range.last })
    }

    /**
     * The separators are inserted exactly as given, so any spacing must come from their joiner
     * values.
     */
    private fun joinSegments(
        prefix: String?,
        replacement: String,
        suffix: String?,
        prefixSeparator: String,
        suffixSeparator: String
    ): String {
        var result = replacement.trim()
        if (prefix != null && prefix.isNotBlank()) {
            result = prefix.trim() + prefixSeparator + result
        }
        if (suffix != null && suffix.isNotBlank()) {
            result += suffixSeparator + suffix.trim()
        }
        return result
    }

    private fun attachmentDescription(mimeType: String?, hasPreviewImage: Boolean): String? {
        val normalizedMime = mimeType?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        return when {
            // A preview image wins over the MIME type, and any other non-blank MIME type gives
            // "Archivo".
            hasPreviewImage || normalizedMime.startsWith("image/") -> "Imagen"
            normalizedMime.startsWith("video/") -> "Video"
            normalizedMime.startsWith("audio/") -> "Audio"
            normalizedMime.isNotBlank() -> "Archivo"
            else -> null
        }
    }

    /**
     * Anonymized senders return the label before any other cleaning. URLs are replaced before
     * phone numbers and codes, so the digits inside a link are not replaced on their own.
     */
    private fun sanitizeText(
        state: NotificationPremiumSettingsState,
        text: String?,
        isSender: Boolean
    ): String? {
        val input = text?.trim().orEmpty()
        if (input.isBlank()) return null
        if (isSender && state.anonymizeSenders) {
            return state.anonymousSenderLabel.trim().ifBlank { "Anónimo" }
        }
        var sanitized = input
        if (!state.readUrls) {
            sanitized = sanitized.replace(urlRegex, state.urlReplacement.replacementValue())
        }
        if (state.replacePhoneNumbers) {
            sanitized = sanitized.replace(phoneRegex, state.phoneReplacement.replacementValue())
        }
        if (state.hideCodesOrIds) {
            sanitized = sanitized.replace(codeRegex, state.codeReplacement.replacementValue())
        }
        if (state.shortenLongNumbers) {
            // The threshold is clamped to the range 20 to 200, so a setting of 10 still only
            // shortens runs of 20 or more digits. When hideCodesOrIds is on, codeRegex has usually
            // replaced such runs already.
            val minDigits = state.longNumberMinDigits.coerceIn(20, 200)
            // Built on every call because the digit count comes from the state.
            val longNumberRegex = Regex("\\b\\d{$minDigits,}\\b")
            sanitized = sanitized.replace(longNumberRegex, state.longNumberReplacement.replacementValue())
        }
        if (!state.readEmojis) {
            sanitized = sanitized.replace(emojiRegex, state.emojiReplacement.replacementValue())
        }
        if (state.cleanWeirdChars) {
            // Sustituye por espacios los caracteres extraños; conserva los emojis si se leen.
            val regex = if (state.readEmojis) weirdCharsWithoutEmojiRegex else weirdCharsRegex
            sanitized = sanitized.replace(regex, " ")
        }
        if (state.collapsePunctuation) {
            sanitized = sanitized.replace(repeatedPunctuationRegex, "$1")
        }
        // Collapses the extra spaces left by the padded replacements and by the odd-character
        // pass.
        sanitized = sanitized
            .replace("\\s+".toRegex(), " ")
            .trim()
        // A message that was only a URL, with a blank URL replacement, ends up blank and gives
        // null.
        return sanitized.ifBlank { null }
    }

    private fun String.replacementValue(): String {
        val clean = trim()
        return if (clean.isBlank()) " " else " $clean "
    }

    private fun applyPrefix(prefix: String, value: String): String {
        // The prefix is joined directly to the value, so any space between them must be part of
        // the prefix.
        return if (prefix.isBlank()) value else "$prefix$value"
    }

    private fun trimMessageLength(
        state: NotificationPremiumSettingsState,
        text: String
    ): String? {
        val clean = text.trim()
        if (clean.isBlank()) return null
        if (state.readFullMessage) return clean
        // The limit is clamped to the range 20 to 1000: with a setting of 5, a 50-character
        // message becomes its first 20 characters, trailing spaces trimmed, plus "...".
        val maxLength = state.maxReadCharacters.coerceIn(20, 1000)
        if (clean.length <= maxLength) return clean
        return clean.take(maxLength).trimEnd() + "..."
    }

    /**
     * Falls back to the package name when the app is not found or its label is blank, then passes
     * both values to the store's resolveAppLabel.
     */
    fun resolveAppLabel(context: Context, packageName: String): String {
        val rawLabel = try {
            val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(appInfo)
                ?.toString()
                .orEmpty()
                .ifBlank { packageName }
        } catch (_: PackageManager.NameNotFoundException) {
            packageName
        }
        NotificationPremiumSettingsStore.init(context)
        return NotificationPremiumSettingsStore.resolveAppLabel(packageName, rawLabel)
    }

    private fun containsBlacklistedRule(
        blacklistRules: List<NotificationBlacklistRule>,
        appCandidate: String?,
        titleCandidate: String?,
        senderCandidate: String?,
        messageCandidate: String?
    ): Boolean {
        if (blacklistRules.isEmpty()) return false
        val appText = appCandidate?.lowercase(Locale.getDefault())
        val titleText = titleCandidate?.lowercase(Locale.getDefault())
        val senderText = senderCandidate?.lowercase(Locale.getDefault())
        val messageText = messageCandidate?.lowercase(Locale.getDefault())
        // Matching is a case-insensitive substring test on each field enabled in the rule: the
        // term "promo" with matchTitle matches the title "PROMOCIONES". Blank terms and null
        // fields never match.
        return blacklistRules.any { rule ->
            val term = rule.term.trim().lowercase(Locale.getDefault())
            if (term.isBlank()) return@any false
            (rule.matchApp && appText?.contains(term) == true) ||
                (rule.matchTitle && titleText?.contains(term) == true) ||
                (rule.matchSender && senderText?.contains(term) == true) ||
                (rule.matchMessage && messageText?.contains(term) == true)
        }
    }

    /**
     * Quita del título los contadores finales de mensajes agrupados (p. ej. "Grupo · 3 mensajes")
     * y el remitente repetido al final.
     */
    private fun cleanTitleForSpeech(
        packageName: String,
        title: String?,
        senderLabel: String?
    ): String? {
        val original = title?.trim().orEmpty()
        if (original.isBlank()) return null
        val normalizedSender = senderLabel?.trim().orEmpty().ifBlank { null }
        val groupPattern = Regex(
            pattern = "(^|\\s|[·•\\-|,:()])\\d+\\s*(mensajes?|message(?:s)?|msgs?)(\\b|\\s|[·•\\-|,:()])",
            option = RegexOption.IGNORE_CASE
        )
        // Stripping only happens when a count followed by a message word appears somewhere in the
        // title.
        val hasGroupTitle = groupPattern.containsMatchIn(original)
        var cleaned = original
        if (hasGroupTitle) {
            // The sender suffix is removed both before and after the count, so "Grupo: Ana · 3
            // mensajes" and "Grupo · 3 mensajes · Ana" both become "Grupo".
            val senderSuffix = normalizedSender?.let { sender ->
                Regex("\\s*[·•\\-|,:()]\\s*${Regex.escape(sender)}\\s*$", RegexOption.IGNORE_CASE)
                    .replace(cleaned, "")
                    .trim()
            }
            cleaned = senderSuffix ?: cleaned
            cleaned = Regex(
                "\\s*[·•\\-|,:()]?\\s*\\d+\\s*(mensajes?|message(?:s)?|msgs?)\\s*$",
                RegexOption.IGNORE_CASE
            ).replace(cleaned, "").trim()
            if (normalizedSender != null) {
                cleaned = Regex(
                    "\\s*[·•\\-|,:()]\\s*${Regex.escape(normalizedSender)}\\s*$",
                    RegexOption.IGNORE_CASE
                ).replace(cleaned, "").trim()
            }
        }
        // This also removes a count in brackets or parentheses: "Familia (2 mensajes)" becomes
        // "Familia".
        if (isLikelyWhatsappGroup(packageName) && hasGroupTitle) {
            cleaned = Regex(
                "\\s+[\\[(]?\\d+\\s*(mensajes?|message(?:s)?|msgs?)[\\])]?\\s*$",
                RegexOption.IGNORE_CASE
            ).replace(cleaned, "").trim()
        }
        // If nothing is left, for example when the title was only "3 mensajes", the original title
        // is kept.
        return cleaned.ifBlank { original }
    }

    private fun isLikelyWhatsappGroup(packageName: String): Boolean {
        // Only these two exact package names count.
        return packageName == "com.whatsapp" || packageName == "com.whatsapp.w4b"
    }
}
