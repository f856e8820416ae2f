package com.example.noti.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.noti.notifications.NotificationTtsSpeaker
import com.example.noti.notifications.TtsAudioPriorityMode
import com.example.noti.notifications.TtsOutputMode
import com.example.noti.notifications.TtsSettingsState
import com.example.noti.notifications.TtsSettingsStore
import com.example.noti.subscription.SubscriptionFeature
import java.util.Locale

/** On and off, what is read, and how the voice stands against other audio. */
@Composable
fun TtsGeneralSettingsPage(ttsState: TtsSettingsState) {
    val context = LocalContext.current
    PremiumSwitchRow("Leer en voz alta", ttsState.enabled, TtsSettingsStore::setEnabled)
    Text("Que se lee", style = MaterialTheme.typography.titleSmall)
    ChipSelector(
        TtsOutputMode.entries, ttsState.outputMode,
        { mode ->
            when (mode) {
                TtsOutputMode.NOTIFICATIONS_ONLY -> "Solo notificaciones"
                TtsOutputMode.STREAMS_ONLY -> "Solo streams"
                TtsOutputMode.BOTH -> "Notificaciones y streams"
            }
        },
        onSelected = TtsSettingsStore::setOutputMode,
    )
    PremiumSwitchRow("Prioridad de audio", ttsState.priorityAudioEnabled, TtsSettingsStore::setPriorityAudioEnabled)
    if (ttsState.priorityAudioEnabled) {
        ChipSelector(
            TtsAudioPriorityMode.entries, ttsState.priorityAudioMode,
            { if (it == TtsAudioPriorityMode.DUCK) "Bajar otros sonidos" else "Pausar otros sonidos" },
            onSelected = TtsSettingsStore::setPriorityAudioMode,
        )
        NumberSettingRow("Volumen de la voz", ttsState.priorityAudioVolumePercent, "%", TtsSettingsStore::setPriorityAudioVolumePercent)
        OutlinedButton(onClick = { NotificationTtsSpeaker.previewAudioPriority(context) }, modifier = Modifier.fillMaxWidth()) {
            Text("Probar")
        }
    }
}

@Composable
fun TtsNotificationsSettingsPage(ttsState: TtsSettingsState) {
    VoiceSettings(
        voiceName = ttsState.notificationVoiceName,
        rate = ttsState.notificationSpeechRate,
        pitch = ttsState.notificationPitch,
        onVoiceSelected = TtsSettingsStore::setNotificationVoiceName,
        onRateChange = TtsSettingsStore::setNotificationSpeechRate,
        onPitchChange = TtsSettingsStore::setNotificationPitch,
    )
}

/** The stream voice and what is read from chats; gifts, joins and donor mode are Pro extras. */
@Composable
fun TtsStreamsSettingsPage(ttsState: TtsSettingsState, hasStreamTtsExtrasAccess: Boolean) {
    VoiceSettings(
        voiceName = ttsState.streamVoiceName,
        rate = ttsState.streamSpeechRate,
        pitch = ttsState.streamPitch,
        onVoiceSelected = TtsSettingsStore::setStreamVoiceName,
        onRateChange = TtsSettingsStore::setStreamSpeechRate,
        onPitchChange = TtsSettingsStore::setStreamPitch,
    )
    PremiumSwitchRow("Leer chat", ttsState.streamReadChat, TtsSettingsStore::setStreamReadChat)
    if (hasStreamTtsExtrasAccess) {
        PremiumSwitchRow("Leer regalos", ttsState.streamReadGifts, TtsSettingsStore::setStreamReadGifts)
        PremiumSwitchRow("Leer uniones", ttsState.streamReadJoins, TtsSettingsStore::setStreamReadJoins)
        PremiumSwitchRow("Modo por donaciones", ttsState.streamDonorModeEnabled, TtsSettingsStore::setStreamDonorModeEnabled)
    } else {
        ProLockedCard(title = "Pro", message = lockMessage(SubscriptionFeature.STREAM_TTS_EXTRAS))
    }
}

@Composable
private fun VoiceSettings(
    voiceName: String?,
    rate: Float,
    pitch: Float,
    onVoiceSelected: (String?) -> Unit,
    onRateChange: (Float) -> Unit,
    onPitchChange: (Float) -> Unit,
) {
    val voices = rememberTtsVoices()
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Voz: " + (voices.firstOrNull { it.name == voiceName }?.label ?: voiceName ?: "Predeterminada"))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (listOf(TtsVoiceOption("", "Predeterminada")) + voices).forEach { voice ->
                DropdownMenuItem(text = { Text(voice.label) }, onClick = { onVoiceSelected(voice.name); expanded = false })
            }
        }
    }
    Text("Velocidad: ${String.format(Locale.US, "%.1f", rate)}x")
    Slider(value = rate, onValueChange = onRateChange, valueRange = 0.5f..2f)
    Text("Tono: ${String.format(Locale.US, "%.1f", pitch)}")
    Slider(value = pitch, onValueChange = onPitchChange, valueRange = 0.5f..2f)
}

/** The voices of the device's TTS engine, once it has started. */
@Composable
private fun rememberTtsVoices(): List<TtsVoiceOption> {
    val context = LocalContext.current
    var voices by remember { mutableStateOf(emptyList<TtsVoiceOption>()) }
    DisposableEffect(Unit) {
        var engine: TextToSpeech? = null
        engine = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                voices = engine?.voices.orEmpty()
                    .map { TtsVoiceOption(it.name, "${it.locale.displayName} (${it.name})") }
                    .sortedBy { it.label }
            }
        }
        onDispose { engine?.shutdown() }
    }
    return voices
}
