/*
 * Save button for a stream blacklist rule that passes the rule's id, the trimmed term and the
 * three match flags to onSave when tapped. It is enabled only when canSave is true, a value the
 * caller decides.
 */
package com.example.noti.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.noti.notifications.StreamBlacklistRule

@Composable
internal fun StreamBlacklistRuleSaveContent(
    onSave: (String?, String, Boolean, Boolean, Boolean) -> Unit,
    rule: StreamBlacklistRule?,
    term: MutableState<String>,
    matchSource: MutableState<Boolean>,
    matchSender: MutableState<Boolean>,
    matchMessage: MutableState<Boolean>,
    canSave: Boolean
) {
                Button(
                    onClick = remember(onSave, rule, term, matchSource, matchSender, matchMessage) {
                        {
                            // A null rule passes a null id; the term is trimmed at click time, so
                            // "  spam " is saved as "spam".
                            onSave(
                                rule?.id,
                                term.value.trim(),
                                matchSource.value,
                                matchSender.value,
                                matchMessage.value
                            )
                        }
                    },
                    enabled = canSave
                ) {
                    Text("Guardar")
                }
}
