@file:JvmName("MainActivityKt")

package com.example.noti

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.noti.ui.NotiHomeScreen
import com.example.noti.ui.theme.NotiTheme

@Preview(showBackground = true)
@Composable
fun NotificationFeedScreenPreview() {
    NotiTheme {
        NotiHomeScreen()
    }
}
