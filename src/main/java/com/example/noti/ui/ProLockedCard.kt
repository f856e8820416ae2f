/*
 * Tells the user a feature needs Pro. It provides a card with a title, a message and an optional
 * button to the plans, the message text for each feature, and a helper that opens a link outside
 * the app.
 */
package com.example.noti.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.noti.subscription.SubscriptionFeature

/**
 * Shown in place of a Pro-only screen or page; the button appears only when the caller can open
 * the plans.
 */
@Composable
fun ProLockedCard(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    onOpenSubscriptions: (() -> Unit)? = null,
) {
    NotificationPanelCard(modifier = modifier.fillMaxWidth()) {
        NotificationEyebrow(text = title)
        Text(text = message, color = NotificationPanelMuted)
        // A null callback hides the button entirely rather than showing one that does nothing.
        if (onOpenSubscriptions != null) {
            Button(onClick = onOpenSubscriptions) {
                Text(appText("Ver Planes"))
            }
        }
    }
}

/**
 * The when is used as a value, so it must cover every SubscriptionFeature; a new entry won't
 * compile until it gets a message here. The whole sentence goes to translateAppText as one key.
 */
fun lockMessage(feature: SubscriptionFeature): String = translateAppText(
    when (feature) {
        SubscriptionFeature.ADVANCED_SETTINGS -> "Disponible en Pro. Aqui iran reglas, formatos, prioridades y control profundo del TTS."
        SubscriptionFeature.DEVELOPER_TOOLS -> "Disponible en Pro. Esta seccion incluye exportaciones y herramientas tecnicas."
        SubscriptionFeature.MULTIPLE_SOUND_EVENTS -> "Plan gratis: hasta 5 eventos. Pro desbloquea varios eventos."
        SubscriptionFeature.MULTI_APP_SOUND_EVENTS -> "Plan gratis: 1 app o plataforma por evento. Pro desbloquea varias."
        SubscriptionFeature.STREAM_TTS_EXTRAS -> "Disponible en Pro. Los extras de streams como regalos, uniones y modo por donaciones se desbloquean aqui."
        SubscriptionFeature.STREAM_AUTORECONNECT -> "Disponible en Pro. La auto-reconexion de streams se desbloquea aqui."
    }
)

// Opens a link in the browser; a device with nothing to handle it just ignores the tap.
fun launchExternalUrl(context: Context, url: String) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, such as an application
        // context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
