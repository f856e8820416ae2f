/*
 * Drives MainActivity under Robolectric through the Compose test rule and checks what the user
 * sees. The tests cover the sign-in and sign-up forms with their checks, keeping the session
 * across a recreate, the side menu's screens, the language switch, the update notice and the
 * palette store. The @Before step signs AuthStore out, so each test begins on the sign-in screen.
 * The @After step puts the language back to Spanish, so texts are matched in Spanish unless a test
 * switches them. Tests that need a user make a fresh one with signUpNewUser, and both palette
 * tests end by resetting ThemePaletteStore.
 */
package com.example.noti

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import com.example.noti.auth.AuthStore
import com.example.noti.ui.AppLanguage
import com.example.noti.ui.AppLanguageStore
import com.example.noti.ui.theme.ThemePaletteStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * nanoTime makes the address new on each run, so sign-up never meets an existing account. The
     * same value is used again to sign back in within the test.
     */
    private val email = "user${System.nanoTime()}@mail.example"

    /**
     * Puts AuthStore in the signed-out state after the activity has started, so the first screen
     * every test works from is the sign-in form.
     */
    @Before fun signedOut() {
        AuthStore.init(rule.activity)
        AuthStore.signOut()
    }

    /**
     * Runs after every test, so a test that switches to English does not leave later tests looking
     * for Spanish texts on an English screen.
     */
    @After fun spanish() = AppLanguageStore.setLanguage(rule.activity, AppLanguage.SPANISH)

    /**
     * performTextReplacement replaces the field's whole content, so typing into a field a second
     * time (as the password retry does) leaves only the new value. Scrolling first reaches fields
     * below the visible area.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    private fun submit(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /**
     * The order matters. Submitting empty shows the required-email message first, a malformed
     * address gives the invalid-email one, and sign-up lands on the feed. After signing out, a
     * wrong password shows the backend's own English message and the right one gets back in.
     */
    @Test fun signUpAndSignInWithTheFormsChecksAndTheServersAnswer() {
        rule.text("Bienvenido de nuevo")
        submit("Entrar")
        rule.text("El correo es obligatorio.")
        type("Correo", "not-an-email")
        type("Contraseña", "abc123!")
        submit("Entrar")
        rule.text("Correo inválido.")

        // More than one node may show "Registro", so the first is tapped as the tab that switches
        // to the sign-up form.
        rule.onAllNodesWithText("Registro")[0].performClick()
        type("Nombre de usuario", "Tester01")
        type("Correo", email)
        type("Contraseña", "abc123!")
        type("Confirmar contraseña", "abc123!")
        submit("Crear cuenta")
        rule.text("Notificaciones")

        rule.onNodeWithContentDescription("Abrir menú").performClick()
        rule.text("Cerrar sesion").performClick()
        rule.text("Bienvenido de nuevo")
        type("Correo", email)
        // Differs from the sign-up password only in its last character, so the backend refuses the
        // sign-in.
        type("Contraseña", "abc123?")
        submit("Entrar")
        rule.text("Invalid login credentials")
        type("Contraseña", "abc123!")
        submit("Entrar")
        rule.text("Notificaciones")
    }

    @Test fun signedInTheSessionSurvivesARestartAndTheMenuOpensScreens() {
        rule.signUpNewUser()
        rule.text("Notificaciones")
        // recreate rebuilds the activity as a configuration change would. The menu still opening
        // screens afterwards shows the signed-in session was kept, with no return to the sign-in
        // form.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        rule.text("Ideas / Mejoras").performClick()
        rule.text("Ideas / Mejoras")
        rule.onNodeWithContentDescription("Abrir menú").performClick()
        rule.text("Cerrar sesion").performClick()
        rule.text("Bienvenido de nuevo")
    }

    @Test fun theLanguageChosenInTheMenuChangesTheTexts() {
        rule.signUpNewUser()
        // also waits for the feed title before the menu button is clicked, so the tap happens only
        // once the signed-in screen is showing.
        rule.onNodeWithContentDescription("Abrir menú").also { rule.text("Notificaciones") }.performClick()
        rule.text("Idioma").performScrollTo().performClick()
        rule.text("English").performScrollTo().performClick()
        rule.text("Sign out")
        rule.text("Notifications")
        // Besides the visible texts, the choice must have reached the store's state.
        assertEquals(AppLanguage.ENGLISH, AppLanguageStore.state.value.selectedLanguage)
    }

    @Test fun anUpdateNoticeForAnotherVersionOpensItsDownloadFromTheMenu() {
        val url = "https://downloads.example/noti-${System.nanoTime()}.apk"
        // Inserts an enabled notice for version 99.0 with a URL unique to this run, so the menu
        // offers "Actualizar app" and the intent can be matched to this notice alone.
        val notice = Stubs.insert("app_update_notice", JSONObject(mapOf("version_name" to "99.0", "download_url" to url, "enabled" to true)))
        try {
            rule.signUpNewUser()
            rule.onNodeWithContentDescription("Abrir menú").also { rule.text("Notificaciones") }.performClick()
            rule.text("Actualizar app").performClick()
            // Robolectric records started activities without launching them. The next one must be
            // a VIEW intent carrying the notice's URL.
            val started = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        } finally {
            // Runs even when an assertion fails. It disables the inserted row by the id read from
            // the array insert returned, so no later test sees this notice.
            Stubs.update("app_update_notice", "id=eq.${notice.getJSONObject(0).getString("id")}", JSONObject().put("enabled", false))
        }
    }

    /**
     * NATIVE graphics mode makes view.draw paint real pixels into the bitmap, which the colour
     * check below depends on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theChosenPaletteColorsTheApp() {
        rule.signUpNewUser()
        rule.text("Notificaciones")
        ThemePaletteStore.setPalette(rule.activity, "deep_black")
        rule.waitForIdle()
        val view = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Samples the pixel at the horizontal centre, 10 px above the bottom edge, and compares it
        // with the palette's background colour. For a 1080 by 1920 view that is pixel (540, 1910).
        assertEquals(ThemePaletteStore.state.value.background.toArgb(), bitmap.getPixel(view.width / 2, view.height - 10))
        // Puts the palette back to its default, so tests that follow draw with it.
        ThemePaletteStore.reset(rule.activity)
    }

    /**
     * Simulates a process restart twice, once after a named palette and once after a custom
     * palette of nine colours. Each time, the state rebuilt from preferences must equal what was
     * set.
     */
    @Test fun theChosenPaletteOutlivesARestart() {
        // A new process: the store starts over on the same preferences.
        fun restart() {
            // Setting the private initialized flag back to false lets the following init load the
            // palette from the same preferences again.
            ThemePaletteStore.javaClass.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(ThemePaletteStore, false)
            ThemePaletteStore.init(rule.activity)
        }
        ThemePaletteStore.setPalette(rule.activity, "royal_gold")
        restart()
        assertEquals("royal_gold", ThemePaletteStore.state.value.id)
        ThemePaletteStore.setCustomPalette(rule.activity, Color.Red, Color.Green, Color.Blue, Color.Red, Color.Green, Color.Blue, Color.Black, Color.Gray, Color.White)
        val custom = ThemePaletteStore.state.value
        restart()
        // Compares the whole state, so every custom colour has to survive the restart, not just
        // the id.
        assertEquals(custom, ThemePaletteStore.state.value)
        ThemePaletteStore.reset(rule.activity)
    }
}
