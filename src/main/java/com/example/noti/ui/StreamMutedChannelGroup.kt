/*
 * Groups the silenced users of one channel under an id, with its source, channel key and label,
 * and latest mute time in milliseconds.
 */
package com.example.noti.ui

import com.example.noti.notifications.StreamSilencedUser
import com.example.noti.notifications.StreamTtsSource

internal data class StreamMutedChannelGroup(
    val id: String,
    val source: StreamTtsSource,
    val channelKey: String,
    val channelLabel: String,
    val users: List<StreamSilencedUser>,
    val latestMutedAtMillis: Long,
)
