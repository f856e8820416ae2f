/*
 * Drives MainActivity under Robolectric and the Compose test rule to check two menu screens: the
 * donations list and the sound events list. Each test signs up a fresh user and opens a screen
 * from the menu. It then changes the backing singletons, StreamDonationsStore and
 * SoundEventSettingsStore, either directly or through a notification listener service built by
 * Robolectric, and asserts on the rendered texts. The helpers click and absent let assertions
 * reach items outside the visible 800dp height and check that a label is shown nowhere.
 */
package com.example.noti.ui

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.noti.MainActivity
import com.example.noti.notifications.NotiNotificationListenerService
import com.example.noti.notifications.SoundEventSettingsStore
import com.example.noti.notifications.StreamDonationsStore
import com.example.noti.notifications.StreamTtsItem
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.openFromMenu
import com.example.noti.signUpNewUser
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.text
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class EventsAndDonationsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the node into view before clicking, so labels below the visible height can still be
     * tapped.
     */
    private fun click(label: String) = rule.text(label).performScrollTo().performClick()

    /**
     * Counts matching nodes instead of looking up one node, so it passes on zero matches and fails
     * with the real count when any copy is shown.
     */
    private fun absent(label: String) = assertEquals(0, rule.onAllNodesWithText(label).fetchSemanticsNodes().size)

    @Test fun donationsAreListedPerChannelWithFilterSearchAndPaging() {
        rule.signUpNewUser()
        rule.openFromMenu("Donaciones")
        // The empty state must show before anything is recorded, so every row seen later comes
        // from the loop below.
        rule.text("Aun no hay donadores para mostrar.")
        // Recorded once the store has loaded its table, as the chat stores would on each gift.
        val gifts = listOf(StreamTtsSource.TWITCH to "Bitero") +
            (1..10).map { StreamTtsSource.KICK to "Fan%02d".format(it) } + listOf(StreamTtsSource.TIKTOK to "Rosero")
        // Twelve donations, each with its own channel canal$i and message id m$i: index 0 is the
        // single Twitch donor, 1 to 10 are Kick donors Fan01 to Fan10, and index 11 is the TikTok
        // donor Rosero.
        gifts.forEachIndexed { i, (source, donor) ->
            StreamDonationsStore.recordDonation(StreamTtsItem(source, "m$i", "canal$i", donor, donor, "envio regalo $i", "gift"))
            // Spaces the records a few milliseconds apart, so that their ordering by recency is
            // not left to ties.
            Thread.sleep(3)
        }
        // Newest channels first, ten per page: the oldest (Twitch) is on page 2.
        rule.text("Rosero")
        // Twelve channels at ten per page: page 1 holds indices 11 down to 2, leaving Fan01 and
        // Bitero for page 2.
        absent("Bitero")
        click(">")
        rule.text("Bitero")
        absent("Rosero")

        // Filtering to Kick leaves ten rows, which fit on one page, so Fan01 is visible while the
        // Twitch donor is gone.
        click("Kick")
        rule.text("Fan01")
        absent("Bitero")
        // The lower-case query still finds Fan07, so the search ignores case and drops the other
        // Kick donors.
        rule.text("Buscar donador").performTextReplacement("fan07")
        rule.text("Fan07")
        absent("Fan01")
        // The search text stays set, and Rosero does not contain fan07, so the TikTok filter ends
        // in the empty state: filter and search apply together.
        click("TikTok")
        rule.text("Aun no hay donadores para mostrar.")
    }

    @Test fun soundEventsAreCreatedTestedEditedFiredAndRemovedWithinTheFreePlan() {
        val sound = "file:///sdcard/alarma.ogg"
        // Registers the sound URI with ShadowMediaPlayer, with a 600000 ms duration and no
        // preparation delay, so that playing the picked file can start under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rule.activity, Uri.parse(sound)), ShadowMediaPlayer.MediaInfo(600_000, 0))
        // Notifications are handed straight to this service instance, as the system would deliver
        // them.
        val listener = Robolectric.buildService(NotiNotificationListenerService::class.java).create().get()
        var id = 0
        // Each call posts from the same package with a new id; the package name is later chosen as
        // the event's app.
        val post = { text: String ->
            val notification = Notification.Builder(rule.activity, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Pago").setContentText(text).build()
            listener.onNotificationPosted(StatusBarNotification("com.example.yape", "com.example.yape", ++id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()))
        }
        // Posted before the event form opens, so this package has already been seen when the form
        // lists apps.
        post("Recibiste 5 soles")
        rule.signUpNewUser()
        rule.openFromMenu("Eventos")
        rule.text("Aun no has creado eventos.")

        click("Nuevo evento")
        rule.text("Comando").performTextReplacement("!alarma")
        click("Kick")
        click("com.example.yape") // the free plan keeps one app per event: this replaces Kick
        // Save stays disabled while no sound is chosen, even though a command and an app are
        // already set.
        rule.text("Guardar").assertIsNotEnabled()
        click("Elegir sonido")
        // Choosing a sound starts the document picker for a result. The test answers it with the
        // registered URI, as if the user had picked that file.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(sound)))
        // The label shown is the last path segment of the URI.
        rule.text("Sonido: alarma.ogg")
        click("Guardar")
        rule.text("Comando: !alarma")
        rule.text("Apps: com.example.yape", substring = true)

        // Probar starts a preview and the button turns into Detener. Stopping it must leave no
        // active sound URI in the shared playback state.
        click("Probar")
        rule.text("Detener").performClick()
        rule.text("Probar")
        assertEquals(null, SoundEventSettingsStore.playbackState.value.activeSoundUri)

        click("Editar")
        rule.text("Nombre").performTextReplacement("Caja")
        click("Guardar")
        rule.text("Caja")

        // The text carries the command in upper case, and the event still fires. So the match
        // ignores case, and the edit kept the rule's app and sound.
        post("Recibiste 10 soles !ALARMA")
        rule.text("Detener")
        assertEquals(sound, SoundEventSettingsStore.playbackState.value.activeSoundUri)

        click("Quitar")
        rule.text("Aun no has creado eventos.")
        // Five rules added straight to the store go past what the free plan allows, so the screen
        // shows the multiple-events lock and disables Nuevo evento.
        repeat(5) {
            SoundEventSettingsStore.upsertRule(name = "R$it", packageNames = listOf("stream:kick"), appLabels = listOf("Kick"), commandText = "!r$it", soundUri = sound, soundLabel = "alarma.ogg")
        }
        rule.text(lockMessage(SubscriptionFeature.MULTIPLE_SOUND_EVENTS))
        rule.text("Nuevo evento").assertIsNotEnabled()
        // Removing one rule brings the list to four, and creating events is enabled again.
        rule.onAllNodesWithText("Quitar")[0].performScrollTo().performClick()
        rule.text("Nuevo evento").assertIsEnabled()
    }
}
