/*
 * Computes the milliseconds left until the next local midnight for a given instant and time zone.
 */
package com.example.noti.notifications

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object DailyRollover {
    fun millisUntilNextMidnight(
        nowMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Long {
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), zoneId)
        val nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay(zoneId)
        // For example, 23:30 local time gives 1,800,000; the result is clamped so it is never
        // negative.
        return Duration.between(now, nextMidnight).toMillis().coerceAtLeast(0)
    }
}
