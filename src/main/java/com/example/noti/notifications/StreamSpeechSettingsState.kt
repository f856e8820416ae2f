/*
 * Immutable snapshot of the stream speech settings: format profiles keyed by source name,
 * replacement and blacklist rules, and source priority order and levels.
 */
package com.example.noti.notifications

import kotlin.collections.emptyList
import kotlin.collections.emptyMap

data class StreamSpeechSettingsState(
    val formatProfiles: Map<String, StreamSpeechFormatProfile> = defaultStreamProfiles(),
    val rules: List<StreamSpeechReplacementRule> = emptyList(),
    val blacklistRules: List<StreamBlacklistRule> = emptyList(),
    val sourcePriorityOrder: List<StreamTtsSource> = StreamTtsSource.values().toList(),
    val sourcePriorities: Map<String, Int> = emptyMap(),
)
