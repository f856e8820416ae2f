/*
 * Draws a screen's top bar: a raised surface whose row holds a menu button, the screen's one-line
 * title and an optional active-access dot on the left, and the subscription badge on the right.
 * The menu button only forwards clicks to onOpenMenu, so opening the menu is left to the caller.
 * Visible strings go through appText before display.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.noti.subscription.SubscriptionState

@Composable
fun NotiTopBar(
    screen: NotiScreen,
    subscriptionState: SubscriptionState,
    showConnectedIcon: Boolean = false,
    onOpenMenu: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        tonalElevation = 2.dp
    ) {
        // statusBarsPadding keeps the content below the system status bar when the surface is
        // drawn edge to edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight 1f lets this group take all the width the spacer and badge leave, so a long
            // title shrinks here instead of pushing the badge off screen.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TextButton(onClick = onOpenMenu) {
                    Icon(
                        imageVector = Icons.Filled.Menu,
                        contentDescription = appText("Abrir menú")
                    )
                }
                Spacer(Modifier.width(4.dp))
                // Limited to one ellipsized line so the bar height stays fixed whatever the title
                // length.
                Text(
                    text = appText(screen.topBarTitle),
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Shown only when the caller passes true; the parameter defaults to false.
                if (showConnectedIcon) {
                    Spacer(Modifier.width(6.dp))
                    // Uses the platform's built-in online drawable, tinted a fixed green rather
                    // than a theme color.
                    Icon(
                        painter = painterResource(android.R.drawable.presence_online),
                        contentDescription = appText("Acceso activo"),
                        tint = Color(0xFF2E7D32),
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // Keeps at least 12 dp between the left group and the badge.
            Spacer(Modifier.width(12.dp))

            SubscriptionPlanBadge(
                subscriptionState = subscriptionState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 5.dp)
            )
        }
    }
}
