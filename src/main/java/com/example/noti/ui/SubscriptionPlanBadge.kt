/*
 * Draws a pill-shaped plan badge whose fill, outline and label follow the given subscription
 * state. Pro wins over beta access, and any other state shows as free. Label text is read from the
 * catalog store's observed config. Only the Pro label uses the gold gradient brush.
 */
package com.example.noti.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.noti.subscription.SubscriptionCatalogStore
import com.example.noti.subscription.SubscriptionState

/**
 * Three-stop gradient from light to deep gold, used as the text brush of the Pro label.
 */
private val PremiumGoldBrush = Brush.linearGradient(
    colors = listOf(
        Color(0xFFFFF2B0),
        Color(0xFFFFD166),
        Color(0xFFE0A93B)
    )
)

@Composable
fun SubscriptionPlanBadge(
    subscriptionState: SubscriptionState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
) {
    // Collecting the store's state subscribes this badge, so label changes in the config redraw it
    // even when subscriptionState stays the same.
    val catalogState by SubscriptionCatalogStore.state.collectAsState()
    val isPro = subscriptionState.isProActive
    val isBeta = subscriptionState.isBetaAccess
    // Checked in order, so a user with both Pro and beta flags gets the Pro colors; the outline
    // below and the label use the same order, so all three stay consistent.
    val container = when {
        isPro -> Color(0xFF2B2110)
        isBeta -> Color(0xFF142138)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.75f)
    }
    val outline = when {
        isPro -> Color(0xFF7A5C1D)
        isBeta -> Color(0xFF4F7CFF)
        else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.18f)
    }
    // A 999.dp corner radius is clamped to half the badge height, which gives fully rounded ends
    // at any size.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = container,
        border = BorderStroke(1.dp, outline)
    ) {
        Row(
            modifier = Modifier.padding(contentPadding)
        ) {
            when {
                isPro -> Text(
                    text = appText(catalogState.config.badges.proLabel),
                    style = MaterialTheme.typography.labelMedium.copy(
                        brush = PremiumGoldBrush,
                        fontWeight = FontWeight.ExtraBold
                    )
                )

                // This style has no brush, so the beta label passes its blue color and weight as
                // separate arguments.
                isBeta -> Text(
                    appText(catalogState.config.badges.betaLabel),
                    style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFF9DC0FF),
                    fontWeight = FontWeight.ExtraBold
                )

                else -> Text(
                    text = appText(catalogState.config.badges.freeLabel),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
