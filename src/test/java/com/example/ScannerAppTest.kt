/*
 * Drives the whole scanner screen end to end. Pages are encoded in-process, written as image
 * files, and fed either straight into the capture callback as JPEG photos or through the file
 * picker, whose result the test answers with a file URI. Decoding runs off the main thread, so
 * assertions wait on screen texts, toasts or ViewModel state for up to two minutes each. Every
 * test starts from a freshly launched MainActivity with the camera permission granted.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.camera.ImagePreprocessor
import com.example.paperbak.PaperbakEncoder
import com.example.paperbak.PaperbakGridOverlayDetector
import com.example.stubs.StubImageProxy
import com.example.ui.ExecutorShutdownEffect
import com.example.ui.ScannerCaptureCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class ScannerAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Looked up on each use; the provider returns the ViewModel the activity already holds, so
     * each read sees the live state.
     */
    private val viewModel get() = ViewModelProvider(activity)[ScannerViewModel::class.java]
    private val twoPageData = Random(1).nextBytes(12000)
    /**
     * Lazy, so tests that never use it skip the encoding; at 40 dpi the 12000 bytes fill at least
     * the two pages the tests index.
     */
    private val twoPages by lazy { PaperbakEncoder.encodeBytesToGrayscalePages("two.bin", twoPageData, dpi = 40) }

    @Before
    fun launch() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun imageFile(page: PaperbakEncoder.EncodedGrayPage, format: String = "png"): File {
        val image = BufferedImage(page.width, page.height, BufferedImage.TYPE_BYTE_GRAY)
        image.raster.setDataElements(0, 0, page.width, page.height, page.gray)
        return tmp.newFile().also { ImageIO.write(image, format, it) }
    }

    /** Answers the picker that the button opens with the file. */
    private fun pick(tag: String, file: File) {
        rule.onNodeWithTag(tag).performClick()
        // The click starts a picker intent, and answering it with RESULT_OK and the file's URI
        // plays the part of the user's choice.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Skips the camera: the page is saved as a JPEG and its bytes go to the capture callback as if
     * the shutter fired, so lossy compression is part of what gets decoded.
     */
    private fun takePhoto(page: PaperbakEncoder.EncodedGrayPage) =
        ScannerCaptureCallback(viewModel).onCaptureSuccess(StubImageProxy.jpeg(imageFile(page, "jpg").readBytes(), page.width, page.height))

    private fun waitForText(text: String) =
        rule.waitUntil(120_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForToast(text: String) = rule.waitUntil(120_000) {
        // Toasts are posted to the main looper, so the looper is run on each poll before the shown
        // toasts are checked.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.showedToast(text)
    }

    private fun waitForIdleQueue() = rule.waitUntil(120_000) { viewModel.uiState.value.inFlightCount == 0 }

    @Test
    fun twoPagesFromCameraAndFileRestoreTheFileAndSaveWritesIt() {
        takePhoto(twoPages[0])
        waitForText(app.getString(R.string.status_queue_count, 1))
        waitForText("PAGE 1 100%")
        // The first page alone names the file but leaves it incomplete, so no save button is
        // offered yet.
        rule.onNodeWithText("two.bin").assertExists()
        rule.onNodeWithTag("save_file_button").assertDoesNotExist()
        pick("recognize_from_file_button", imageFile(twoPages[1]))
        waitForText("PAGE 2 100%")
        // A folder can't be written: the toast tells the error, and a later save still works.
        pick("save_file_button", tmp.root)
        // Exactly one toast with saving finished means the attempt on the folder has fully failed
        // before the real file is picked.
        rule.waitUntil(10_000) { ShadowToast.shownToastCount() == 1 && !viewModel.uiState.value.isSaving }
        assertTrue(ShadowToast.getTextOfLatestToast() != "Файл сохранён")
        val out = tmp.newFile("restored.bin")
        pick("save_file_button", out)
        waitForToast("Файл сохранён")
        assertArrayEquals(twoPageData, out.readBytes())
    }

    @Test
    fun pageOfAnotherFileAndUnreadableFileGiveToastsAndQBlockShowsItsText() {
        takePhoto(twoPages[0])
        waitForText("PAGE 1 100%")
        // Snapshot taken so the test can show that the foreign page changes nothing.
        val progress = viewModel.uiState.value.pageProgress
        // Same size and dpi but another name and seed, so the page fits the layout yet belongs to
        // a different file.
        pick("recognize_from_file_button", imageFile(PaperbakEncoder.encodeBytesToGrayscalePages("other.bin", Random(9).nextBytes(12000), dpi = 40)[1]))
        waitForToast("Страница другого файла")
        waitForIdleQueue()
        assertEquals(progress, viewModel.uiState.value.pageProgress)
        rule.onNodeWithText("two.bin").assertExists()

        // Plain text holds no image at all, and the toast names the file.
        pick("recognize_from_file_button", tmp.newFile("notes.txt").also { it.writeText("no image") })
        waitForToast("Не удалось распознать файл: notes.txt")
        takePhoto(PaperbakEncoder.encodeQBlockToGrayscale("Привет"))
        waitForToast("Привет")
        // A camera failure reaches the user as a toast carrying the exception's message.
        ScannerCaptureCallback(viewModel).onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Сбой камеры", null))
        waitForToast("Сбой камеры")
    }

    @Test
    fun advancedAlgorithmReadsAPage() {
        val data = Random(2).nextBytes(900)
        rule.onNodeWithTag("advanced_algorithm_checkbox").performClick()
        rule.waitUntil { viewModel.uiState.value.advancedAlgorithm }
        // A single 900-byte page at 60 dpi, so the save button appearing means the whole file was
        // read with the advanced algorithm.
        takePhoto(PaperbakEncoder.encodeBytesToGrayscalePages("adv.bin", data, dpi = 60)[0])
        rule.waitUntil(120_000) { rule.onAllNodesWithTag("save_file_button").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("adv.bin").assertExists()
    }

    @Test
    fun resetStartsOverAndDropsPhotosInFlight() {
        val prompt = app.getString(R.string.prompt_point_camera)
        takePhoto(twoPages[0])
        waitForText("two.bin")
        rule.onNodeWithTag("reset_session_button").performClick()
        waitForText(prompt)
        rule.onNodeWithTag("page_progress_list").assertDoesNotExist()

        // Reset comes straight after the photo, while it is still being decoded. The pause after
        // the queue empties gives a late result time to show, and none may bring the progress list
        // back.
        takePhoto(twoPages[0])
        rule.onNodeWithTag("reset_session_button").performClick()
        waitForIdleQueue()
        Thread.sleep(500)
        rule.onNodeWithText(prompt).assertExists()
        rule.onNodeWithTag("page_progress_list").assertDoesNotExist()
    }

    @Test
    fun analysedFramesDrawTheGridAndNoGridClearsIt() {
        val page = PaperbakEncoder.encodeBytesToGrayscalePages("g.bin", ByteArray(300), dpi = 60)[0]
        // The sensor is turned a quarter: the frame holds the page turned back, row by row.
        val turned = ByteArray(page.gray.size)
        for (y in 0 until page.height) for (x in 0 until page.width) {
            // Pixel (x, y) goes to row width-1-x, column y of a frame that is height pixels wide;
            // for example, the top-left pixel lands at the start of the last row.
            turned[(page.width - 1 - x) * page.height + y] = page.gray[y * page.width + x]
        }
        // The frame is page.height wide and page.width tall, and rotation 90 tells the extractor
        // to turn it upright before grid detection.
        val frame = ImagePreprocessor.extractUprightYPlane(StubImageProxy.yPlane(turned, page.height, page.width, rotationDegrees = 90))!!
        viewModel.updateGridOverlay(PaperbakGridOverlayDetector().detectGrid(frame.data, frame.width, frame.height))
        rule.onNodeWithTag("grid_overlay_canvas").assertExists()
        // Lines one way only are no grid.
        val stripes = ByteArray(page.gray.size) { if (it % page.width % 40 < 4) 0 else -1 }
        viewModel.updateGridOverlay(PaperbakGridOverlayDetector().detectGrid(stripes, page.width, page.height))
        rule.onNodeWithTag("grid_overlay_canvas").assertDoesNotExist()
    }

    @Test
    fun leavingShutsExecutorsAndTheReassemblyLoopDown() {
        val executors = listOf(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor())
        ExecutorShutdownEffect(executors[0], executors[1]).dispose()
        assertTrue(executors.all { it.isShutdown })

        // Counted relative to the start, so reassembly threads already alive in the JVM don't
        // matter; closing the activity must end exactly one.
        fun loops() = Thread.getAllStackTraces().keys.count { it.name == "paperbak-reassembly" && it.isAlive }
        val before = loops()
        scenario.close()
        rule.waitUntil(10_000) { loops() == before - 1 }
    }
}
