/*
 * Draws the app's slide-in side menu and turns taps in it into navigation, sign-out and update
 * callbacks. NotiSideMenu reads the package version, the debuggable flag and the language store,
 * and keeps the one expandedGroup state. It then builds a NotiSideMenuContent from those values
 * and invokes it right away inside a panel over a dimming scrim. Menu taps go back to the caller
 * through onSelect, onDismiss and onSignOut. Toggling a group only writes to the shared
 * expandedGroup state, which then recomposes the menu with the new group marked expanded.
 */
package com.example.noti.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.ApplicationInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.noti.config.AppUpdateNoticeConfig
import com.example.noti.subscription.SubscriptionState

/**
 * Content of the side menu drawer: header, quick access, collapsible menu groups,
 * optional update button and sign-out.
 */
class NotiSideMenuContent(
    private val onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit,
    private val appUpdateNoticeState: AppUpdateNoticeConfig,
    private val currentVersionName: String,
    private val context: Context,
    private val onSignOut: () -> Unit,
    private val userLabel: String,
    private val onClose: () -> Unit,
    private val currentScreen: NotiScreen,
    private val currentPlanSection: PlanSection?,
    private val currentStreamPlatform: StreamPlatform?,
    private val currentSettingsSection: UserSettingsSection?,
    private val expandedGroup: MutableState<SideMenuGroup?>,
    private val isDebugBuild: Boolean,
    private val appLanguageState: State<AppLanguageState>
) {
    /**
     * Being an operator invoke, the caller can write NotiSideMenuContent(...)() to emit the menu.
     * The content is a header row, a divider, a quick-access button, a scrolling list of groups,
     * and then the update and sign-out buttons. The scrolling column takes weight(1f), so those
     * last two buttons stay pinned at the bottom.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(id = android.R.drawable.ic_menu_sort_by_size),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                // weight(1f) gives the label whatever width is left after the icon, the version
                // chip and the close button, and maxLines = 1 keeps a long label from growing the
                // header.
                Text(
                    text = userLabel,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // currentVersionName is an empty string when the package lookup in NotiSideMenu
                // fails or returns no versionName, so the chip is hidden then; for "1.4.2" it
                // reads "v1.4.2".
                if (currentVersionName.isNotBlank()) {
                    NotificationValueChip(
                        text = "v$currentVersionName",
                        containerColor = Color(0xFF46506A),
                        textColor = Color(0xFFDCE5F8)
                    )
                }
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        painter = painterResource(id = android.R.drawable.ic_menu_close_clear_cancel),
                        contentDescription = "Cerrar menu",
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            // This Spacer acts as a divider line: padding comes before height and background, so
            // it takes 9dp in total and paints only the lower 1dp.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Quick access to Reports passes null for platform, settings section and plan section,
            // since that screen needs none of them.
            Button(
                onClick = { onNavigate(NotiScreen.Reports, null, null, null) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5E4A1F),
                    contentColor = Color(0xFFFFE6B0)
                )
            ) {
                Icon(
                    painter = painterResource(id = android.R.drawable.ic_menu_sort_by_size),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Apartados",
                    color = Color.White,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // weight(1f) plus verticalScroll lets this column fill the space between the header
            // and the bottom buttons, and scroll when the expanded groups are taller than that
            // space.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val screenLabel = currentScreen.displayLabel()
                // expandedGroup holds a single value and each group compares it by equality, so at
                // most one group is ever marked expanded. Each onToggle replaces that value with
                // the result of toggle for its own group.
                MenuGroup(
                    title = "General",
                    iconRes = android.R.drawable.ic_menu_view,
                    summary = screenLabel,
                    expanded = expandedGroup.value == SideMenuGroup.SCREENS,
                    onToggle = { expandedGroup.value = expandedGroup.value.toggle(SideMenuGroup.SCREENS) }
                ) {
                    generalMenuContent(
                        currentScreen = currentScreen,
                        onNavigate = onNavigate
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // A null section falls back to a generic prompt, so the summary always has text to
                // show.
                val planLabel = currentPlanSection?.menuLabel() ?: appText("Elige seccion")
                MenuGroup(
                    title = "Planes",
                    iconRes = android.R.drawable.ic_menu_my_calendar,
                    summary = planLabel,
                    expanded = expandedGroup.value == SideMenuGroup.PLANS,
                    onToggle = { expandedGroup.value = expandedGroup.value.toggle(SideMenuGroup.PLANS) }
                ) {
                    plansMenuContent(
                        currentScreen = currentScreen,
                        currentPlanSection = currentPlanSection,
                        onNavigate = onNavigate
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                val platformLabel = currentStreamPlatform?.displayLabel() ?: appText("Elige plataforma")
                MenuGroup(
                    title = "Streams",
                    iconRes = android.R.drawable.ic_media_play,
                    summary = platformLabel,
                    expanded = expandedGroup.value == SideMenuGroup.STREAMS,
                    onToggle = { expandedGroup.value = expandedGroup.value.toggle(SideMenuGroup.STREAMS) }
                ) {
                    streamsMenuContent(
                        currentScreen = currentScreen,
                        currentStreamPlatform = currentStreamPlatform,
                        onNavigate = onNavigate
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                val settingsLabel = currentSettingsSection?.menuLabel() ?: appText("Elige seccion")
                MenuGroup(
                    title = "Configuracion",
                    iconRes = android.R.drawable.ic_menu_manage,
                    summary = settingsLabel,
                    expanded = expandedGroup.value == SideMenuGroup.SETTINGS,
                    onToggle = { expandedGroup.value = expandedGroup.value.toggle(SideMenuGroup.SETTINGS) }
                ) {
                    settingsMenuContent(
                        isDebugBuild = isDebugBuild,
                        currentScreen = currentScreen,
                        currentSettingsSection = currentSettingsSection,
                        onNavigate = onNavigate
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Its onToggle goes through toggleLanguageGroup, which writes the same toggle of
                // expandedGroup with LANGUAGE as the other groups do inline.
                MenuGroup(
                    title = "Idioma",
                    iconRes = android.R.drawable.ic_menu_mapmode,
                    summary = appLanguageState.value.selectedLanguage.label,
                    expanded = expandedGroup.value == SideMenuGroup.LANGUAGE,
                    onToggle = { SideMenuGroup.LANGUAGE.toggleLanguageGroup() }
                ) {
                    // Reading appLanguageState.value during composition makes this menu recompose
                    // when AppLanguageStore emits a new state.
                    AppLanguageMenuCard(appLanguageState = appLanguageState.value)
                }

                Spacer(modifier = Modifier.height(16.dp))

            }

            // The update button appears only when the notice config's shouldShow returns true for
            // the running version string, which may be empty.
            if (appUpdateNoticeState.shouldShow(currentVersionName)) {
                Button(
                    onClick = {
                        runCatching {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateNoticeState.downloadUrl)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(intent)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF5B6CFF),
                        contentColor = Color.White
                    )
                ) {
                    Icon(
                        painter = painterResource(id = android.R.drawable.arrow_down_float),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = appText("Actualizar app"),
                        color = Color.White,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                }
            }

            // navigationBarsPadding keeps the sign-out button clear of the system navigation bar.
            // The status bar inset is applied on the panel Surface instead.
            OutlinedButton(
                onClick = onSignOut,
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 8.dp)
            ) {
                Icon(
                    painter = painterResource(id = android.R.drawable.ic_lock_power_off),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(appText("Cerrar sesion"))
            }
        }
    }

    /**
     * The receiver is not read; the body always toggles LANGUAGE on expandedGroup.
     */
    private fun SideMenuGroup.toggleLanguageGroup() {
        expandedGroup.value = expandedGroup.value.toggle(SideMenuGroup.LANGUAGE)
    }

}

/**
 * The side menu as NotiHomeScreen opens it: a scrim that closes it on tap and a panel with
 * NotiSideMenuContent. Its groups start collapsed to General each time it opens.
 */
@Composable
fun NotiSideMenu(
    visible: Boolean,
    currentScreen: NotiScreen,
    currentPlatform: StreamPlatform?,
    currentSettingsSection: UserSettingsSection?,
    currentPlanSection: PlanSection?,
    userLabel: String,
    subscriptionState: SubscriptionState,
    updateNotice: AppUpdateNoticeConfig,
    onDismiss: () -> Unit,
    onSelect: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit,
    onSignOut: () -> Unit,
) {
    // Returning before any remember call means that, while hidden, the remembered values below
    // leave composition, so they are rebuilt from scratch on the next open.
    if (!visible) return
    val context = LocalContext.current
    // This is handed on as a State rather than a value, so the content reads .value itself and
    // recomposes on language changes.
    val appLanguageState = AppLanguageStore.state.collectAsState()
    // The lookup is keyed on context. getPackageInfo can throw for an unknown package and
    // versionName can be null, and both cases end up as an empty string.
    val currentVersionName = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }.getOrDefault("")
    }
    // This is a bit test: a non-zero result means the application's flags carry FLAG_DEBUGGABLE.
    // It is computed once per opening of the menu.
    val isDebugBuild = remember { (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }
    val expandedGroup = remember { mutableStateOf<SideMenuGroup?>(SideMenuGroup.SCREENS) }
    // zIndex(20f) draws this box above sibling content with a lower zIndex in the same parent.
    Box(modifier = Modifier.fillMaxSize().zIndex(20f)) {
        // The scrim covers the whole box, including the strip right of the panel. On a 400dp-wide
        // screen the panel is 328dp, which leaves 72dp of tappable scrim.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.34f))
                .clickable(onClick = onDismiss)
        )
        // Composed after the scrim, the Surface is drawn on top of it at the Box's default
        // top-start position. statusBarsPadding starts the panel below the status bar.
        Surface(
            modifier = Modifier.statusBarsPadding().fillMaxHeight().fillMaxWidth(0.82f),
            tonalElevation = 6.dp,
            shadowElevation = 8.dp
        ) {
            // A new NotiSideMenuContent is built and invoked on every recomposition. It keeps no
            // state of its own, so the open group lives only in the remembered expandedGroup.
            NotiSideMenuContent(
                onNavigate = onSelect,
                appUpdateNoticeState = updateNotice,
                currentVersionName = currentVersionName,
                context = context,
                onSignOut = onSignOut,
                userLabel = userLabel,
                onClose = onDismiss,
                currentScreen = currentScreen,
                currentPlanSection = currentPlanSection,
                currentStreamPlatform = currentPlatform,
                currentSettingsSection = currentSettingsSection,
                expandedGroup = expandedGroup,
                isDebugBuild = isDebugBuild,
                appLanguageState = appLanguageState
            )()
        }
    }
}
