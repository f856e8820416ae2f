/*
 * Draws a navigation drawer that slides in over the app: a dimmed scrim that closes it, and a
 * scrollable panel with an optional update-notice card, the user label, a language card, three
 * collapsible groups of navigation rows and a sign-out button. The drawer never changes navigation
 * state itself. Each navigation row calls the caller's callbacks with the full tuple of screen,
 * stream platform, settings section and plan section, copying the current values for the parts it
 * leaves alone. The only local state is which group is expanded, and it is reset from the current
 * screen each time the drawer opens. MenuGroup, SideMenuButton and SideSubMenuButton supply the
 * three levels of row styling, and the extension functions at the end map each enum entry to the
 * label and system drawable those rows show.
 */
package com.example.noti.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.noti.config.AppUpdateNoticeConfig
import com.example.noti.config.AppUpdateNoticeStore
import com.example.noti.subscription.SubscriptionState

/**
 * Stateless with respect to navigation: the four current* parameters only decide which row looks
 * selected and fill the unchanged slots of each onNavigate call, so the caller must pass fresh
 * values after navigating. Here onClose only reports a request to hide; the caller must flip
 * visible to false for the exit animation to run.
 */
@Composable
fun NotiSideMenu(
    visible: Boolean,
    currentScreen: NotiScreen,
    currentStreamPlatform: StreamPlatform,
    currentSettingsSection: UserSettingsSection,
    currentPlanSection: PlanSection,
    userLabel: String,
    subscriptionState: SubscriptionState,
    appUpdateNoticeState: AppUpdateNoticeConfig,
    onClose: () -> Unit,
    onNavigate: (NotiScreen, StreamPlatform, UserSettingsSection, PlanSection) -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used both to read package and build info and to launch the browser intent from the update
    // card.
    val context = LocalContext.current
    // Collecting the store's flow here subscribes this composable, so a language change recomposes
    // the whole menu; the value is handed to AppLanguageMenuCard further down.
    val appLanguageState by AppLanguageStore.state.collectAsState()
    // Keyed on context, so the package lookup runs once per context and not on every
    // recomposition. The result is passed to AppUpdateNoticeStore.dismiss and acknowledge as the
    // version the notice was handled for.
    val currentVersionName = remember(context) {
        // runCatching turns any exception from the package lookup into the default passed to
        // getOrDefault, and orEmpty does the same for a null versionName, so this value is never
        // null.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
    }
    // Bitwise test of one flag: flags and FLAG_DEBUGGABLE keeps only that bit, so the result is
    // non-zero exactly when the app is built debuggable. It decides both the extra summary label
    // and whether the Developer row is composed.
    val isDebugBuild = remember {
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
    // Holds at most one open group; null means all are collapsed. It starts on SCREENS and is
    // later overwritten by the effect below or by the group headers' toggles.
    var expandedGroup by remember { mutableStateOf<SideMenuGroup?>(SideMenuGroup.SCREENS) }
    // Restarts whenever visible or currentScreen changes, so a group the user opened by hand stays
    // open only until the drawer is reopened or the screen changes. When the drawer hides, nothing
    // is reset, so the last state survives until the next opening.
    LaunchedEffect(visible, currentScreen) {
        if (visible) {
            // Subscriptions and Streams map to their own groups. Every other screen, including
            // UserSettings (whose entries sit in Pantallas), Live, Ideas, Developer and About,
            // opens the SCREENS group.
            expandedGroup = when (currentScreen) {
                // Any plan sub-row lives in the Planes group, so opening on a subscriptions screen
                // shows the selected plan section at once.
                NotiScreen.Subscriptions -> SideMenuGroup.PLANS
                // Likewise for the platform sub-rows in the Streams group.
                NotiScreen.Streams -> SideMenuGroup.STREAMS
                // Resolves to the same group as the else branch below.
                NotiScreen.UserSettings -> SideMenuGroup.SCREENS
                else -> SideMenuGroup.SCREENS
            }
        }
    }
    // The whole drawer, scrim included, enters and leaves together. Fade and slide run in parallel
    // with different durations: on entry the fade ends at 180 ms and the slide at 240 ms; on exit
    // the slide takes 220 ms. The offset lambdas use the negative full width, so the content
    // starts and ends exactly one width beyond the left edge.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(durationMillis = 180)) +
            slideInHorizontally(
                animationSpec = tween(durationMillis = 240),
                initialOffsetX = { fullWidth -> -fullWidth },
            ),
        exit = fadeOut(animationSpec = tween(durationMillis = 180)) +
            slideOutHorizontally(
                animationSpec = tween(durationMillis = 220),
                targetOffsetX = { fullWidth -> -fullWidth },
            ),
        modifier = modifier
            .fillMaxSize()
            .zIndex(20f),
    ) {
        // Children are stacked in declaration order: scrim first, panel second, so the panel draws
        // above the scrim.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Full-screen scrim at 34 % black; tapping anywhere outside the panel reaches this
            // clickable and requests a close.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.34f))
                    .clickable(onClick = onClose),
            )
            // Panel width is a fraction of the available width: on a 400 dp wide screen 0.82 gives
            // 328 dp, leaving a 72 dp strip of scrim to tap. statusBarsPadding keeps the panel
            // content clear of the status bar.
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .statusBarsPadding()
                    .fillMaxHeight()
                    .fillMaxWidth(0.82f),
                tonalElevation = 6.dp,
                shadowElevation = 8.dp,
            ) {
                // One scroll state for the whole panel, so the update card, groups and sign-out
                // button scroll together when expanded groups overflow the height.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The whole update section, heading and card, is composed only while the
                    // config asks for it; after a store call changes the config, the caller's new
                    // state hides it.
                    if (appUpdateNoticeState.showMenuCard) {
                        Text(
                            text = appText("Nueva actualizacion"),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Semi-transparent tertiary container colour sets the card off from the
                        // panel behind it.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.72f),
                            tonalElevation = 3.dp,
                            shape = MaterialTheme.shapes.large,
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // A blank menuTitle falls back to a fixed default title. The
                                // fallback is passed through appText twice, once inside ifBlank
                                // and once around the result.
                                Text(
                                    text = appText(
                                        appUpdateNoticeState.menuTitle.ifBlank {
                                            appText("Nueva actualizacion de Noti Voice Stream")
                                        },
                                    ),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.Bold,
                                )
                                // No fallback here, so a blank menuBody renders as an empty text
                                // line.
                                Text(
                                    text = appText(appUpdateNoticeState.menuBody),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Each button has weight 1f, so the row splits evenly: two equal
                                // halves when no download link is set, three equal thirds when it
                                // is.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Records dismissal for the current version in the store via
                                    // the application context; the drawer stays open and no
                                    // navigation happens here.
                                    OutlinedButton(
                                        onClick = {
                                            AppUpdateNoticeStore.dismiss(
                                                context.applicationContext,
                                                currentVersionName,
                                            )
                                        },
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Text(appText("Entiendo"))
                                    }
                                    // The download button exists only when the config carries a
                                    // non-blank link.
                                    if (appUpdateNoticeState.compatibleDownloadUrl.isNotBlank()) {
                                        // Opens the link in whatever activity handles ACTION_VIEW
                                        // for that URI, then asks the caller to close the drawer;
                                        // the store is not updated here.
                                        OutlinedButton(
                                            onClick = {
                                                val browserIntent = Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(appUpdateNoticeState.compatibleDownloadUrl),
                                                )
                                                context.startActivity(browserIntent)
                                                onClose()
                                            },
                                            modifier = Modifier.weight(1f),
                                        ) {
                                            Text(appText("Descargar anterior"))
                                        }
                                    }
                                    // Acknowledges the notice for the current version first, then
                                    // navigates to the Ideas screen, keeping platform and both
                                    // sections unchanged. Unlike the download button, it does not
                                    // call onClose itself.
                                    Button(
                                        onClick = {
                                            AppUpdateNoticeStore.acknowledge(
                                                context.applicationContext,
                                                currentVersionName,
                                            )
                                            onNavigate(
                                                NotiScreen.Ideas,
                                                currentStreamPlatform,
                                                currentSettingsSection,
                                                currentPlanSection,
                                            )
                                        },
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Text(appText(appUpdateNoticeState.menuActionLabel))
                                    }
                                }
                            }
                        }
                    }
                    // App title and the caller-provided user label form the fixed header under the
                    // optional update card.
                    Text(
                        text = appText("Noti Voice Stream"),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = appText(userLabel),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The language card receives the collected store state, so it reflects the
                    // current language on every recomposition.
                    AppLanguageMenuCard(appLanguageState = appLanguageState)
                    // Summary text is built from a fixed label list, not from the rows below, so
                    // it must be kept in step with displayLabel by hand. In a release build it
                    // ends with About; in a debug build Developer is appended, giving "... | Ideas
                    // / Mejoras | About | Developer", even though the Developer row itself sits
                    // before About.
                    MenuGroup(
                        title = "Pantallas",
                        iconRes = android.R.drawable.ic_menu_sort_by_size,
                        summary = listOf(
                            "Notificaciones",
                            "Historial",
                            "Configuracion",
                            "Silenciar",
                            "Eventos",
                            "Donaciones",
                            "Almacenamiento",
                            "Reportes",
                            "Ideas / Mejoras",
                            "About",
                        )
                            .let { labels -> if (isDebugBuild) labels + "Developer" else labels }
                            .joinToString(" | "),
                        expanded = expandedGroup == SideMenuGroup.SCREENS,
                        onToggle = { expandedGroup = expandedGroup.toggle(SideMenuGroup.SCREENS) },
                    ) {
                        // Every row in this group follows one pattern: close the drawer first,
                        // then report the target screen while copying platform and both sections
                        // from the current values. The row for the current screen is drawn
                        // outlined.
                        SideMenuButton(
                            label = NotiScreen.Live.displayLabel(),
                            iconRes = NotiScreen.Live.iconRes(),
                            outlined = currentScreen == NotiScreen.Live,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Live,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        SideMenuButton(
                            label = NotiScreen.History.displayLabel(),
                            iconRes = NotiScreen.History.iconRes(),
                            outlined = currentScreen == NotiScreen.History,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.History,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        // The settings row keeps the current settings section, so returning to
                        // settings reopens the last section shown.
                        SideMenuButton(
                            label = NotiScreen.UserSettings.displayLabel(),
                            iconRes = NotiScreen.UserSettings.iconRes(),
                            outlined = currentScreen == NotiScreen.UserSettings,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.UserSettings,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        // One indented sub-row per UserSettingsSection entry, in declaration
                        // order. A sub-row shows as selected only when the settings screen is open
                        // and its section is the current one, so being on settings with another
                        // section highlights just that section's row.
                        UserSettingsSection.entries.forEach { section ->
                            SideSubMenuButton(
                                label = section.menuLabel(),
                                iconRes = section.iconRes(),
                                selected = currentScreen == NotiScreen.UserSettings && currentSettingsSection == section,
                                onClick = {
                                    onClose()
                                    onNavigate(
                                        NotiScreen.UserSettings,
                                        currentStreamPlatform,
                                        section,
                                        currentPlanSection,
                                    )
                                },
                            )
                        }
                        SideMenuButton(
                            label = NotiScreen.Silence.displayLabel(),
                            iconRes = NotiScreen.Silence.iconRes(),
                            outlined = currentScreen == NotiScreen.Silence,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Silence,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        SideMenuButton(
                            label = NotiScreen.Events.displayLabel(),
                            iconRes = NotiScreen.Events.iconRes(),
                            outlined = currentScreen == NotiScreen.Events,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Events,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        SideMenuButton(
                            label = NotiScreen.Donations.displayLabel(),
                            iconRes = NotiScreen.Donations.iconRes(),
                            outlined = currentScreen == NotiScreen.Donations,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Donations,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        SideMenuButton(
                            label = NotiScreen.Storage.displayLabel(),
                            iconRes = NotiScreen.Storage.iconRes(),
                            outlined = currentScreen == NotiScreen.Storage,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Storage,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        SideMenuButton(
                            label = NotiScreen.Reports.displayLabel(),
                            iconRes = NotiScreen.Reports.iconRes(),
                            outlined = currentScreen == NotiScreen.Reports,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Reports,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        SideMenuButton(
                            label = NotiScreen.Ideas.displayLabel(),
                            iconRes = NotiScreen.Ideas.iconRes(),
                            outlined = currentScreen == NotiScreen.Ideas,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Ideas,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        // The Developer row is composed only in debuggable builds; in a release
                        // build no path from this menu leads to that screen.
                        if (isDebugBuild) {
                            SideMenuButton(
                                label = NotiScreen.Developer.displayLabel(),
                                iconRes = NotiScreen.Developer.iconRes(),
                                outlined = currentScreen == NotiScreen.Developer,
                                onClick = {
                                    onClose()
                                    onNavigate(
                                        NotiScreen.Developer,
                                        currentStreamPlatform,
                                        currentSettingsSection,
                                        currentPlanSection,
                                    )
                                },
                            )
                        }
                        SideMenuButton(
                            label = NotiScreen.About.displayLabel(),
                            iconRes = NotiScreen.About.iconRes(),
                            outlined = currentScreen == NotiScreen.About,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.About,
                                    currentStreamPlatform,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                    }
                    // Summary is a fixed string and is not derived from StreamPlatform.entries, so
                    // a new platform appears in the sub-rows below but not in this line.
                    MenuGroup(
                        title = "Streams",
                        iconRes = android.R.drawable.ic_media_play,
                        summary = "Twitch | Kick | TikTok",
                        expanded = expandedGroup == SideMenuGroup.STREAMS,
                        onToggle = { expandedGroup = expandedGroup.toggle(SideMenuGroup.STREAMS) },
                    ) {
                        // The top Streams row always passes one fixed StreamPlatform constant
                        // instead of currentStreamPlatform, so it resets the platform each time;
                        // the sub-rows below are the way to reach a specific platform.
                        SideMenuButton(
                            label = NotiScreen.Streams.displayLabel(),
                            iconRes = NotiScreen.Streams.iconRes(),
                            outlined = currentScreen == NotiScreen.Streams,
                            onClick = {
                                onClose()
                                onNavigate(
                                    NotiScreen.Streams,
                                    StreamPlatform.Twitch,
                                    currentSettingsSection,
                                    currentPlanSection,
                                )
                            },
                        )
                        // One sub-row per StreamPlatform entry; each passes its own platform, and
                        // selection requires both the Streams screen and a matching platform.
                        StreamPlatform.entries.forEach { platform ->
                            SideSubMenuButton(
                                label = platform.displayLabel(),
                                iconRes = platform.iconRes(),
                                selected = currentScreen == NotiScreen.Streams && currentStreamPlatform == platform,
                                onClick = {
                                    onClose()
                                    onNavigate(NotiScreen.Streams, platform, currentSettingsSection, currentPlanSection)
                                },
                            )
                        }
                    }
                    // This group has no screen-level row: only the per-section rows below lead to
                    // the subscriptions screen, each passing its own PlanSection and copying the
                    // rest.
                    MenuGroup(
                        title = "Planes",
                        iconRes = android.R.drawable.ic_menu_my_calendar,
                        summary = "Suscripcion | Estado | Historial | Metodo de pago",
                        expanded = expandedGroup == SideMenuGroup.PLANS,
                        onToggle = { expandedGroup = expandedGroup.toggle(SideMenuGroup.PLANS) },
                    ) {
                        PlanSection.entries.forEach { section ->
                            SideSubMenuButton(
                                label = section.menuLabel(),
                                iconRes = section.iconRes(),
                                selected = currentScreen == NotiScreen.Subscriptions && currentPlanSection == section,
                                onClick = {
                                    onClose()
                                    onNavigate(
                                        NotiScreen.Subscriptions,
                                        currentStreamPlatform,
                                        currentSettingsSection,
                                        section,
                                    )
                                },
                            )
                        }
                    }
                    // Sign-out goes straight to the caller's callback and, unlike the navigation
                    // rows, does not call onClose first.
                    OutlinedButton(
                        onClick = onSignOut,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    ) {
                        Text(appText("Cerrar sesion"))
                    }
                }
            }
        }
    }
}

/**
 * Collapsible section: a clickable header toggles expansion through onToggle, while the expanded
 * flag itself is owned by the caller. Title and summary pass through appText, so callers hand in
 * the untranslated strings.
 */
@Composable
internal fun MenuGroup(
    title: String,
    iconRes: Int,
    summary: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Expanded groups are tinted with a semi-transparent secondary container and given 2 dp tonal
    // elevation; collapsed ones use the plain surface colour with none.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = if (expanded) {
            MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.45f)
        } else {
            MaterialTheme.colorScheme.surface
        },
        tonalElevation = if (expanded) 2.dp else 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // The entire header row, text and indicator, is the tap target, with 4 dp vertical
            // padding enlarging it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the title and summary take all width left after the indicator, so
                // long summaries wrap instead of pushing the indicator out.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painter = painterResource(iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(
                            text = appText(title),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    Text(
                        text = appText(summary),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Plain-text "-" or "+" indicator; it reads the same expanded flag as the content
                // check below, so the two cannot disagree.
                Text(
                    text = if (expanded) "-" else "+",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Content is composed only while expanded, so collapsed groups' rows are absent from
            // the composition, not just hidden.
            if (expanded) {
                Spacer(modifier = Modifier.height(4.dp))
                content()
            }
        }
    }
}

/**
 * Top-level menu row. outlined marks the current screen: that row becomes an OutlinedButton with 8
 * dp bottom padding, and all others are TextButtons with 4 dp, so selection changes both the
 * border and the spacing.
 */
@Composable
internal fun SideMenuButton(
    label: String,
    iconRes: Int,
    outlined: Boolean,
    onClick: () -> Unit,
) {
    if (outlined) {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                // In this branch the label has no weight modifier, while the TextButton branch
                // gives it weight 1f.
                Text(
                    text = appText(label),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    } else {
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                // Weight 1f makes the label fill the rest of the row after the icon, so text
                // starts at the same spot on every unselected row.
                Text(
                    text = appText(label),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Second-level row inside a group: 12 dp start padding indents it under its parent row and its
 * icon is 16 dp, smaller than the 18 dp of top-level rows.
 */
@Composable
internal fun SideSubMenuButton(
    label: String,
    iconRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Unlike SideMenuButton, selection never changes the button type; it is shown only through the
    // text colour and style below.
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, bottom = 2.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            // Selected rows use full onSurface with bodyMedium; others use 78 % alpha with
            // bodySmall, so the current section stands out by both weight and size.
            Text(
                text = appText(label),
                modifier = Modifier.weight(1f),
                color = if (selected) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f)
                },
                style = if (selected) {
                    MaterialTheme.typography.bodyMedium
                } else {
                    MaterialTheme.typography.bodySmall
                },
            )
        }
    }
}

/**
 * Fixed, untranslated labels; the rows pass them through appText. Being a when expression over the
 * enum, it must cover every entry, so adding a NotiScreen entry fails to compile until it gets a
 * label here.
 */
internal fun NotiScreen.displayLabel(): String = when (this) {
    NotiScreen.Live -> "Notificaciones"
    NotiScreen.History -> "Historial"
    NotiScreen.UserSettings -> "Configuracion"
    NotiScreen.Silence -> "Silenciar"
    NotiScreen.Events -> "Eventos"
    NotiScreen.Donations -> "Donaciones"
    NotiScreen.Storage -> "Almacenamiento"
    NotiScreen.Reports -> "Reportes"
    NotiScreen.Ideas -> "Ideas / Mejoras"
    // No row in the menu shows this label; the Planes group header uses its own title string
    // instead.
    NotiScreen.Subscriptions -> "Planes"
    NotiScreen.Developer -> "Developer"
    NotiScreen.About -> "About"
    NotiScreen.Streams -> "Streams"
}

/**
 * Labels shown on the platform sub-rows in the Streams group; exhaustive like displayLabel above.
 */
internal fun StreamPlatform.displayLabel(): String = when (this) {
    StreamPlatform.Twitch -> "Twitch"
    StreamPlatform.Kick -> "Kick"
    StreamPlatform.TikTok -> "TikTok"
}

/**
 * Labels for the settings sub-rows, listed in the same order as their entries in
 * UserSettingsSection.
 */
internal fun UserSettingsSection.menuLabel(): String = when (this) {
    UserSettingsSection.ACCOUNT -> "Cuenta"
    UserSettingsSection.TTS -> "Modo TTS"
    UserSettingsSection.ADVANCED -> "Avanzado"
    UserSettingsSection.BUTTONS -> "Botones"
}

/**
 * Labels for the plan sub-rows, which also appear word for word in the Planes group summary
 * string.
 */
internal fun PlanSection.menuLabel(): String = when (this) {
    PlanSection.SUBSCRIPTION -> "Suscripcion"
    PlanSection.STATUS -> "Estado"
    PlanSection.HISTORY -> "Historial"
    PlanSection.PAYMENT_METHOD -> "Metodo de pago"
}

/**
 * Maps each screen to a built-in android.R.drawable. Some screens share an icon: Donations and
 * Subscriptions both use ic_menu_my_calendar, and Ideas and Developer both use ic_menu_edit.
 */
internal fun NotiScreen.iconRes(): Int = when (this) {
    NotiScreen.Live -> android.R.drawable.ic_dialog_info
    NotiScreen.History -> android.R.drawable.ic_menu_recent_history
    NotiScreen.UserSettings -> android.R.drawable.ic_menu_manage
    NotiScreen.Silence -> android.R.drawable.ic_lock_silent_mode
    NotiScreen.Events -> android.R.drawable.ic_menu_agenda
    NotiScreen.Donations -> android.R.drawable.ic_menu_my_calendar
    NotiScreen.Storage -> android.R.drawable.ic_menu_save
    NotiScreen.Reports -> android.R.drawable.ic_dialog_alert
    NotiScreen.Ideas -> android.R.drawable.ic_menu_edit
    NotiScreen.Subscriptions -> android.R.drawable.ic_menu_my_calendar
    NotiScreen.Developer -> android.R.drawable.ic_menu_edit
    NotiScreen.About -> android.R.drawable.ic_menu_help
    // Same drawable as the Streams group header icon.
    NotiScreen.Streams -> android.R.drawable.ic_media_play
}

/**
 * Icons for the platform sub-rows; the first one repeats the Streams row and group icon.
 */
internal fun StreamPlatform.iconRes(): Int = when (this) {
    StreamPlatform.Twitch -> android.R.drawable.ic_media_play
    StreamPlatform.Kick -> android.R.drawable.ic_menu_send
    StreamPlatform.TikTok -> android.R.drawable.ic_menu_camera
}

/**
 * Icons for the settings sub-rows; some also appear on top-level rows, such as ic_menu_manage on
 * the settings row.
 */
internal fun UserSettingsSection.iconRes(): Int = when (this) {
    UserSettingsSection.ACCOUNT -> android.R.drawable.ic_menu_edit
    UserSettingsSection.TTS -> android.R.drawable.ic_btn_speak_now
    UserSettingsSection.ADVANCED -> android.R.drawable.ic_menu_manage
    UserSettingsSection.BUTTONS -> android.R.drawable.ic_menu_sort_by_size
}

/**
 * Icons for the plan sub-rows; STATUS uses a presence drawable, while the others reuse menu icons
 * also seen elsewhere in the drawer.
 */
internal fun PlanSection.iconRes(): Int = when (this) {
    PlanSection.SUBSCRIPTION -> android.R.drawable.ic_menu_my_calendar
    PlanSection.STATUS -> android.R.drawable.presence_online
    PlanSection.HISTORY -> android.R.drawable.ic_menu_recent_history
    PlanSection.PAYMENT_METHOD -> android.R.drawable.ic_menu_edit
}

// Toggling the group that is already open collapses every group.
internal fun SideMenuGroup?.toggle(target: SideMenuGroup): SideMenuGroup? =
    if (this == target) null else target
