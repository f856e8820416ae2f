package com.example.noti.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

/**
 * Cancels the monitor `Job` when the effect leaves the composition.
 */
internal class MonitorJobDisposable(
    private val monitorJob: Job,
) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition or its keys change, stopping the monitor with it.
     */
    override fun dispose() {
        monitorJob.cancel()
    }
}
