package com.example.noti.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.NotificationPremiumSettingsState
import com.example.noti.notifications.NotificationPremiumSettingsStore
import com.example.noti.notifications.NotificationSpeechReplacementRule

// Conteudo do Card de regras de substituicao de voz: botao para criar regra, texto explicativo e lista de regras.
internal class NotificationPremiumSettingsSectionLambda3(
    private val editingSpeechRule: MutableState<NotificationSpeechReplacementRule?>,
    private val premiumState: State<NotificationPremiumSettingsState>,
    private val knownApps: List<KnownAppOption>,
) {
    // Recebe o escopo da coluna do Card e compoe o seu interior.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Remembered without keys, so the same click handler is reused across recompositions;
            // it only captures the MutableState, which does not change.
            val onCreate = remember {
                {
                    // Opening the editor with a blank rule: empty strings, no app filter, enabled
                    // and createdAt zero. The rule is only placed in the editing state here, not
                    // saved to the store.
                    editingSpeechRule.value = NotificationSpeechReplacementRule(
                        "",
                        "",
                        null,
                        emptyList(),
                        "",
                        enabled = true,
                        createdAt = 0L,
                    )
                }
            }
            OutlinedButton(
                onClick = onCreate,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Nueva regla")
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "La notificacion se sigue viendo normal en pantalla, pero el TTS puede leer otro texto mas privado o disfrazado.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // Reading premiumState.value here subscribes this composition to the state, so adding
            // or removing a rule recomposes the list.
            if (premiumState.value.speechReplacementRules.isEmpty()) {
                Text(
                    "Aun no hay reglas. Crea una para reemplazar mensajes repetitivos o sensibles al leerlos.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                for (rule in premiumState.value.speechReplacementRules) {
                    // Mostra o nome conhecido do app, ou o proprio pacote se nao houver.
                    val appLabel = remember(knownApps) {
                        { packageName: String ->
                            knownApps.firstOrNull { it.packageName == packageName }?.displayLabel ?: packageName
                        }
                    }
                    // Keyed on the rule, so the edit callback is rebuilt whenever the list hands
                    // in a different rule value, and a stale rule is never opened.
                    val onEdit = remember(rule) {
                        { editingSpeechRule.value = rule }
                    }
                    val onToggle = remember(rule) {
                        {
                            // Flips the enabled flag captured in this rule; because the lambda is
                            // keyed on the rule, the next emitted state brings a fresh lambda with
                            // the current flag.
                            NotificationPremiumSettingsStore.setSpeechReplacementRuleEnabled(rule.id, !rule.enabled)
                        }
                    }
                    val onRemove = remember(rule) {
                        {
                            // Removal goes by id, so rules sharing the same text are still removed
                            // one at a time.
                            NotificationPremiumSettingsStore.removeSpeechReplacementRule(rule.id)
                        }
                    }
                    SpeechReplacementRuleRow(rule, appLabel, onEdit, onToggle, onRemove)
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}
