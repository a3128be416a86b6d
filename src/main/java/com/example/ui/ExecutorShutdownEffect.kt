/*
 * Shuts down both executors when the Compose effect returning this result leaves composition;
 * queued tasks still finish, but new ones are refused.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class ExecutorShutdownEffect(
    private val captureExecutor: ExecutorService,
    private val gridAnalysisExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        captureExecutor.shutdown()
        gridAnalysisExecutor.shutdown()
    }
}
