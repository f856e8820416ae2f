/*
 * Renders the TTS text-cleaning part of the premium settings as a padded column of switches,
 * replacement text fields and one number field. Each control reads its current value from
 * premiumState.value and sends edits straight to the matching NotificationPremiumSettingsStore
 * setter through a function reference, so the column keeps no local state of its own. Because the
 * state is read during composition, Compose recomposes this column whenever premiumState changes.
 * A control shows an edit only after the store's change reaches that State.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.NotificationPremiumSettingsState
import com.example.noti.notifications.NotificationPremiumSettingsStore

/**
 * Takes a State rather than a plain snapshot, so each read of value inside the body subscribes
 * this composable to later updates.
 */
@Composable
internal fun PremiumCleaningSettingsColumn(
    premiumState: State<NotificationPremiumSettingsState>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = "Limpieza TTS", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Aqui defines como se limpia o reemplaza el texto antes de leerlo por voz.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Switches and replacement fields come in pairs: each switch is followed by the text used
        // when that kind of content is not read aloud. Both controls stay visible and editable
        // whatever the switch position.
        PremiumSwitchRow(
            title = "Leer emojis",
            checked = premiumState.value.readEmojis,
            onCheckedChange = NotificationPremiumSettingsStore::setReadEmojis
        )
        ReplacementField(
            title = "Texto para emoji cuando no se lee",
            value = premiumState.value.emojiReplacement,
            placeholder = "Opcional. Puedes dejarlo vacio.",
            onValueChange = NotificationPremiumSettingsStore::setEmojiReplacement
        )
        PremiumSwitchRow(
            title = "Leer URLs",
            checked = premiumState.value.readUrls,
            onCheckedChange = NotificationPremiumSettingsStore::setReadUrls
        )
        ReplacementField(
            title = "Texto para URL cuando no se lee",
            value = premiumState.value.urlReplacement,
            placeholder = "Opcional. Puedes dejarlo vacio.",
            onValueChange = NotificationPremiumSettingsStore::setUrlReplacement
        )
        PremiumSwitchRow(
            title = "Reemplazar numeros telefonicos",
            checked = premiumState.value.replacePhoneNumbers,
            onCheckedChange = NotificationPremiumSettingsStore::setReplacePhoneNumbers
        )
        ReplacementField(
            title = "Texto para telefono",
            value = premiumState.value.phoneReplacement,
            placeholder = "Opcional. Puedes dejarlo vacio.",
            onValueChange = NotificationPremiumSettingsStore::setPhoneReplacement
        )
        // These two switches have no replacement field, so they only turn a cleanup step on or
        // off.
        PremiumSwitchRow(
            title = "Quitar caracteres raros",
            checked = premiumState.value.cleanWeirdChars,
            onCheckedChange = NotificationPremiumSettingsStore::setCleanWeirdChars
        )
        PremiumSwitchRow(
            title = "Quitar exceso de signos",
            checked = premiumState.value.collapsePunctuation,
            onCheckedChange = NotificationPremiumSettingsStore::setCollapsePunctuation
        )
        PremiumSwitchRow(
            title = "Acortar numeros largos",
            checked = premiumState.value.shortenLongNumbers,
            onCheckedChange = NotificationPremiumSettingsStore::setShortenLongNumbers
        )
        // The extra 10 dp gap sets the long-number group apart from the switch above it.
        Spacer(modifier = Modifier.height(10.dp))
        // The digit threshold sits between the shorten switch and its replacement text, because
        // the placeholder below tells the user that the replacement applies only to numbers with
        // at least this many digits.
        NumberSettingRow(
            title = "Minimo de digitos para numero largo",
            value = premiumState.value.longNumberMinDigits,
            suffix = "digitos",
            onValueChange = NotificationPremiumSettingsStore::setLongNumberMinDigits
        )
        ReplacementField(
            title = "Texto para numero largo",
            value = premiumState.value.longNumberReplacement,
            placeholder = "Se aplicara solo cuando el numero tenga al menos la cantidad indicada arriba.",
            onValueChange = NotificationPremiumSettingsStore::setLongNumberReplacement
        )
        PremiumSwitchRow(
            title = "Ocultar codigos o IDs tecnicos",
            checked = premiumState.value.hideCodesOrIds,
            onCheckedChange = NotificationPremiumSettingsStore::setHideCodesOrIds
        )
        // The placeholder lists sample codes such as ABC12345 so users can see which kind of
        // identifier the option targets.
        ReplacementField(
            title = "Texto para codigo o ID",
            value = premiumState.value.codeReplacement,
            placeholder = "Ejemplo: ABC12345, 7F9A2D1C o COD-9981.",
            onValueChange = NotificationPremiumSettingsStore::setCodeReplacement
        )
        PremiumSwitchRow(
            title = "Ocultar nombre del remitente",
            checked = premiumState.value.anonymizeSenders,
            onCheckedChange = NotificationPremiumSettingsStore::setAnonymizeSenders
        )
        // This explanation sits between the anonymize switch and the label field it describes.
        Text(
            text = "Cuando se activa, el TTS dira el texto de abajo en lugar del nombre real del usuario.",
            style = MaterialTheme.typography.bodySmall
        )
        // The placeholder says an empty label falls back to "Anonimo". No such fallback is applied
        // here: an empty entry is passed to the store as it is.
        ReplacementField(
            title = "Texto para reemplazar al usuario",
            value = premiumState.value.anonymousSenderLabel,
            placeholder = "Si lo dejas vacio, se usara Anonimo.",
            onValueChange = NotificationPremiumSettingsStore::setAnonymousSenderLabel
        )
    }
}
