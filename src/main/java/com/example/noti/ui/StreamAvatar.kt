/*
 * Draws a 32 dp round avatar. It loads a picture from avatarUrl on the IO dispatcher and shows the
 * first letter of the name until a picture is there, or when none can be loaded.
 */
package com.example.noti.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A chat sender's round avatar: the picture behind avatarUrl once it has loaded, otherwise the
 * first letter of the name.
 */
@Composable
fun StreamAvatar(displayName: String, avatarUrl: String?, modifier: Modifier = Modifier) {
    // Starts as null and restarts when avatarUrl changes. There is no cache, so each new
    // composition downloads the picture again.
    val picture by produceState<ImageBitmap?>(null, avatarUrl) {
        // Only values starting with http, https included, are fetched; null or any other value
        // gives null and the letter.
        value = avatarUrl?.takeIf { it.startsWith("http") }?.let { url ->
            withContext(Dispatchers.IO) {
                // Network and decode errors become null, as does data that BitmapFactory can't
                // decode.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
            }
        }
    }
    Box(
        modifier = modifier.size(32.dp).clip(CircleShape).background(NotificationPanelSurfaceAlt),
        contentAlignment = Alignment.Center
    ) {
        val loaded = picture
        if (loaded != null) {
            Image(bitmap = loaded, contentDescription = displayName, contentScale = ContentScale.Crop, modifier = Modifier.size(32.dp))
        } else {
            // For "  ana" this shows A; a blank name shows ?.
            Text(displayName.trim().take(1).uppercase().ifBlank { "?" }, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
