package zw.co.ambassador.pos

import android.app.Activity
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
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

/** A dark status bar in [color] with light icons, for screens under a full-bleed brand header. */
@Composable
fun AmbassadorSystemBarsTinted(color: Color) {
    val window = (LocalView.current.context as? Activity)?.window ?: return
    DisposableEffect(window, color) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.setAppearanceLightStatusBars(false)
        window.setStatusBarColor(color.toArgb())
        AmbassadorSystemBarsRestoreDisposable(controller, window)
    }
}
