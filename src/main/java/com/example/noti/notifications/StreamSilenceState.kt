/*
 * Immutable snapshot of silenced and recent users, with both lists empty by default.
 */
package com.example.noti.notifications

data class StreamSilenceState(
    val silencedUsers: List<StreamSilencedUser> = emptyList(),
    val recentUsers: List<StreamRecentUser> = emptyList(),
)
