/*
 * Exercises the notification feed of MainActivity. Notifications are built with
 * Notification.Builder and passed to a Robolectric-built NotiNotificationListenerService, as the
 * system would deliver them, and each test reads back what the feed renders. The @Before step
 * creates that service, clears NotificationRepository so no earlier entries leak in, and signs up
 * a new user, so every test starts on an empty feed. By default post gives each notification the
 * next id and a post time one second later than the previous one, which fixes the newest-first
 * order the tests rely on.
 */
package com.example.noti.ui

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.example.noti.MainActivity
import com.example.noti.notifications.NotiNotificationListenerService
import com.example.noti.notifications.NotificationRepository
import com.example.noti.notifications.StorageSettingsStore
import com.example.noti.signUpNewUser
import com.example.noti.text
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field in a dialog never lets Compose idle (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp")
class NotificationFeedScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var service: NotiNotificationListenerService
    /**
     * Shared by post for both the notification id and the default time offset, so ids start at 1
     * and times rise in steps of 1000 ms.
     */
    private var nextId = 0

    @Before fun signedInOnTheFeed() {
        service = Robolectric.buildService(NotiNotificationListenerService::class.java).create().get()
        NotificationRepository.clear()
        rule.signUpNewUser()
        rule.text("Buscar")
    }

    private fun post(
        title: String,
        text: String,
        pkg: String = "com.example.chat",
        at: Long = System.currentTimeMillis() + nextId * 1000L,
        build: Notification.Builder.() -> Unit = {},
    ) {
        // The build block lets a test add actions or a content intent before the notification is
        // built.
        val notification = Notification.Builder(rule.activity, "chat")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text).apply(build).build()
        val id = ++nextId
        // Delivered on the UI thread, then waitForIdle lets the feed recompose before the caller
        // asserts.
        rule.runOnUiThread {
            service.onNotificationPosted(StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, at))
        }
        rule.waitForIdle()
    }

    /** The shown texts that contain [part], top to bottom. */
    private fun shown(part: String) = rule.onAllNodesWithText(part, substring = true).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.filter { part in it }

    /**
     * Gets the node's TextLayoutResult through the GetTextLayoutResult semantics action.
     * hasVisualOverflow is true when the laid-out text is cut off, and single() fails unless
     * exactly one layout is reported.
     */
    private fun SemanticsNodeInteraction.overflows(): Boolean {
        val layout = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        return layout.single().hasVisualOverflow
    }

    @Test fun postedNotificationsListNewestFirstAndSearchSortAndPagingChangeTheList() {
        rule.text("Aún no hay notificaciones para mostrar.")
        (1..12).forEach { post(if (it % 2 == 0) "Bruno" else "Ana", "aviso %02d".format(it)) }
        assertEquals(listOf("aviso 12", "aviso 11", "aviso 10"), shown("aviso ").take(3))

        rule.text(">").performClick()
        rule.waitForIdle()
        // Only two remain on the second page, so a page holds ten: aviso 12 down to aviso 03 are
        // on page one.
        assertEquals(listOf("aviso 02", "aviso 01"), shown("aviso "))

        rule.text("Antiguas").performClick()
        rule.waitForIdle()
        // Antiguas sorts oldest first and the list starts again from aviso 01. Had the page stayed
        // on two, aviso 11 and 12 would show here instead.
        assertEquals(listOf("aviso 01", "aviso 02", "aviso 03"), shown("aviso ").take(3))

        rule.text("Buscar").performTextReplacement("bruno")
        rule.waitForIdle()
        // The lower-case query matches the title Bruno, leaving only even-numbered notes, still
        // oldest first.
        assertEquals(listOf("aviso 02", "aviso 04", "aviso 06"), shown("aviso ").take(3))
        // Reads the last digit of each shown note, e.g. 0 in aviso 10, and requires all to be
        // even, so no Ana note is left.
        assertFalse(shown("aviso ").any { it.last().digitToInt() % 2 == 1 })
    }

    @Test fun aNewNotificationBelowTheTopRaisesABannerThatScrollsBackUp() {
        (1..10).forEach { post("Ana", "nota $it") }
        post("Ana", "nota arriba")
        rule.text("nota arriba").assertIsDisplayed()
        // While the list is at its top, a new item just appears there and no banner is raised.
        assertTrue(shown("New notifications are available").isEmpty())

        // Scrolling to index 9 leaves the top, so the next post is announced by the banner
        // instead.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
        post("Ana", "nota nueva")
        // Tapping the banner scrolls back to the top, where nota nueva is shown and the banner
        // disappears.
        rule.text("New notifications are available").performClick()
        rule.waitForIdle()
        rule.text("nota nueva").assertIsDisplayed()
        assertTrue(shown("New notifications are available").isEmpty())
    }

    /**
     * Native graphics mode gives real text measurement, which the overflow checks on the long
     * message depend on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theFullViewShowsTheWholeMessageRepliesAndOpenStartsTheAppOrTheContentIntent() {
        val app = RuntimeEnvironment.getApplication()
        // A reply intent must be mutable, because the RemoteInput results are filled into it when
        // the reply is sent.
        val replyIntent = PendingIntent.getBroadcast(app, 0, Intent("com.example.REPLY"), PendingIntent.FLAG_MUTABLE)
        val remoteInput = RemoteInput.Builder("reply_text").setLabel("Responder").build()
        // Long enough that the card's preview is cut off, while the full view has room for all of
        // it.
        val longText = "Mensaje largo " + "con muchas palabras ".repeat(30) + "y su final"
        post("Ana", longText) {
            addAction(Notification.Action.Builder(null, "Responder", replyIntent).addRemoteInput(remoteInput).build())
            setContentIntent(PendingIntent.getActivity(app, 1, Intent("com.example.OPEN_CHAT"), PendingIntent.FLAG_IMMUTABLE))
        }
        assertTrue(rule.text(longText).overflows())

        rule.text("Ver y responder").performClick()
        rule.text("Contenido completo")
        // Index 1 is the copy in the full-view dialog, which is drawn after the card's copy; there
        // the text fits.
        assertFalse(rule.onAllNodesWithText(longText)[1].overflows())
        rule.text("Respuesta").performTextReplacement("Gracias, nos vemos")
        rule.text("Enviar").performClick()
        rule.text("Respuestas")
        rule.text("Gracias, nos vemos")
        // The reply goes out by firing the action's broadcast, and
        // RemoteInput.getResultsFromIntent reads the typed text back under its reply_text key.
        val sent = shadowOf(app).broadcastIntents.last { it.action == "com.example.REPLY" }
        assertEquals("Gracias, nos vemos", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("reply_text").toString())
        rule.text("Cerrar").performClick()

        // Newest first, so Abrir at index 0 belongs to this notification, which has no content
        // intent, and index 1 belongs to Ana's, which has one.
        post("Noti", "desde la propia app", pkg = app.packageName)
        rule.onAllNodesWithText("Abrir")[0].performClick()
        // Without a content intent, Abrir starts an activity in the launcher category.
        assertEquals(Intent.CATEGORY_LAUNCHER, shadowOf(rule.activity).nextStartedActivity.categories.single())
        rule.onAllNodesWithText("Abrir")[1].performClick()
        assertEquals("com.example.OPEN_CHAT", shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun withoutListenerAccessTheFeedSaysSoOpensTheSettingAndRetriesTheBinding() {
        // No listener is enabled in settings yet, so the feed shows the access prompt.
        rule.text("Activa el acceso a notificaciones", substring = true)
        rule.text("Abrir ajustes").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)

        val component = ComponentName(rule.activity, NotiNotificationListenerService::class.java).flattenToString()
        // Writes the enabled_notification_listeners secure setting, as it stands once the user
        // grants access.
        Settings.Secure.putString(rule.activity.contentResolver, "enabled_notification_listeners", component)
        // Takes the count before the tap, so only the rebind request that Reintentar makes is
        // measured.
        val rebinds = ShadowNotificationListenerService.getRebindRequestCount()
        rule.text("Reintentar").performClick()
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount())

        // Simulates the system's connect callback, which turns the prompt into the active status.
        service.onListenerConnected()
        rule.text("Acceso activo")
        assertTrue(shown("Activa el acceso").isEmpty())
    }

    @Test fun historyListsTheStoredDaysAfterARestartAndHonoursTheStorageSwitch() {
        // Builds the day label, dd/MM/yyyy, for a given number of days before today.
        val dayText = { daysAgo: Long -> LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }
        // Stamped 24 hours back, so it falls under yesterday's day in history.
        post("Ana", "nota de ayer", at = System.currentTimeMillis() - 24 * 3600 * 1000L)
        post("Ana", "nota de hoy")
        // While saving is off, this note still shows in the live feed but is not stored.
        StorageSettingsStore.setSaveNotificationHistory(false)
        post("Ana", "nota sin guardar")
        StorageSettingsStore.setSaveNotificationHistory(true)
        rule.text("nota sin guardar")

        // Clears the in-memory list and recreates the activity, so anything in history can only
        // come from storage.
        NotificationRepository.clear()
        rule.activityRule.scenario.recreate()
        rule.text("Aún no hay notificaciones para mostrar.")
        rule.text("Historial").performClick()
        rule.text(dayText(0))
        rule.text("nota de hoy")
        assertTrue(shown("nota sin guardar").isEmpty())
        rule.text(dayText(1)).performClick()
        rule.text("nota de ayer")
    }
}
