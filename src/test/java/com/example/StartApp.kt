/*
 * Runs the app as a tool rather than as a check. Each image named in the properties is handed in,
 * and the run waits for the decode queue to drain while printing the screen, then optionally saves
 * the result. Nothing is asserted. Two fields remember what was last printed so that only changes
 * are printed.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.stubs.StubImageProxy
import com.example.ui.ScannerCaptureCallback
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start under Robolectric (run with -Dtest=StartApp, see README): MainActivity with the
 * camera permission granted. -Dfiles: images handed to the app in turn, a JPEG as a camera capture
 * and any other through "recognize from file"; -Dout: where the save picker writes once the file
 * is complete. Prints the screen's status texts and toasts as they change.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    private var printed = ""
    private var toastsPrinted = 0

    private fun pick(tag: String, file: File) {
        rule.onNodeWithTag(tag).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Prints what changed; true once the queue is empty. */
    private fun report(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        // The texts of the status and queue nodes plus every child text of the progress list are
        // joined into one line, so a change anywhere shows up as a new printed line.
        val texts = listOf("top_status_text", "queue_count_text").flatMap { tag ->
            rule.onAllNodesWithTag(tag).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        } + rule.onAllNodesWithTag("page_progress_list").fetchSemanticsNodes().flatMap { node ->
            node.children.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        }
        val screen = texts.joinToString(" | ")
        if (screen != printed) println("screen: $screen").also { printed = screen }
        val toasts = ShadowToast.shownToastCount()
        // Only the latest toast is printed, so when several arrive between polls the earlier ones
        // are skipped.
        if (toasts > toastsPrinted) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsPrinted = toasts
        return rule.onAllNodesWithTag("queue_count_text").fetchSemanticsNodes().isEmpty()
    }

    private fun waitForQueue() {
        // Pauses first so the new image has entered the queue, since an immediate poll could find
        // no queue text yet and stop early.
        Thread.sleep(300)
        // Polls for up to ten minutes, sleeping 200 ms after each poll that still sees a queue.
        rule.waitUntil(600_000) { report().also { if (!it) Thread.sleep(200) } }
        // A last pause and report catch toasts and texts posted just as the queue emptied.
        Thread.sleep(300)
        report()
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        val viewModel = ViewModelProvider(activity)[ScannerViewModel::class.java]
        report()
        // Paths are comma-separated, and blank entries or a missing property give no files.
        for (path in System.getProperty("files", "").split(',').filter { it.isNotBlank() }) {
            val file = File(path)
            println("image: $path")
            val bytes = file.readBytes()
            // Every JPEG opens with 0xFF 0xD8, so such files go straight to the capture callback
            // with 0 by 0 as the stated size, and anything else goes through the file picker.
            if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
                ScannerCaptureCallback(viewModel).onCaptureSuccess(StubImageProxy.jpeg(bytes, 0, 0))
            } else {
                pick("recognize_from_file_button", file)
            }
            waitForQueue()
        }
        val out = System.getProperty("out")
        if (out != null && viewModel.uiState.value.isComplete) {
            println("save: $out")
            pick("save_file_button", File(out))
            rule.waitUntil(60_000) { !viewModel.uiState.value.isSaving }
            waitForQueue()
        }
    }
}
