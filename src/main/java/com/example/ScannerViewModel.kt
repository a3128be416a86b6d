package com.example

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.camera.ImagePreprocessor
import com.example.paperbak.DecodeMode
import com.example.paperbak.DetectedGridOverlay
import com.example.paperbak.PaperbakCodec
import com.example.paperbak.PaperbakPipelines
import com.example.paperbak.PaperbakSession
import com.example.paperbak.SessionSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Photos and files are decoded one at a time off the main thread; their blocks go as
 * ReassemblyMsg to one loop that alone owns the session and publishes its snapshot.
 */
class ScannerViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(ScannerUiState())
    val uiState: StateFlow<ScannerUiState> = _uiState.asStateFlow()

    private val _gridOverlay = MutableStateFlow<DetectedGridOverlay?>(null)
    val gridOverlay: StateFlow<DetectedGridOverlay?> = _gridOverlay.asStateFlow()

    private val eventChannel = Channel<ScannerEvent>(Channel.UNLIMITED)
    val events: Flow<ScannerEvent> = eventChannel.receiveAsFlow()

    private val session = PaperbakSession()
    private val generation = AtomicLong(0)
    private val reassembly = Channel<ReassemblyMsg>(Channel.UNLIMITED)
    private val decodeDispatcher = Dispatchers.Default.limitedParallelism(1)
    private val reassemblyDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "paperbak-reassembly").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    init {
        // Not in viewModelScope: that is cancelled before onCleared, which stops the loop with
        // Shutdown.
        CoroutineScope(reassemblyDispatcher).launch {
            try {
                runReassemblyLoop()
            } finally {
                reassemblyDispatcher.close()
            }
        }
    }

    fun updateGridOverlay(overlay: DetectedGridOverlay?) {
        _gridOverlay.value = overlay
    }

    fun enqueueCapturedPhoto(bytes: ByteArray) = enqueue { gen ->
        if (!decodeImage(bytes, gen)) toast("Не удалось распознать фото")
    }

    fun onCaptureFailed(message: String) = toast(message)

    fun enqueueFileFromUri(contentResolver: ContentResolver, uri: Uri) = enqueue { gen ->
        val bytes = readUriBytes(contentResolver, uri)
        if (bytes == null || !decodeImage(bytes, gen)) {
            toast("Не удалось распознать файл: ${resolveUriDisplayName(contentResolver, uri)}")
        }
    }

    fun setAdvancedAlgorithm(enabled: Boolean) {
        _uiState.update { it.copy(advancedAlgorithm = enabled) }
    }

    fun resetSession() {
        reassembly.trySend(ReassemblyMsg.Reset(generation.incrementAndGet()))
    }

    fun saveRestoredFile(contentResolver: ContentResolver, uri: Uri) {
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch(Dispatchers.IO) {
            val bytes = session.restoredFileBytes
            val error = if (bytes == null) "Файл ещё не восстановлен" else writeRestoredBytes(contentResolver, uri, bytes)
            _uiState.update { it.copy(isSaving = false) }
            toast(error ?: "Файл сохранён")
        }
    }

    fun resolveDisplayName(contentResolver: ContentResolver, uri: Uri): String {
        val displayName = try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        return displayName ?: uri.lastPathSegment ?: uri.toString()
    }

    override fun onCleared() {
        reassembly.trySend(ReassemblyMsg.Shutdown)
    }

    private fun toast(message: String) {
        eventChannel.trySend(ScannerEvent.ShowToast(message))
    }

    /** The image counts in flight until its work, run off the main thread, is done. */
    private fun enqueue(work: (generation: Long) -> Unit) {
        val gen = generation.get()
        _uiState.update { it.copy(inFlightCount = it.inFlightCount + 1) }
        viewModelScope.launch(decodeDispatcher) {
            try {
                work(gen)
            } finally {
                _uiState.update { it.copy(inFlightCount = it.inFlightCount - 1) }
            }
        }
    }

    private fun isDone(gen: Long) = generation.get() != gen || _uiState.value.isComplete

    /**
     * Returns false when the bytes are no readable image. With the advanced algorithm each
     * pyramid level of the full-size image is read by both pipelines until the file is complete.
     */
    private fun decodeImage(bytes: ByteArray, gen: Long): Boolean {
        val advanced = _uiState.value.advancedAlgorithm
        val decodeGrayscale = if (advanced) DecodeOriginalGrayscaleFn(ImagePreprocessor) else DecodeBaseGrayscaleFn(ImagePreprocessor)
        val image = decodeGrayscale(bytes) ?: return false
        val mode = if (advanced) DecodeMode.BOTH else DecodeMode.CLASSIC_ONLY
        val levels = if (advanced) ImagePreprocessor.buildPyramidDimensions(image.width, image.height) else listOf(image.width to image.height)
        val pipelines = PaperbakPipelines()
        try {
            for ((width, height) in levels) {
                if (isDone(gen)) break
                val gray = ImagePreprocessor.bilinearResizeGrayscale(image.data, image.width, image.height, width, height)
                runPass(gen) { cancel, callback -> pipelines.decodeImageOrig(gray, width, height, cancel, callback) }
                if (mode == DecodeMode.BOTH && !isDone(gen)) {
                    runPass(gen) { cancel, callback -> pipelines.decodeImageModern(gray, width, height, cancel, callback) }
                }
            }
        } finally {
            reassembly.trySend(ReassemblyMsg.ImageDone(gen))
        }
        return true
    }

    /**
     * Sends one pipeline pass's blocks, headers first so that a page of another file is refused
     * before its data reaches the session, then the pages seen and the farthest data end.
     */
    private fun runPass(gen: Long, decode: (() -> Boolean, PaperbakPipelines.BlockCallback) -> Int) {
        val blocks = ArrayList<ReassemblyMsg.Block>()
        val pagesSeen = HashSet<Int>()
        var maxDataEnd = 0L
        decode({ generation.get() != gen }) { blk, errorCount, rawUncorrected, _, _, overwrite ->
            val marker = PaperbakCodec.readInt32LE(blk, 0)
            if (marker == -1) {
                if (PaperbakCodec.readUInt32LE(blk, 4) != 0L) {
                    val info = PaperbakCodec.parseSuperblock(blk)
                    if (info.page > 0) pagesSeen.add(info.page)
                }
            } else if (((marker ushr 28) and 0xF) == 0) {
                maxDataEnd = maxOf(maxDataEnd, (marker and 0xFFFFFFF) + 90L)
            }
            blocks.add(ReassemblyMsg.Block(gen, blk.copyOf(), errorCount, rawUncorrected.copyOf(), overwrite))
            generation.get() == gen
        }
        blocks.sortedByDescending { PaperbakCodec.readInt32LE(it.block, 0) == -1 }.forEach { reassembly.trySend(it) }
        reassembly.trySend(ReassemblyMsg.PassFinished(gen, pagesSeen, maxDataEnd))
    }

    /**
     * Alone owns the session. Messages of older generations are dropped, and so is the rest of an
     * image once a header of another file was refused.
     */
    private suspend fun runReassemblyLoop() {
        var currentGeneration = 0L
        var imageRejected = false
        val imageTexts = HashSet<String>()
        for (msg in reassembly) {
            if (msg.generation < currentGeneration && msg != ReassemblyMsg.Shutdown) continue
            when (msg) {
                is ReassemblyMsg.Block -> if (!imageRejected) {
                    val result = session.ingestBlock(msg.block, msg.errorCount, msg.rawUncorrected, msg.overwrite)
                    if (result.superblockMismatch) {
                        imageRejected = true
                        toast("Страница другого файла")
                    }
                    result.qBlockText?.let { if (imageTexts.add(it)) toast(it) }
                    if (result.stateChanged) publish(result.snapshot)
                }
                is ReassemblyMsg.PassFinished -> if (!imageRejected) {
                    publish(session.finishImagePass(msg.pagesSeenInPhoto, msg.maxDataBlockEndByteInPhoto))
                }
                is ReassemblyMsg.ImageDone -> {
                    if (!imageRejected && session.snapshot.crcMismatch) toast("Контрольная сумма файла не совпадает")
                    imageRejected = false
                    imageTexts.clear()
                }
                is ReassemblyMsg.Reset -> {
                    currentGeneration = msg.generation
                    imageRejected = false
                    imageTexts.clear()
                    session.reset()
                    publish(session.snapshot)
                }
                ReassemblyMsg.Shutdown -> return
            }
        }
    }

    private fun publish(snapshot: SessionSnapshot) {
        _uiState.update {
            it.copy(
                hasSuperblock = snapshot.hasSuperblock,
                fileName = snapshot.fileName,
                pageProgress = snapshot.pageProgress,
                isComplete = snapshot.isComplete
            )
        }
    }
}
