package app.daldeno.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they don't reach the content behind the sheet.
internal object WatchSheetTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The no-op onTap still lets detectTapGestures consume each tap it detects.
        detectTapGestures(onTap = { })
    }
}
