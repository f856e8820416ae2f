/*
 * Checks that a mute stored in preferences before init still holds when a chatter is recorded
 * right after init, and that this chatter is the only recent user.
 */
package com.example.noti.notifications

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamSilenceStoreTest {
    @Test fun aChatterSeenRightAfterStartKeepsTheStoredMutes() {
        ctx.getSharedPreferences("noti_stream_silence", Context.MODE_PRIVATE).edit().putString(
            "stream_silence_state",
            """{"silencedUsers":[{"source":"TWITCH","channelKey":"canal","senderKey":"troll"}]}""",
        ).commit()
        StreamSilenceStore.init(ctx)
        StreamSilenceStore.recordSeenUser(StreamTtsSource.TWITCH, "canal", "#canal", "fan", "Fan", "")

        var state = StreamSilenceStore.state.value
        // Polls up to 100 times at 50 ms each until the stored mutes appear in state.
        repeat(100) { if (state.silencedUsers.isEmpty()) { Thread.sleep(50); state = StreamSilenceStore.state.value } }
        assertTrue(StreamSilenceStore.isMuted(StreamTtsSource.TWITCH, "canal", "troll", "troll"))
        assertEquals(listOf("fan"), state.recentUsers.map { it.senderKey })
    }
}
