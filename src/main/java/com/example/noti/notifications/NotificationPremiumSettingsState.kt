/*
 * Holds one immutable snapshot of premium notification-reading settings, and gives each field a
 * default so that a no-argument constructor yields a complete baseline. Because it is a data
 * class, it gets structural equality and copy(), so a changed setting is expressed as a new
 * instance built from an old one rather than by mutation.
 */
package com.example.noti.notifications

/**
 * By default only SENDER and MESSAGE are in enabledReadParts, while readPartOrder lists every
 * NotificationReadPart entry in declaration order, so the order can hold parts that are not
 * enabled. The replacement texts default to Spanish phrases, and the four prefixes default to
 * empty strings.
 */
data class NotificationPremiumSettingsState(
    val premiumUnlocked: Boolean = false,
    val appAliases: Map<String, String> = emptyMap(),
    val speechReplacementRules: List<NotificationSpeechReplacementRule> = emptyList(),
    val enabledReadParts: Set<NotificationReadPart> = setOf(
        NotificationReadPart.SENDER,
        NotificationReadPart.MESSAGE
    ),
    val readPartOrder: List<NotificationReadPart> = NotificationReadPart.entries.toList(),
    val appPrefix: String = "",
    val titlePrefix: String = "",
    val senderPrefix: String = "",
    val messagePrefix: String = "",
    val queueDelayMs: Int = 0,
    val applyNotificationPriorities: Boolean = true,
    val onlyReadPrioritizedItems: Boolean = false,
    val prioritizeStreamsWhenActive: Boolean = true,
    val interruptForHighPriority: Boolean = true,
    val readFullMessage: Boolean = true,
    val maxReadCharacters: Int = 240,
    val commandActivationEnabled: Boolean = false,
    val commandActivationPrefix: String = "",
    val antiSpamExperimentalEnabled: Boolean = false,
    val groupSimilarMessagesEnabled: Boolean = false,
    val perSenderSpamThreshold: Int = 3,
    val perSenderMuteMinutes: Int = 15,
    val globalSpamThreshold: Int = 5,
    val globalMuteMinutes: Int = 10,
    val notificationBlacklistRules: List<NotificationBlacklistRule> = emptyList(),
    val readEmojis: Boolean = true,
    val emojiReplacement: String = "emoji",
    val readUrls: Boolean = false,
    val urlReplacement: String = "enlace",
    val replacePhoneNumbers: Boolean = true,
    val phoneReplacement: String = "número de contacto",
    val cleanWeirdChars: Boolean = true,
    val collapsePunctuation: Boolean = true,
    val shortenLongNumbers: Boolean = true,
    val longNumberMinDigits: Int = 20,
    val longNumberReplacement: String = "número largo",
    val hideCodesOrIds: Boolean = true,
    val codeReplacement: String = "identificador oculto",
    val anonymizeSenders: Boolean = false,
    val anonymousSenderLabel: String = "Anónimo",
    val dropIgnoredNotifications: Boolean = false,
    val ignoreRules: List<NotificationIgnoreRule> = emptyList(),
    val blockedRecords: List<BlockedNotificationRecord> = emptyList()
)
