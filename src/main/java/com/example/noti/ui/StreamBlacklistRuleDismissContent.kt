/*
 * Cancel button that does nothing but invoke the supplied onDismiss callback when tapped.
 */
package com.example.noti.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun StreamBlacklistRuleDismissContent(
    onDismiss: () -> Unit
) {
                TextButton(onClick = onDismiss) {
                    Text("Cancelar")
                }
}
