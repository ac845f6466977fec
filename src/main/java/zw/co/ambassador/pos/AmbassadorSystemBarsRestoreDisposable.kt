package zw.co.ambassador.pos

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowInsetsControllerCompat

// Restores light status bar icons on a white status bar when the effect leaves composition.
private fun DisposableEffectScope.AmbassadorSystemBarsRestoreDisposable(
    controller: WindowInsetsControllerCompat,
    window: Window,
): DisposableEffectResult = onDispose {
    // true gives dark icons, readable on the white bar set below.
    controller.setAppearanceLightStatusBars(true)
    // The window API takes an ARGB int, hence toArgb.
    window.setStatusBarColor(Color.White.toArgb())
}
