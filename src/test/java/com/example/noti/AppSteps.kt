package com.example.noti

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.noti.auth.AuthSession
import com.example.noti.auth.AuthStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule

/** Steps shared by the tests that drive MainActivity (rule = createAndroidComposeRule<MainActivity>()). */
typealias AppRule = AndroidComposeTestRule<out TestRule, out ComponentActivity>

/** Waits (up to 15 s, e.g. for a stand-in's answer) until a node shows the text, and returns the first. */
fun AppRule.text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(15_000) { onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(value, substring)[0]
}

/** Signs a new user up against the sign-in stand-in, through AuthStore as AuthScreen does. */
fun AppRule.signUpNewUser(name: String = "Tester01", password: String = "abc123!"): AuthSession = runBlocking {
    AuthStore.init(activity)
    AuthStore.signOut()
    AuthStore.signUp("user${System.nanoTime()}@mail.example", password, name)
    AuthStore.state.value.session!!
}

/** Opens the side menu and taps its entries in order, e.g. openFromMenu("Planes", "Estado"). */
fun AppRule.openFromMenu(vararg entries: String) {
    onNodeWithContentDescription("Abrir menú").performClick()
    // The menu is drawn over the screen, so its entry is the last node with the text (the top bar
    // may show the same title).
    entries.forEach {
        text(it)
        onAllNodesWithText(it).fetchSemanticsNodes().size.let { count -> onAllNodesWithText(it)[count - 1] }.performScrollTo().performClick()
    }
    waitForIdle()
}

/**
 * Waits until the stores' background work so far (e.g. the initial load from Room that init
 * starts, which replaces what is in memory) has finished.
 */
fun awaitBackgroundWork(vararg stores: Any) = runBlocking {
    stores.forEach { store ->
        val scope = store.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(store) as kotlinx.coroutines.CoroutineScope
        scope.coroutineContext[kotlinx.coroutines.Job]!!.children.toList().forEach { it.join() }
    }
}
