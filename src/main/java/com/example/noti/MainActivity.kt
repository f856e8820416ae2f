/*
 * Runs the app's single activity. On create it marks the app as opened, initializes the stores
 * with this activity, routes any auth callback in the launching intent, and then hosts
 * NotiHomeScreen inside the language provider and theme. requestedScreen and
 * requestedStreamPlatform are Compose state shared between handleIntent and the UI: handleIntent
 * sets them and the screen clears requestedScreen through its consumed callback. Intents delivered
 * to a running instance go through the same handling. Teardown of the runtime mark and the speech
 * queue happens only when the activity is really finishing.
 */
@file:JvmName("MainActivityKt")

package com.example.noti

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.noti.notifications.DeveloperSyncStatusStore
import com.example.noti.notifications.DeveloperSyncStore
import com.example.noti.notifications.KickChatStore
import com.example.noti.notifications.NotificationHistoryStore
import com.example.noti.notifications.NotificationRuntimeStore
import com.example.noti.notifications.NotificationTtsSpeaker
import com.example.noti.notifications.TwitchChatStore
import com.example.noti.subscription.SubscriptionCatalogStore
import com.example.noti.ui.AppLanguageProvider
import com.example.noti.ui.AppLanguageStore
import com.example.noti.ui.NotiHomeScreen
import com.example.noti.ui.NotiScreen
import com.example.noti.ui.StreamPlatform
import com.example.noti.ui.theme.NotiTheme
import com.example.noti.ui.theme.ThemePaletteStore

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a value set by handleIntent recomposes NotiHomeScreen; null means no
     * navigation is pending.
     */
    private var requestedScreen by mutableStateOf<NotiScreen?>(null)
    private var requestedStreamPlatform by mutableStateOf<StreamPlatform?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationRuntimeStore.markAppOpened(this)
        KickChatStore.init(this)
        TwitchChatStore.init(this)
        ThemePaletteStore.init(this)
        AppLanguageStore.init(this)
        SubscriptionCatalogStore.init(this)
        NotificationHistoryStore.init(this)
        DeveloperSyncStore.init(this)
        DeveloperSyncStatusStore.init(this)
        // Runs after every store init call above, so the Twitch and Kick auth callback handlers
        // are reached only once those stores are set up.
        handleIntent(intent)

        enableEdgeToEdge()
        setContent {
            // The language chosen in the side menu, as AppLanguageStore holds it; a change
            // recomposes the whole app in the new language.
            val appLanguageState by AppLanguageStore.state.collectAsState()
            AppLanguageProvider(appLanguageState.selectedLanguage) {
                NotiTheme {
                    NotiHomeScreen(
                        modifier = Modifier.fillMaxSize(),
                        screen = requestedScreen,
                        platform = requestedStreamPlatform,
                        onRequestedScreenConsumed = { requestedScreen = null }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        // Rotation and other configuration changes also destroy the activity, so they are
        // excluded; only a real finish closes the task state and stops speech.
        if (isFinishing && !isChangingConfigurations) {
            NotificationRuntimeStore.markAppTaskClosed(this)
            NotificationTtsSpeaker.stopQueue()
        }
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        // Twitch is asked first, and the early return keeps Kick from seeing a URI that Twitch
        // accepted; a null intent or data is passed through as null.
        if (TwitchChatStore.handleAuthCallback(intent?.data)) {
            requestedScreen = NotiScreen.Streams
            requestedStreamPlatform = StreamPlatform.Twitch
            return
        }
        if (KickChatStore.handleAuthCallback(intent?.data)) {
            requestedScreen = NotiScreen.Streams
            requestedStreamPlatform = StreamPlatform.Kick
        }
    }
}

/**
 * The preview renders the home screen with its defaults, without AppLanguageProvider and without
 * initializing any store.
 */
@Preview(showBackground = true)
@Composable
fun NotificationFeedScreenPreview() {
    NotiTheme {
        NotiHomeScreen()
    }
}
