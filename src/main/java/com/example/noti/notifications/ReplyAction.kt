/*
 * Pairs a reply action's pending intent with the remote inputs it expects.
 */
package com.example.noti.notifications

import android.app.PendingIntent
import android.app.RemoteInput

data class ReplyAction(
    val actionIntent: PendingIntent,
    val remoteInputs: Array<RemoteInput>
)
