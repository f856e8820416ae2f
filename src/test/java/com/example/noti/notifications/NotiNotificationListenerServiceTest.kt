/*
 * Feeds hand-built notifications into NotiNotificationListenerService.onNotificationPosted and
 * checks the stores it drives. Those are the in-memory feed in NotificationRepository, the Room
 * history and speech through a shadowed TextToSpeech, plus ignore, blacklist and anti-spam rules,
 * app priority and sound events. The top-level helpers are internal to the package. resetSpeaker
 * turns speech on for both outputs and drops the previous engine before each test, and spoken
 * completes the new engine's init and returns what it said. The stores outlive a single test, so
 * each test uses its own package names and texts.
 */
package com.example.noti.notifications

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/**
 * A getter, not a stored value, so each read returns the application of the test that is running.
 */
internal val ctx: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Runs every task queued so far on the main looper, which Robolectric does not run on its own.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Drops the engine and recent speeches left by earlier tests; TTS on, notifications and streams. */
internal fun resetSpeaker() {
    TtsSettingsStore.init(ctx)
    TtsSettingsStore.setEnabled(true)
    TtsSettingsStore.setOutputMode(TtsOutputMode.BOTH)
    // Drops the earlier engine, so speech after this point goes to a newly created one that
    // spoken() finds as the last TextToSpeech instance.
    NotificationTtsSpeaker.shutdown()
    idle()
}

/** Lets the engine created since resetSpeaker finish its init, and returns what it spoke. */
internal fun spoken(): List<String> {
    idle()
    // With no engine created, nothing can have been spoken.
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
    // Reporting a successful init lets the speaker send what it queued before; the idle that
    // follows runs that work.
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    idle()
    return shadowOf(tts).spokenTextList
}

@RunWith(RobolectricTestRunner::class)
class NotiNotificationListenerServiceTest {
    private lateinit var service: NotiNotificationListenerService
    /**
     * Counts up within one test instance and gives each posted notification its own id.
     */
    private var nextId = 0

    @Before fun setUp() {
        // buildService(...).create() runs the service's onCreate, and the tests then call its
        // callbacks directly.
        service = Robolectric.buildService(NotiNotificationListenerService::class.java).create().get()
        resetSpeaker()
    }

    private fun post(pkg: String, title: String, text: String, groupSummary: Boolean = false, postTime: Long? = null) {
        val notification = Notification.Builder(ctx, "chat")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setGroup("g")
            .setGroupSummary(groupSummary)
            .build()
        // By default the post time is now plus the id in milliseconds, so each later post in a
        // test gets a later time. postTime overrides that for out-of-order cases.
        val id = ++nextId
        service.onNotificationPosted(
            StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, postTime ?: (System.currentTimeMillis() + id))
        )
    }

    @Test fun postedNotificationIsListedStoredInHistoryAndSpoken() = runBlocking {
        post("com.example.chat", "Ana", "Hola desde el listener")

        val item = NotificationRepository.items.value.first { it.text == "Hola desde el listener" }
        assertEquals("Ana", item.sender)
        // The spoken line joins sender and text as "sender. text".
        assertEquals(listOf("Ana. Hola desde el listener"), spoken())
        var stored = NotificationHistoryStore.getAll()
        // History is written in the background, so the lookup is retried up to 50 times, 100 ms
        // apart, for about 5 s.
        repeat(50) { if (stored.none { it.id == item.id }) { Thread.sleep(100); stored = NotificationHistoryStore.getAll() } }
        // The stored day must be the one dayEpochForMillis derives from the item's post time.
        assertEquals(NotificationHistoryStore.dayEpochForMillis(item.postedAtMillis), stored.first { it.id == item.id }.dayEpoch)
    }

    @Test fun aLateNotificationFromYesterdayKeepsTodaysFeed() {
        post("com.example.today", "Ana", "de hoy")
        post("com.example.late", "Luis", "de ayer", postTime = System.currentTimeMillis() - 86_400_000L)
        post("com.example.today", "Ana", "otra de hoy")
        // The feed is newest first by arrival. The post dated 86,400,000 ms (one day) back sits
        // between today's two, not at the end.
        assertEquals(listOf("otra de hoy", "de ayer", "de hoy"), NotificationRepository.items.value.map { it.text }.take(3))
    }

    @Test fun messagingAppsTakeTheSenderFromTheTextAndSkipSummaries() {
        post("com.whatsapp", "Grupo Familia", "Ana Ruiz: nos vemos a las 8")
        post("com.whatsapp", "Grupo Familia", "3 mensajes nuevos", groupSummary = true)
        post("com.whatsapp", "Grupo Familia", "Contenido sensible de notificación oculto")

        val items = NotificationRepository.items.value.filter { it.packageName == "com.whatsapp" }
        // For this package the sender is split off a "Name: message" text. The group summary is
        // dropped, and the hidden-content notice stays as a redacted item with null text.
        assertEquals(listOf(null, "nos vemos a las 8"), items.map { it.text })
        assertEquals(listOf(true, false), items.map { it.isRedacted })
        assertEquals("Ana Ruiz", items[1].sender)
    }

    @Test fun closingTheAppTaskSilencesSpeechUntilItReopens() {
        // The post made while the task is marked closed is not spoken; after markAppOpened the
        // next one is, so exactly one line is heard.
        NotificationRuntimeStore.markAppTaskClosed(ctx)
        post("com.example.closed", "Ana", "con la app cerrada")
        NotificationRuntimeStore.markAppOpened(ctx)
        post("com.example.closed", "Ana", "con la app abierta")
        assertEquals(listOf("Ana. con la app abierta"), spoken())
    }

    @Test fun listenerConnectionNeedsPermissionAndBinding() {
        val component = ComponentName(ctx, NotiNotificationListenerService::class.java).flattenToString()
        // The setting holds a colon-separated list of flattened components. Enabled must be true
        // only while this service's component is listed and onListenerConnected was the last
        // callback; either missing makes it false.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners", "other/.X:$component")
        service.onListenerDisconnected()
        assertFalse(NotificationAccess.isNotificationListenerEnabled(ctx))
        service.onListenerConnected()
        assertTrue(NotificationAccess.isNotificationListenerEnabled(ctx))
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners", "other/.X")
        assertFalse(NotificationAccess.isNotificationListenerEnabled(ctx))
    }

    @Test fun ignoreRulesAndBlacklistStopSpeech() {
        // Sets up a manual ignore by package with no sender and two blacklist terms that match the
        // message alone.
        NotificationPremiumSettingsStore.addManualIgnore(packageName = "com.example.ignored", senderLabel = null)
        NotificationPremiumSettingsStore.upsertNotificationBlacklistRule(
            ruleId = null, term = "palabraprohibida", matchApp = false, matchTitle = false, matchSender = false, matchMessage = true
        )
        NotificationPremiumSettingsStore.upsertNotificationBlacklistRule(
            ruleId = null, term = "spam.example", matchApp = false, matchTitle = false, matchSender = false, matchMessage = true
        )
        post("com.example.ignored", "Luis", "Mensaje ignorado")
        post("com.example.black", "Eva", "trae la palabraprohibida")
        // Read aloud, a link is replaced; the rule still sees it.
        post("com.example.black", "Eva", "mira https://spam.example/oferta")
        post("com.example.black", "Eva", "mensaje permitido")

        // Only the fourth post is heard. The ignored package, the banned word and the blacklisted
        // link domain each silence one of the others.
        assertEquals(listOf("Eva. mensaje permitido"), spoken())
        // A manual ignore still keeps the item in the feed and logs it as blocked.
        assertTrue(NotificationRepository.items.value.any { it.text == "Mensaje ignorado" })
        assertTrue(NotificationPremiumSettingsStore.state.value.blockedRecords.any { it.packageName == "com.example.ignored" })
    }

    @Test fun antiSpamMutesASenderRepeatingTheSameMessage() {
        NotificationPremiumSettingsStore.setAntiSpamExperimentalEnabled(true)
        // Anti-spam is turned off again in finally, so later tests in the process are not filtered
        // by it.
        try {
            repeat(3) { post("com.example.spam", "Spammer", "compra ya") }
            post("com.example.spam", "Spammer", "otra cosa")
        } finally {
            NotificationPremiumSettingsStore.setAntiSpamExperimentalEnabled(false)
        }
        // The repeats make anti-spam add a non-manual rule keyed by the lowercased sender. Only
        // the first message is spoken, and that rule keeps even a different later message out of
        // the feed.
        val rule = NotificationPremiumSettingsStore.state.value.ignoreRules.single { it.packageName == "com.example.spam" }
        assertFalse(rule.manual)
        assertEquals("spammer", rule.senderKey)
        assertEquals(listOf("Spammer. compra ya"), spoken())
        assertFalse(NotificationRepository.items.value.any { it.text == "otra cosa" })
    }

    @Test fun prioritizedAppsAreSpokenFirst() {
        // The lower number is spoken first, priority 1 before 2, then apps without priority in
        // arrival order. All four posts come before spoken() lets the engine start, so the order
        // shows the sorting.
        AppFilterStore.setPackagePriority("com.example.p2", 2)
        AppFilterStore.setPackagePriority("com.example.p1", 1)
        post("com.example.none", "Uno", "sin prioridad")
        post("com.example.p2", "Dos", "prioridad dos")
        post("com.example.p1", "Tres", "prioridad uno")
        post("com.example.none", "Cuatro", "tambien sin prioridad")

        assertEquals(
            listOf("Tres. prioridad uno", "Dos. prioridad dos", "Uno. sin prioridad", "Cuatro. tambien sin prioridad"),
            spoken()
        )
    }

    @Test fun soundEventRuleFiresOnItsCommand() {
        val sound = "file:///sdcard/alarma.ogg"
        // Registers a 1000 ms duration with no preparation delay for the file URI, so
        // ShadowMediaPlayer can play it without a real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(sound)), ShadowMediaPlayer.MediaInfo(1000, 0))
        SoundEventSettingsStore.upsertRule(
            name = "Alarma", packageNames = listOf("com.example.sound"), appLabels = emptyList(),
            commandText = "!alarma", soundUri = sound, soundLabel = "Alarma"
        )
        // The command must be in a message from a listed package. A message without it and one
        // from another package leave nothing playing, while "!Alarma" inside the text matches
        // despite its different case.
        post("com.example.sound", "Ana", "nada que sonar")
        assertEquals(null, SoundEventSettingsStore.playbackState.value.activeSoundUri)
        post("com.example.other", "Ana", "!ALARMA en otra app")
        assertEquals(null, SoundEventSettingsStore.playbackState.value.activeSoundUri)
        post("com.example.sound", "Ana", "esto es una !Alarma")
        assertEquals(sound, SoundEventSettingsStore.playbackState.value.activeSoundUri)
    }
}
