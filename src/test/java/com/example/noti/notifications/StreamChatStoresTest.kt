/*
 * Drives the Twitch, Kick and TikTok chat stores by calling their private event handlers through
 * reflection with raw IRC lines or JSON payloads. It then checks the stores' message lists, the
 * text handed to the speaker, and the side effects in the donations ledger, the silence store and
 * the developer webhook and CSV export. The stores are process-wide singletons, so each test reads
 * only entries keyed by its own channel and sender, or the newest items of lists that put the
 * latest message first.
 */
package com.example.noti.notifications

import com.example.noti.awaitBackgroundWork
import com.example.noti.Stubs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stream events go through each chat store's own parser, as its network reader hands them on. */
@RunWith(RobolectricTestRunner::class)
class StreamChatStoresTest {
    /**
     * Runs before every test. The stores are initialised before any handler is called. The speaker
     * is reset because each test asserts that spoken() holds exactly its own messages.
     */
    @Before fun setUp() {
        TwitchChatStore.init(ctx)
        KickChatStore.init(ctx)
        TikTokChatStore.init(ctx)
        awaitBackgroundWork(StreamSilenceStore, StreamDonationsStore)
        resetSpeaker()
    }

    /**
     * Finds a declared method with one String parameter per argument and makes it accessible, so
     * private handlers can be called. A handler with other parameter types or another count is not
     * found, and getDeclaredMethod throws NoSuchMethodException.
     */
    private fun call(store: Any, method: String, vararg args: String) {
        store.javaClass.getDeclaredMethod(method, *args.map { String::class.java }.toTypedArray())
            .apply { isAccessible = true }
            .invoke(store, *args)
    }

    /**
     * The text is put into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private fun kick(id: String, text: String) = call(
        KickChatStore, "dispatchEvent", "chat-message",
        """{"id":"$id","channel_slug":"Canal","sender_channel_slug":"pepe","sender_display_name":"Pepe","content":"$text","created_at":1700000000000}""", "canal"
    )

    /**
     * Feeds one raw IRC line to Twitch's line handler, with streamer as both extra arguments to
     * match the channel joined in the test.
     */
    private fun twitchLine(line: String) = call(TwitchChatStore, "handleIncomingLine", line, "streamer", "streamer")

    @Test fun twitchIrcLinesAreParsedSpokenAndGiftsLedgered() {
        twitchLine(":streamer!streamer@streamer.tmi.twitch.tv JOIN #streamer")
        assertEquals("streamer", TwitchChatStore.state.value.connectedChannel)
        // The display-name tag uses IRC escapes: \s becomes a space and \: a semicolon, so
        // Fan\sUno\: comes back as Fan Uno;. Only the first " :" ends the prefix, so the text
        // keeps its own " : ".
        twitchLine("@color=#FF0000;display-name=Fan\\sUno\\:;id=tw-1;tmi-sent-ts=1700000000000 :fanuno!fanuno@fanuno.tmi.twitch.tv PRIVMSG #streamer :hola : a todos")
        // The bits tag turns this PRIVMSG into a gift. bits=100 is labelled Cheer · 100 bits and
        // ledgered as envio 100 bits.
        twitchLine("@bits=100;display-name=Fan\\sUno\\:;id=tw-2;tmi-sent-ts=1700000000001 :fanuno!fanuno@fanuno.tmi.twitch.tv PRIVMSG #streamer :Cheer100")

        // The newest message comes first, so the cheer (tw-2) precedes the chat line (tw-1). This
        // destructuring throws if fewer than two messages exist.
        val (gift, chat) = TwitchChatStore.state.value.messages
        assertEquals(listOf("tw-2", "tw-1"), listOf(gift.id, chat.id))
        assertEquals("Fan Uno;", chat.senderDisplayName)
        assertEquals(1700000000000, chat.atMillis)
        assertEquals("hola : a todos", chat.text)
        assertEquals("#FF0000", chat.colorHex)
        assertEquals("gift", gift.kind)
        assertEquals("Cheer · 100 bits", gift.giftLabel)
        // Free plan: gifts are ledgered but not spoken.
        assertEquals(listOf("Twitch. Fan Uno;. hola : a todos"), spoken())
        // Ledger ids take the form SOURCE|channel|sender. single fails if this sender has zero
        // entries or more than one.
        assertEquals("envio 100 bits", StreamDonationsStore.state.value.entries.single { it.id == "TWITCH|streamer|fanuno" }.lastDonationText)
        // The silence store records each sender it sees, labelled with @login and the channel.
        assertEquals("@fanuno · streamer", StreamSilenceStore.state.value.recentUsers.first { it.senderKey == "fanuno" }.secondaryLabel)
    }

    @Test fun silencedTikTokUsersAreNotSpokenAndGiftsAreLedgered() {
        // The mute is set before any event arrives. Molesto's chat must then be left out of speech
        // but still appear in the store's messages.
        assertEquals(
            StreamMuteActionResult.MUTED,
            StreamSilenceStore.muteUser(StreamTtsSource.TIKTOK, "tkstreamer", "@tkstreamer", "molesto", "Molesto", "")
        )
        call(TikTokChatStore, "dispatchEvent", "chat", """{"id":"t1","streamer_unique_id":"tkstreamer","sender_unique_id":"molesto","sender_display_name":"Molesto","text":"spam spam"}""", "tkstreamer")
        call(TikTokChatStore, "dispatchEvent", "chat", """{"id":"t2","streamer_unique_id":"tkstreamer","sender_unique_id":"amable","sender_display_name":"Amable","text":"hola desde tiktok"}""", "tkstreamer")
        // A gift_repeat_count of 3 is ledgered as envio Rosa x3. Like the muted chat, the gift is
        // not spoken.
        call(TikTokChatStore, "dispatchEvent", "gift", """{"id":"t3","streamer_unique_id":"tkstreamer","sender_unique_id":"generoso","sender_display_name":"Generoso","gift_name":"Rosa","gift_repeat_count":3}""", "tkstreamer")

        assertEquals(listOf("TikTok. Amable. hola desde tiktok"), spoken())
        assertEquals("envio Rosa x3", StreamDonationsStore.state.value.entries.single { it.id == "TIKTOK|tkstreamer|generoso" }.lastDonationText)
        // All three events are listed newest first, including the muted one.
        assertEquals(listOf("t3", "t2", "t1"), TikTokChatStore.state.value.messages.map { it.id })
    }

    @Test fun kickEventsArePostedToTheDeveloperEndpointAndExported() {
        // A unique path per run lets the later filter pick this test's posts out of everything the
        // stub recorded.
        val path = "/hook-${System.nanoTime()}"
        DeveloperSyncStore.init(ctx)
        DeveloperSyncStore.setDataSource(DeveloperDataSource.STREAMS)
        DeveloperSyncStore.setEndpointUrl("https://webhook.example$path")
        DeveloperSyncStore.setAuthHeaderName("X-Api-Key")
        DeveloperSyncStore.setAuthHeaderValue("secreto")
        // This event is sent before realtime is enabled, so it must be spoken and exported but not
        // posted.
        kick("k1", "antes de activar")
        DeveloperSyncStore.setRealtimeEnabled(true)
        kick("k2", "buenas noches")
        var status = DeveloperSyncStatusStore.state.value
        // Polls up to 100 times at 100 ms each, about 10 s in all, until the newest status event
        // is the realtime post. On timeout, the next assertion fails with the last error message.
        repeat(100) { if (status.recentEvents.firstOrNull()?.type != "realtime") { Thread.sleep(100); status = DeveloperSyncStatusStore.state.value } }
        assertEquals(status.lastErrorMessage, 204, status.recentEvents[0].responseCode)
        // Turns the stub's JSON array into objects and keeps only the posts to this run's path. A
        // count of exactly one means k1 was never posted.
        val posts = Stubs.webhookPosts().let { all -> (0 until all.length()).map(all::getJSONObject) }.filter { it.getString("path") == path }
        assertEquals(1, posts.size)
        assertEquals("secreto", posts[0].getJSONObject("headers").getString("X-Api-Key"))
        assertEquals("k2", posts[0].getJSONObject("body").getString("id"))
        assertEquals("kick", posts[0].getJSONObject("body").getString("platform"))
        // Realtime is switched off again, so events from later tests are not posted.
        DeveloperSyncStore.setRealtimeEnabled(false)
        assertEquals(listOf("Kick. Pepe. antes de activar", "Kick. Pepe. buenas noches"), spoken())

        val result = runBlocking { DeveloperDataExport.exportAllToCsvFile(ctx) }
        assertTrue(result.message, result.success)
        assertEquals(DeveloperExportFormat.CSV, result.format)
        // The !! fails the test if the export returned no output path.
        val csv = File(result.outputDisplayPath!!).readText()
        assertTrue(csv, csv.lines().first().startsWith("type,id,platform,channel,senderKey,senderLabel,text,kind,atMillis"))
        // The k2 row is checked in full, while k1 is only checked for presence. Both are exported
        // even though only k2 was posted.
        assertTrue(csv, "stream,k2,kick,canal,pepe,Pepe,buenas noches,chat,1700000000000" in csv && "stream,k1," in csv)
        // The export logs its own status event, which lands ahead of the earlier realtime event.
        assertEquals(listOf("export_csv", "realtime"), DeveloperSyncStatusStore.state.value.recentEvents.take(2).map { it.type })
    }
}
