/*
 * Shows a full-screen camera scanner. It first checks for camera permission, then binds a
 * back-camera preview, a still capture and a frame analyzer to the lifecycle. Analyzed frames are
 * throttled, reduced to a luminance plane and passed to a grid detector. The result goes to the
 * view model, whose gridOverlay flow comes back as red lines drawn over the preview with the same
 * cover-and-center mapping the preview uses. Buttons send photos, file picks, session resets and
 * saves to the view model, and its uiState decides which status text, progress rows and primary
 * button appear.
 */
package com.example.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.ScannerViewModel
import com.example.camera.ImagePreprocessor
import com.example.paperbak.DetectedGridOverlay
import com.example.paperbak.PaperbakGridOverlayDetector
import com.example.ui.theme.PaperBeige
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.UniformTextStyle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Minimum gap between two analyzed preview frames, so grid detection runs on at most about ten
 * frames per second. Frames that arrive sooner are closed without analysis, and the last overlay
 * stays on screen.
 */
private const val GRID_ANALYSIS_MIN_INTERVAL_MS = 100L

/**
 * Reads both view-model flows with lifecycle awareness, so collection pauses while the lifecycle
 * is below started. The screen recomposes on each new ui state or overlay.
 */
@Composable
fun ScannerScreen(
    viewModel: ScannerViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Corner radius and padding are fixed pixel counts (1 px and 8 px) converted to dp, so at a
    // density of 3 they become about 0.33 dp and 2.67 dp. Keying remember on density recomputes
    // them if the density changes.
    val cornerRadius = remember(density) { with(density) { 1.toDp() } }
    val padding = remember(density) { with(density) { 8.toDp() } }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val gridOverlay by viewModel.gridOverlay.collectAsStateWithLifecycle()
    // Seeded from the current grant so an app that already has permission skips the request; after
    // that, only the launcher result changes it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> hasPermission = granted }
    )
    // Asks once on first composition; if the user denies, the permission screen below offers the
    // request again through its button.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // The suggested document name comes from the save button below; a cancelled picker returns a
    // null uri and nothing is saved.
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("*/*"),
        onResult = { uri ->
            if (uri != null) {
                viewModel.saveRestoredFile(context.contentResolver, uri)
            }
        }
    )
    // Any document type can be picked; a null uri means the user cancelled and nothing is queued.
    val openFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                viewModel.enqueueFileFromUri(context.contentResolver, uri)
            }
        }
    )
    // Collects one-off view-model events for as long as this screen stays composed, using a
    // collector built with the current context.
    LaunchedEffect(Unit) {
        viewModel.events.collect(ToastEventCollector(context))
    }

    // Returns before the executors and camera are set up, so no camera work starts until
    // permission is granted. When hasPermission flips to true, the screen recomposes past this
    // point.
    if (!hasPermission) {
        PrimitivePermissionScreen(
            cornerRadius = cornerRadius,
            padding = padding,
            onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
            modifier = modifier
        )
        return
    }

    // Two separate single-thread executors keep still-capture callbacks and preview analysis from
    // waiting on each other. Daemon threads do not keep the process alive on their own, and being
    // remembered, each executor lasts as long as this composition.
    val cameraExecutor = remember {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "paperbak-capture").apply { isDaemon = true }
        }
    }
    val gridExecutor = remember {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "paperbak-preview-grid").apply { isDaemon = true }
        }
    }
    // Stays null until the camera provider has bound the use cases, and the photo button does
    // nothing until then.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // The result of this helper runs when the screen leaves composition, tying the executors'
    // lifetime to the screen.
    DisposableEffect(Unit) {
        ExecutorShutdownEffect(cameraExecutor, gridExecutor)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PitchBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // onGridOverlay is invoked on the grid analysis thread, not on the main thread.
        FullScreenCameraWithGridAnalysis(
            gridExecutor = gridExecutor,
            onCapture = { imageCapture = it },
            onGridOverlay = viewModel::updateGridOverlay,
            modifier = Modifier
                .fillMaxSize()
                .testTag("camera_preview")
        )
        // Drawn only while the view model holds an overlay; a null overlay, reported when a frame
        // yields no plane or fails, removes the lines.
        gridOverlay?.let { overlay ->
            GridLinesOverlayCanvas(
                overlay = overlay,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("grid_overlay_canvas")
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = padding, vertical = padding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The file name replaces the pointing prompt only once a superblock has been read
                // and the name is non-blank; a superblock with an empty name still shows the
                // prompt.
                val topStatus = if (!state.hasSuperblock || state.fileName.isNullOrBlank()) {
                    stringResource(R.string.prompt_point_camera)
                } else {
                    state.fileName.orEmpty()
                }
                Text(
                    text = topStatus,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("top_status_text"),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    style = UniformTextStyle,
                    color = PaperBeige
                )
                // The queue counter appears only while at least one item is in flight. The
                // weighted status text shrinks and ellipsizes to make room for it.
                if (state.inFlightCount > 0) {
                    Spacer(Modifier.width(padding))
                    Text(
                        text = stringResource(R.string.status_queue_count, state.inFlightCount),
                        maxLines = 1,
                        softWrap = false,
                        style = UniformTextStyle,
                        textAlign = TextAlign.End,
                        modifier = Modifier.testTag("queue_count_text"),
                        color = PaperBeige
                    )
                }
            }
            // One row per entry, in list order, each showing its page number and percent.
            if (state.pageProgress.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = padding)
                        .testTag("page_progress_list")
                ) {
                    state.pageProgress.forEach { progress ->
                        Text(
                            text = "PAGE ${progress.pageNumber} ${progress.percent}%",
                            maxLines = 1,
                            softWrap = false,
                            style = UniformTextStyle,
                            color = PaperBeige,
                            modifier = Modifier.testTag("page_progress_${progress.pageNumber}")
                        )
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The new value is the negation of the state read at click time, so each tap flips the
            // option.
            PrimitiveCheckboxRow(
                checked = state.advancedAlgorithm,
                label = stringResource(R.string.option_advanced_algorithm),
                cornerRadius = cornerRadius,
                padding = padding,
                onClick = { viewModel.setAdvancedAlgorithm(!state.advancedAlgorithm) },
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 0.dp, end = padding, bottom = 4.dp)
                    .testTag("advanced_algorithm_checkbox")
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both secondary buttons take weight 1, splitting the row width in half.
                PrimitiveBorderButton(
                    label = stringResource(R.string.action_reset_recognition),
                    cornerRadius = cornerRadius,
                    padding = padding,
                    onClick = { viewModel.resetSession() },
                    modifier = Modifier
                        .weight(1f)
                        .height(SECONDARY_BUTTON_HEIGHT)
                        .testTag("reset_session_button")
                )
                PrimitiveBorderButton(
                    label = stringResource(R.string.action_recognize_from_file),
                    cornerRadius = cornerRadius,
                    padding = padding,
                    onClick = { openFileLauncher.launch(arrayOf("*/*")) },
                    modifier = Modifier
                        .weight(1f)
                        .height(SECONDARY_BUTTON_HEIGHT)
                        .testTag("recognize_from_file_button")
                )
            }
            // While isComplete is true, the save button replaces the photo button, so no photo can
            // be taken in that state.
            if (state.isComplete) {
                PrimitiveBorderButton(
                    label = stringResource(R.string.action_save_file),
                    cornerRadius = cornerRadius,
                    padding = padding,
                    onClick = {
                        if (!state.isSaving) {
                            // Reached only while no save is running, so taps during a save are
                            // ignored; a null file name falls back to restored_file.bin as the
                            // suggested name.
                            saveLauncher.launch(state.fileName ?: "restored_file.bin")
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(PRIMARY_BUTTON_HEIGHT)
                        .testTag("save_file_button")
                )
            } else {
                // Each tap starts one still capture on the capture executor and hands the result
                // to a callback built around the view model. Before binding, imageCapture is null
                // and the tap does nothing.
                PrimitiveBorderButton(
                    label = stringResource(R.string.action_take_photo),
                    cornerRadius = cornerRadius,
                    padding = padding,
                    onClick = {
                        imageCapture?.takePicture(
                            cameraExecutor,
                            ScannerCaptureCallback(viewModel = viewModel)
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(PRIMARY_BUTTON_HEIGHT)
                        .testTag("take_photo_button")
                )
            }
        }
    }
}

/**
 * The primary button is exactly twice the height of a secondary one.
 */
private val SECONDARY_BUTTON_HEIGHT = 52.dp
private val PRIMARY_BUTTON_HEIGHT = 104.dp

/**
 * The whole row is the click target, held to at least 48 dp tall and reported with the checkbox
 * role to accessibility services; the small box only draws the state.
 */
@Composable
private fun PrimitiveCheckboxRow(
    checked: Boolean,
    label: String,
    cornerRadius: Dp,
    padding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(cornerRadius)
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Checkbox, onClick = onClick)
            .padding(horizontal = padding, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(Color.Transparent, shape)
                .border(width = 1.dp, color = PaperBeige, shape = shape),
            contentAlignment = Alignment.TopStart
        ) {
            if (checked) {
                // Check mark drawn as two strokes.
                Canvas(Modifier.fillMaxSize()) {
                    // The check mark is given in fractions of the 18 dp box. At a density of 2 (a
                    // 36 px box), the shared corner where both strokes meet lands at about (15.8,
                    // 28.1) px.
                    val strokeWidth = 1.5.dp.toPx()
                    drawLine(
                        color = PaperBeige,
                        start = Offset(size.width * 0.2f, size.height * 0.52f),
                        end = Offset(size.width * 0.44f, size.height * 0.78f),
                        strokeWidth = strokeWidth
                    )
                    drawLine(
                        color = PaperBeige,
                        start = Offset(size.width * 0.44f, size.height * 0.78f),
                        end = Offset(size.width * 0.82f, size.height * 0.24f),
                        strokeWidth = strokeWidth
                    )
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            maxLines = 1,
            softWrap = false,
            style = UniformTextStyle,
            color = PaperBeige
        )
    }
}

/**
 * Outlined text button. The clickable modifier comes before padding, so the padded area is inside
 * the click target, and long labels are cut to one ellipsized line.
 */
@Composable
private fun PrimitiveBorderButton(
    label: String,
    cornerRadius: Dp,
    padding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .background(Color.Transparent, shape)
            .border(width = 1.dp, color = PaperBeige, shape = shape)
            .clickable(onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style = UniformTextStyle,
            textAlign = TextAlign.Center,
            color = PaperBeige
        )
    }
}

/**
 * Hosts the CameraX preview view and binds preview, capture and analysis use cases. The factory
 * runs once when the view is created, so the detector, throttle clock and reused buffer inside it
 * belong to that one view.
 */
@Composable
private fun FullScreenCameraWithGridAnalysis(
    gridExecutor: ExecutorService,
    onCapture: (ImageCapture) -> Unit,
    onGridOverlay: (DetectedGridOverlay?) -> Unit,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set from the binding callback and read by the tap-to-focus listener; taps before binding do
    // nothing.
    var boundCamera by remember { mutableStateOf<Camera?>(null) }
    AndroidView(
        factory = { context ->
            val previewView = PreviewView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // FILL_CENTER scales the preview to cover the view and crops the overflow equally
                // on both sides, which is the mapping GridLinesOverlayCanvas repeats for its
                // lines.
                scaleType = PreviewView.ScaleType.FILL_CENTER
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                // Tap to focus.
                setOnTouchListener { view, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Only the finger lift triggers focus. The view's metering point factory
                        // maps the touch position into camera coordinates, and the listener
                        // returns true for every touch event, consuming it.
                        val point = meteringPointFactory.createPoint(event.x, event.y)
                        val action = FocusMeteringAction.Builder(point).build()
                        boundCamera?.cameraControl?.startFocusAndMetering(action)
                        // Reports the touch as a click so accessibility services see it handled.
                        view.performClick()
                    }
                    true
                }
            }
            val detector = PaperbakGridOverlayDetector()
            var lastAnalysisAtMs = -GRID_ANALYSIS_MIN_INTERVAL_MS
            var grayBuffer: ByteArray? = null
            val previewSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .build()
            val analysisSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1280, 960),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                )
                .build()
            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(analysisSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build().apply {
                    // Analysis runs on gridExecutor, a single thread, so lastAnalysisAtMs and
                    // grayBuffer are only touched there. The analysis selector prefers 1280x960 at
                    // 4:3, and KEEP_ONLY_LATEST drops frames that arrive while one is being
                    // processed.
                    setAnalyzer(gridExecutor) { imageProxy: ImageProxy ->
                        try {
                            // Throttle grid detection to one frame per interval.
                            val nowMs = SystemClock.elapsedRealtime()
                            // lastAnalysisAtMs starts at minus the interval so the first frame
                            // passes: with nowMs at 5000 the gap is 5100. A frame at 5050 after
                            // one analyzed at 5000 is skipped, and the finally block still closes
                            // it.
                            if (nowMs - lastAnalysisAtMs < GRID_ANALYSIS_MIN_INTERVAL_MS) return@setAnalyzer
                            lastAnalysisAtMs = nowMs
                            // The buffer kept from the previous plane is handed back here, and the
                            // data array of the new plane is stored for the next frame.
                            val yPlane = ImagePreprocessor.extractUprightYPlane(imageProxy, grayBuffer)
                            // A null plane clears the overlay so lines from an earlier frame do
                            // not linger.
                            if (yPlane == null) {
                                onGridOverlay(null)
                                return@setAnalyzer
                            }
                            grayBuffer = yPlane.data
                            onGridOverlay(
                                detector.detectGrid(
                                    gray = yPlane.data,
                                    sizex = yPlane.width,
                                    sizey = yPlane.height
                                )
                            )
                        } catch (_: Exception) {
                            // Any exception from conversion or detection clears the overlay
                            // instead of ending the analyzer.
                            onGridOverlay(null)
                        } finally {
                            // Every frame is closed, including throttled and failed ones, because
                            // ImageAnalysis does not deliver further frames while one stays open.
                            imageProxy.close()
                        }
                    }
                }
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                try {
                    // This listener runs on the main executor once the provider future completes.
                    val provider = providerFuture.get()
                    val preview = Preview.Builder()
                        .setResolutionSelector(previewSelector)
                        .build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    val capture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .build()
                    // Unbinding first drops any use cases bound earlier, so re-creating the view
                    // does not add a second set to the camera.
                    provider.unbindAll()
                    // Binding to the lifecycle owner lets CameraX start and stop the camera with
                    // it; the returned camera is what tap-to-focus uses.
                    boundCamera = provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        capture,
                        analysis
                    )
                    // The capture use case reaches the parent only after a successful bind.
                    onCapture(capture)
                } catch (e: Exception) {
                    // On failure the error is only logged; imageCapture stays null and the photo
                    // button does nothing.
                    Log.e("ScannerScreen", "Camera binding failed", e)
                }
            }, ContextCompat.getMainExecutor(context))
            previewView
        },
        modifier = modifier
    )
}

/**
 * Overlay coordinates are in analysis-image pixels and are mapped to the canvas with the same
 * cover-and-center rule as FILL_CENTER.
 */
@Composable
private fun GridLinesOverlayCanvas(
    overlay: DetectedGridOverlay,
    modifier: Modifier = Modifier
) {
    // Remembered so each redraw reuses one paint; strokes are 1 px wide and drawn without
    // antialiasing.
    val paint = remember {
        Paint().apply {
            color = AndroidColor.RED
            strokeWidth = 1f
            style = Paint.Style.STROKE
            isAntiAlias = false
        }
    }
    Canvas(modifier = modifier) {
        val imageWidth = overlay.imageWidth.toFloat()
        val imageHeight = overlay.imageHeight.toFloat()
        // An overlay with a zero or negative image size cannot be scaled, so nothing is drawn.
        if (imageWidth <= 0f || imageHeight <= 0f) return@Canvas
        // Center-crop mapping from image coordinates to canvas coordinates.
        val scale = maxOf(size.width / imageWidth, size.height / imageHeight)
        // Example: a 1080x2400 canvas and a 960x1280 image give scale max(1.125, 1.875) = 1.875.
        // The image then spans 1800x2400, so offsetX is (1080 - 1800) / 2 = -360 and offsetY is 0,
        // and the cropped sides fall off screen.
        val offsetX = (size.width - imageWidth * scale) * 0.5f
        val offsetY = (size.height - imageHeight * scale) * 0.5f
        // The grid bounds are widened by half a step on each side and clamped to the image. With
        // gridYMin 100, gridYMax 500 and yStep 20, lines run from y 90 to y 510.
        val yTop = (overlay.gridYMin - overlay.yStep * 0.5f).coerceIn(0f, imageHeight)
        val yBottom = (overlay.gridYMax + overlay.yStep * 0.5f).coerceIn(0f, imageHeight)
        val xLeft = (overlay.gridXMin - overlay.xStep * 0.5f).coerceIn(0f, imageWidth)
        val xRight = (overlay.gridXMax + overlay.xStep * 0.5f).coerceIn(0f, imageWidth)
        val nativeCanvas = drawContext.canvas.nativeCanvas
        // A negative count draws no lines; otherwise the range is inclusive, so nPosX + 1 lines
        // are tried.
        if (overlay.nPosX >= 0) {
            for (i in 0..overlay.nPosX) {
                // Each vertical line follows x = xAngle * y + xPeak + i * xStep, evaluated at the
                // widened top and bottom edges.
                val xBase = overlay.xPeak + i * overlay.xStep
                val xTopAtEdge = overlay.xAngle * yTop + xBase
                val xBottomAtEdge = xBase + overlay.xAngle * yBottom
                // A line whose two ends both lie left of xLeft, or both right of xRight, is
                // skipped. A line that crosses the band is drawn at full length.
                if (maxOf(xTopAtEdge, xBottomAtEdge) < xLeft || minOf(xTopAtEdge, xBottomAtEdge) > xRight) continue
                nativeCanvas.drawLine(
                    xTopAtEdge * scale + offsetX,
                    yTop * scale + offsetY,
                    xBottomAtEdge * scale + offsetX,
                    yBottom * scale + offsetY,
                    paint
                )
            }
        }
        // Horizontal lines mirror the vertical case with the axes swapped: y = yAngle * x + yPeak
        // + i * yStep, evaluated at xLeft and xRight and skipped when both ends lie above yTop or
        // below yBottom.
        if (overlay.nPosY >= 0) {
            for (i in 0..overlay.nPosY) {
                val yBase = overlay.yPeak + i * overlay.yStep
                val yLeftAtEdge = overlay.yAngle * xLeft + yBase
                val yRightAtEdge = yBase + overlay.yAngle * xRight
                if (maxOf(yLeftAtEdge, yRightAtEdge) < yTop || minOf(yLeftAtEdge, yRightAtEdge) > yBottom) continue
                // Image coordinates become canvas coordinates by multiplying by scale and adding
                // the offsets.
                nativeCanvas.drawLine(
                    xLeft * scale + offsetX,
                    yLeftAtEdge * scale + offsetY,
                    xRight * scale + offsetX,
                    yRightAtEdge * scale + offsetY,
                    paint
                )
            }
        }
    }
}

/**
 * Shown while camera permission is missing; its button runs the permission request supplied by the
 * caller.
 */
@Composable
private fun PrimitivePermissionScreen(
    cornerRadius: Dp,
    padding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PitchBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.permission_camera_text),
                style = UniformTextStyle,
                textAlign = TextAlign.Center,
                color = PaperBeige,
                modifier = Modifier.padding(padding)
            )
            PrimitiveBorderButton(
                label = stringResource(R.string.action_grant_camera),
                cornerRadius = cornerRadius,
                padding = padding,
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(PRIMARY_BUTTON_HEIGHT)
                    .testTag("grant_camera_permission_button")
            )
        }
    }
}
