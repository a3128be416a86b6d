package com.example

/**
 * One-off events for the screen; sealed, so a when over them can be exhaustive.
 */
sealed class ScannerEvent {
    data class ShowToast(val message: String) : ScannerEvent()
}
