/*
 * Shows each ScannerEvent.ShowToast value that a collected flow emits as a long toast in the given
 * context.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import com.example.ScannerEvent
import kotlinx.coroutines.flow.FlowCollector

class ToastEventCollector(
    private val context: Context
) : FlowCollector<ScannerEvent> {
    override suspend fun emit(value: ScannerEvent) {
        when (value) {
            is ScannerEvent.ShowToast -> Toast.makeText(context, value.message, Toast.LENGTH_LONG).show()
        }
    }
}
