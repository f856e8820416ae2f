package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that invites users to share ideas and improvements.
internal val aboutShareIdeasButtonLabel: @Composable RowScope.() -> Unit = {
  Text(
    appText("Compartir ideas y mejoras")
  )
}
