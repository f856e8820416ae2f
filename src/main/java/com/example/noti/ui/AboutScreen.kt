/*
 * Builds an about screen in Compose as a scrolling column of panel cards: an app header with a
 * version chip and a pulsing status chip, a row of three external channel buttons, and fixed info
 * and FAQ texts. AboutScreen reads the version once from the package manager and lays everything
 * out. The ideas button only forwards to the caller's onOpenIdeas, while each channel button calls
 * launchExternalUrl with the current context and one of the file's constants. The private helpers
 * draw the channel button column and the animated chip, and the internal AboutInfoCard and
 * AboutFaqItem give the text cards one shared rounded style. Most shown strings go through appText
 * before display.
 */
package com.example.noti.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These three channel addresses are file-private and are read only by the onClick lambdas of the
 * channel buttons in AboutScreen.
 */
private const val GETTSTREAM_X_URL = "https://x.example/appchannel"

private const val GETTSTREAM_CREATOR_KICK_URL = "https://kick.example/devchannel"

private const val GETTSTREAM_DISCORD_URL = "https://discord.example/invite"

/**
 * The modifier applies only to the outer scrolling column. Because onOpenIdeas defaults to an
 * empty lambda, the ideas button does nothing unless the caller supplies a handler. The only state
 * kept here is the remembered version string.
 */
@Composable
fun AboutScreen(
    modifier: Modifier = Modifier,
    onOpenIdeas: () -> Unit = {}
) {
    val context = LocalContext.current
    // Falls back to "1.0" when the package info cannot be read
    val versionName = remember(context) {
        // runCatching turns any exception from getPackageInfo, such as a package that is not
        // found, into the fallback. A null versionName does not throw: orEmpty turns it into an
        // empty string, so the fallback is not used in that case.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("1.0")
    }

    // verticalScroll comes before padding, so the 16dp padding is applied inside the scrolling
    // content and scrolls with the cards instead of staying as a fixed margin; spacedBy puts 16dp
    // between cards.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The header card passes 20dp of contentPadding instead of using NotificationPanelCard's
        // default.
        NotificationPanelCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(20.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // clip comes before background, so the translucent fill follows the 16dp
                    // rounded corners; the leading 0x33 alpha byte lets the card surface show
                    // through.
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0x335B6CFF)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A null contentDescription makes accessibility services skip this icon,
                        // leaving the title text beside it to describe the header.
                        Icon(
                            painter = painterResource(id = android.R.drawable.ic_menu_info_details),
                            contentDescription = null,
                            tint = Color(0xFFD9DDFF)
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = "Gettstream",
                            color = Color.White,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = appText("Centro general de la app: ayuda, comunidad, FAQ y politicas de uso."),
                            color = NotificationPanelMuted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                // The button calls the caller's callback directly, and nothing in this file
                // navigates or stores anything on click.
                Button(
                    onClick = onOpenIdeas,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFD4A63D),
                        contentColor = Color.White
                    )
                ) {
                    Icon(
                        painter = painterResource(id = android.R.drawable.ic_menu_add),
                        contentDescription = null
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(appText("Deja aqui tus ideas"))
                }
                // Top alignment keeps both chips on the same top edge even if their heights
                // differ; the pulsing chip's scaling does not change its layout height.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The remembered version string is passed to appText together with a %s
                    // pattern.
                    NotificationValueChip(appText("Version %s", versionName))
                    PulsingStatusChip("Beta abierta")
                }
            }
        }

        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            NotificationEyebrow("Canales oficiales")
            Spacer(Modifier.height(8.dp))
            Spacer(Modifier.height(8.dp))
            // Each of the three buttons gets weight(1f), so they share the row width equally;
            // Modifier.weight is available only inside this RowScope, which is why the modifier is
            // built here and not in AboutChannelButton.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                AboutChannelButton(
                    tag = "App",
                    buttonText = "X",
                    containerColor = Color(0xFF111111),
                    onClick = { launchExternalUrl(context, GETTSTREAM_X_URL) },
                    modifier = Modifier.weight(1f)
                )
                // The Discord button is shown but not clickable
                AboutChannelButton(
                    tag = "Comunidad",
                    buttonText = "Discord",
                    containerColor = Color(0xFF5865F2),
                    onClick = { launchExternalUrl(context, GETTSTREAM_DISCORD_URL) },
                    modifier = Modifier.weight(1f),
                    enabled = false
                )
                AboutChannelButton(
                    tag = "Dev",
                    buttonText = "Kick",
                    containerColor = Color(0xFF111111),
                    onClick = { launchExternalUrl(context, GETTSTREAM_CREATOR_KICK_URL) },
                    modifier = Modifier.weight(1f),
                    contentColor = Color(0xFF53FC18)
                )
            }
        }

        // The info and FAQ cards below show fixed literal text and read no data.
        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            AboutInfoCard(
                title = "1) Que es Gettstream",
                description = "Es una app Android de escritorio remoto para conectarte a tu PC sin complicaciones. Puedes notificar, abrir remotamente y publicarla directamente a tu discord con nuestro bot que enviara una invitacion a tu servidor de Discord para que seas feliz! Su objetivo es ser rapida, estable y comoda para el uso diario."
            )
        }

        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            AboutInfoCard(
                title = "2) Soporte y contacto",
                description = "Para ayuda general, usa los canales oficiales: X, Kick de Dev y Discord. El soporte por mail se incorporara en agosto, junto con la tienda para persistir los datos en la nube. Hasta esa fecha, Discord te permite guardar tus hosts anteriores."
            )
        }

        // This card uses 18dp of padding and its own column, so the section title and FAQ items
        // are spaced 10dp apart.
        NotificationPanelCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(18.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                NotificationSectionTitle(title = "3) FAQ")
                AboutFaqItem(
                    title = "Uso el programa pero no se si es beta o oficial?",
                    description = "Versión oficial a partir de agosto 2026 con las nuevas implementaciones."
                )
                AboutFaqItem(
                    title = "Se borra la app si formateo o cambio el celular?",
                    description = "Si. Con versiones 1.2.x. Se borraran tus hosts, sin embargo podes exportarlos a un JSON. A partir de version 1.4.0 se usaran servicios de CLOUD para guardar los datos y se podran enviar a otros dispositivos."
                )
            }
        }
    }
}

/**
 * Stacks a tag chip above a full-width button. The caller's modifier goes on the column, so a
 * weight set by the caller sizes the chip area and the button together, and the button then fills
 * that width.
 */
@Composable
private fun AboutChannelButton(
    tag: String,
    buttonText: String,
    containerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = Color.White,
    enabled: Boolean = true
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        NotificationValueChip(
            text = tag,
            containerColor = Color(0xFF46506A)
        )
        // When enabled is false, Button ignores onClick and draws with the disabled colors from
        // ButtonDefaults, so the containerColor and contentColor passed in are not shown.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = containerColor,
                contentColor = contentColor
            )
        ) {
            // Only the button label goes through appText; the tag is handed to the chip as given.
            Text(appText(buttonText))
        }
    }
}

/**
 * Draws a green pill label that slowly grows and shrinks for as long as it stays in composition.
 */
@Composable
private fun PulsingStatusChip(text: String) {
    val transition = rememberInfiniteTransition(label = "beta_pulse")
    // The scale goes from 1.0 to 1.06 in 1100ms, and RepeatMode.Reverse brings it back over
    // another 1100ms, so one full pulse takes 2200ms and repeats without end.
    val pulseScale = transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100),
            repeatMode = RepeatMode.Reverse
        ),
        label = "beta_scale"
    )
    // graphicsLayer is first in the chain, so clip, background and padding are scaled together as
    // one pill. A 999dp corner radius is larger than half the chip height and is clamped, which
    // gives fully round ends.
    Text(
        text = appText(text),
        modifier = Modifier
            .graphicsLayer {
                // The animated value is read inside the graphicsLayer block, so each frame updates
                // only the layer and does not recompose the Text. Layer scaling does not change
                // the measured size, so the neighbouring chip does not move.
                scaleX = pulseScale.value
                scaleY = pulseScale.value
            }
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFF2BD576))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color(0xFF102016),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Places a 40dp icon tile on the left and the title and description on the right, centered
 * vertically; the description wraps in the width left over after the tile and the 12dp gap.
 */
@Composable
internal fun AboutInfoCard(
    title: String,
    description: String
) {
    // Clipping before background gives a filled surface with 18dp rounded corners, and padding
    // after background keeps the 14dp inset inside that fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(NotificationPanelSurfaceAlt)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x3346506A)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = android.R.drawable.ic_menu_info_details),
                contentDescription = null,
                tint = Color.White
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(appText(title), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(appText(description), color = NotificationPanelMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Uses the same rounded surface and text styles as AboutInfoCard but has no icon, and stacks the
 * question above the answer with a 6dp gap.
 */
@Composable
internal fun AboutFaqItem(
    title: String,
    description: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(NotificationPanelSurfaceAlt)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(appText(title), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(appText(description), color = NotificationPanelMuted, style = MaterialTheme.typography.bodyMedium)
    }
}
