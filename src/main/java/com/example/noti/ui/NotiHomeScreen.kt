/*
 * Root composable that chooses what the signed-in or signed-out user sees, reading auth,
 * subscription, access-flag and update-notice state from shared stores. Those stores are
 * initialised once, then their state flows are collected so any change recomposes the screen.
 * Effects keyed on auth fields refresh remote data, restore expired sessions and bind the session
 * into the subscription store. Navigation is plain local state (current screen plus pending
 * platform, settings-section and plan-section requests), which the side menu, the screens'
 * callbacks and an externally requested screen all write to.
 */
package com.example.noti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.noti.auth.AuthStore
import com.example.noti.config.AppAccessFlagsStore
import com.example.noti.config.AppUpdateNoticeStore
import com.example.noti.notifications.NotificationAccess
import com.example.noti.subscription.SubscriptionCatalogStore
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore

@Composable
fun NotiHomeScreen(
    modifier: Modifier = Modifier,
    screen: NotiScreen? = null,
    platform: StreamPlatform? = null,
    onRequestedScreenConsumed: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on Unit, so each store's init runs once when this composable enters composition, not
    // on recomposition.
    LaunchedEffect(Unit) {
        AuthStore.init(context)
        SubscriptionStore.init(context)
        SubscriptionCatalogStore.init(context)
        AppAccessFlagsStore.init(context)
        AppUpdateNoticeStore.init(context)
    }
    val authState by AuthStore.state.collectAsState()
    val subscriptionState by SubscriptionStore.state.collectAsState()
    val appAccessFlags by AppAccessFlagsStore.state.collectAsState()
    val appUpdateNotice by AppUpdateNoticeStore.state.collectAsState()
    // Held with remember rather than rememberSaveable, so navigation starts again at Live whenever
    // the composition is recreated.
    var currentScreen by remember { mutableStateOf(NotiScreen.Live) }
    var menuVisible by remember { mutableStateOf(false) }
    // Seeded from the platform argument only on first composition; later changes to that argument
    // arrive only through the requested-screen effect below.
    var streamPlatformRequest by remember { mutableStateOf(platform) }
    var settingsSectionRequest by remember { mutableStateOf<UserSettingsSection?>(null) }
    var planSectionRequest by remember { mutableStateOf<PlanSection?>(null) }
    // Read once at first composition; after that it changes only through the feed screen's
    // onNotificationAccessChanged callback.
    var hasNotificationAccess by remember {
        mutableStateOf(NotificationAccess.isNotificationListenerEnabled(context))
    }

    // An external screen request waits until auth is initialised and the user is signed in. It
    // then also overwrites the platform request, even with null, and notifies the caller so the
    // request can be cleared and not applied again.
    LaunchedEffect(screen, authState.initialized, authState.isSignedIn) {
        if (screen != null && authState.initialized && authState.isSignedIn) {
            currentScreen = screen
            streamPlatformRequest = platform
            onRequestedScreenConsumed?.invoke()
        }
    }

    // Keyed on the refresh token, so the check runs again whenever the session's token changes. A
    // restore is attempted only when the session exists and reports itself expired.
    LaunchedEffect(authState.initialized, authState.session?.refreshToken) {
        if (authState.initialized && authState.session?.isExpired() == true) {
            AuthStore.restoreSessionIfNeeded()
        }
    }

    // Access flags are refreshed once auth is initialised, even when signed out; the catalog and
    // update notice only for a signed-in user. Each refresh is wrapped separately, so a failure in
    // one does not stop the others or crash the effect.
    LaunchedEffect(authState.initialized, authState.isSignedIn) {
        if (authState.initialized) runCatching { AppAccessFlagsStore.refresh() }
        if (!authState.initialized || !authState.isSignedIn) return@LaunchedEffect
        runCatching { SubscriptionCatalogStore.refresh() }
        runCatching { AppUpdateNoticeStore.refresh() }
    }

    // While a session restore is running the subscription store keeps its previous binding; once
    // restoringSession turns false it is bound to whatever session is current, null included. The
    // betaEnabled key makes a flag change rebind the same session.
    LaunchedEffect(authState.session, authState.restoringSession, appAccessFlags.betaEnabled) {
        if (!authState.restoringSession) {
            SubscriptionStore.bindSession(authState.session)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The top bar appears only when a session exists, so the sign-in screen has none.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                if (authState.initialized && authState.session != null) {
                    NotiTopBar(
                        screen = currentScreen,
                        subscriptionState = subscriptionState,
                        showConnectedIcon = hasNotificationAccess,
                        onOpenMenu = { menuVisible = true }
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets.safeDrawing
        ) { innerPadding ->
            if (!authState.initialized) return@Scaffold
            // Before auth initialises the content area stays empty; signed-out users always get
            // the auth screen, whatever currentScreen holds.
            if (!authState.isSignedIn) {
                AuthScreen(modifier = Modifier.padding(innerPadding))
                return@Scaffold
            }
            when (currentScreen) {
                NotiScreen.Live -> NotificationFeedScreen(
                    modifier = Modifier.padding(innerPadding),
                    onOpenHistory = { currentScreen = NotiScreen.History },
                    onNotificationAccessChanged = { hasNotificationAccess = it }
                )

                NotiScreen.History -> NotificationHistoryScreen(modifier = Modifier.padding(innerPadding))

                // The session is read with !!, so this branch expects a non-null session whenever
                // isSignedIn is true.
                NotiScreen.UserSettings -> UserSettingsScreen(
                    session = authState.session!!,
                    modifier = Modifier.padding(innerPadding),
                    requestedSection = settingsSectionRequest,
                    onRequestedSectionConsumed = { settingsSectionRequest = null },
                    onSectionChanged = { section -> settingsSectionRequest = section }
                )

                NotiScreen.Silence -> NotificationSilenceScreen(modifier = Modifier.padding(innerPadding))

                NotiScreen.Events -> NotificationEventsScreen(modifier = Modifier.padding(innerPadding))

                NotiScreen.Donations -> StreamDonationsScreen(modifier = Modifier.padding(innerPadding))

                NotiScreen.Storage -> StorageScreen(modifier = Modifier.padding(innerPadding))

                NotiScreen.Reports -> ReportScreen(modifier = Modifier.padding(innerPadding))

                NotiScreen.Ideas -> IdeasScreen(modifier = Modifier.padding(innerPadding))

                NotiScreen.Subscriptions -> SubscriptionScreen(
                    modifier = Modifier.padding(innerPadding),
                    requestedSection = planSectionRequest,
                    onSectionConsumed = { planSectionRequest = null },
                    onOpenPlanSection = { section -> planSectionRequest = section }
                )

                // Without DEVELOPER_TOOLS a locked card replaces the tools; its button switches to
                // Subscriptions with the SUBSCRIPTION section requested.
                NotiScreen.Developer -> if (SubscriptionStore.hasFeature(SubscriptionFeature.DEVELOPER_TOOLS)) {
                    DeveloperScreen(modifier = Modifier.padding(innerPadding))
                } else {
                    ProLockedCard(
                        title = "Developer",
                        message = lockMessage(SubscriptionFeature.DEVELOPER_TOOLS),
                        modifier = Modifier.padding(innerPadding).padding(16.dp),
                        onOpenSubscriptions = {
                            currentScreen = NotiScreen.Subscriptions
                            planSectionRequest = PlanSection.SUBSCRIPTION
                        }
                    )
                }

                NotiScreen.About -> AboutScreen(
                    modifier = Modifier.padding(innerPadding),
                    onOpenIdeas = { currentScreen = NotiScreen.Ideas }
                )

                // onPlatformChanged writes back whatever platform the streams screen reports, so
                // the menu's highlighted platform follows the streams screen.
                NotiScreen.Streams -> StreamsScreen(
                    modifier = Modifier.padding(innerPadding),
                    platform = streamPlatformRequest,
                    onPlatformChanged = { streamPlatformRequest = it }
                )
            }
        }

        // Drawn after the Scaffold inside the Box, so the menu is layered above the content; it
        // needs initialised auth, a signed-in user and a non-null session.
        if (authState.initialized && authState.isSignedIn && authState.session != null) {
            // Section and platform values are passed only while their own screen is shown, so the
            // menu highlights none of them elsewhere. The user label falls back to the email when
            // the display name is blank.
            NotiSideMenu(
                visible = menuVisible,
                currentScreen = currentScreen,
                currentPlatform = if (currentScreen == NotiScreen.Streams) streamPlatformRequest else null,
                currentSettingsSection = if (currentScreen == NotiScreen.UserSettings) settingsSectionRequest else null,
                currentPlanSection = if (currentScreen == NotiScreen.Subscriptions) planSectionRequest else null,
                userLabel = authState.session!!.displayName.ifBlank { authState.session!!.email },
                subscriptionState = subscriptionState,
                updateNotice = appUpdateNotice,
                onDismiss = { menuVisible = false },
                onSelect = { screen, platform, settingsSection, planSection ->
                    currentScreen = screen
                    if (screen == NotiScreen.Streams) {
                        // For the screen being opened the value is assigned even when null,
                        // clearing an older request; for example choosing Streams with no platform
                        // resets streamPlatformRequest to null.
                        streamPlatformRequest = platform
                    } else if (platform != null) {
                        // For other screens a non-null value is still stored and kept for a later
                        // visit, while null leaves the previous request untouched.
                        streamPlatformRequest = platform
                    }
                    if (screen == NotiScreen.UserSettings) {
                        settingsSectionRequest = settingsSection
                    } else if (settingsSection != null) {
                        settingsSectionRequest = settingsSection
                    }
                    if (screen == NotiScreen.Subscriptions) {
                        // Opening Subscriptions without a section falls back to SUBSCRIPTION, so
                        // the plan screen always receives a section from the menu.
                        planSectionRequest = planSection ?: PlanSection.SUBSCRIPTION
                    } else if (planSection != null) {
                        planSectionRequest = planSection
                    }
                    menuVisible = false
                },
                onSignOut = {
                    menuVisible = false
                    AuthStore.signOut()
                    currentScreen = NotiScreen.Live
                    streamPlatformRequest = null
                    settingsSectionRequest = null
                    planSectionRequest = null
                }
            )
        }
    }
}
