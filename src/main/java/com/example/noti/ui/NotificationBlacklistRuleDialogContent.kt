/*
 * Renders the body of a dialog for editing a personal blacklist rule: a single-line field for the
 * term, four toggle chips choosing which notification fields the rule applies to, and a note when
 * some terms are already saved. All state is hoisted, so the caller owns every MutableState and
 * reads the edited values back from them. Typing and chip taps write those states directly, and
 * Compose recomposes from the new values.
 */
package com.example.noti.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Nothing here requires any chip to be selected, so all four flags can end up false.
 */
@Composable
internal fun NotificationBlacklistRuleDialogContent(
    term: MutableState<String>,
    duplicateTransformation: VisualTransformation,
    duplicateTerms: List<String>,
    matchMessage: MutableState<Boolean>,
    matchTitle: MutableState<Boolean>,
    matchSender: MutableState<Boolean>,
    matchApp: MutableState<Boolean>
) {
    // Vertical scrolling lets the content scroll when it is taller than the dialog allows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each keystroke is stored unchanged in term. The VisualTransformation only changes how
        // the text is drawn, so duplicate highlighting never alters the saved value.
        OutlinedTextField(
            value = term.value,
            onValueChange = { term.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Palabra o frase") },
            supportingText = { Text("Se guardará en tu lista negra personal.") },
            visualTransformation = duplicateTransformation,
            singleLine = true,
            colors = notiOutlinedTextFieldColors()
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text("Aplicar a", style = MaterialTheme.typography.labelMedium)
        Spacer(modifier = Modifier.height(8.dp))
        // Horizontal scrolling keeps all four chips in one row when the width is too narrow.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip flips only its own flag, so the four selections are independent.
            FilterChip(
                selected = matchMessage.value,
                onClick = { matchMessage.value = !matchMessage.value },
                label = { Text("Mensaje") }
            )
            FilterChip(
                selected = matchTitle.value,
                onClick = { matchTitle.value = !matchTitle.value },
                label = { Text("Título") }
            )
            FilterChip(
                selected = matchSender.value,
                onClick = { matchSender.value = !matchSender.value },
                label = { Text("Emisor") }
            )
            FilterChip(
                selected = matchApp.value,
                onClick = { matchApp.value = !matchApp.value },
                label = { Text("App") }
            )
        }
        // The note is hidden for an empty list. Its plural suffixes follow the size: 1 gives
        // "coincidencia … guardada", while 3 gives "coincidencias … guardadas".
        if (duplicateTerms.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                "Hay ${duplicateTerms.size} coincidencia${if (duplicateTerms.size == 1) "" else "s"} ya guardada${if (duplicateTerms.size == 1) "" else "s"}. Estas palabras no se registraran en la lista negra.",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
