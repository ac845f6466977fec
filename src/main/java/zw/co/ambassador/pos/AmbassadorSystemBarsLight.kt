package zw.co.ambassador.pos

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Nothing to undo, but DisposableEffect still requires an onDispose result.
 */
private fun DisposableEffectScope.AmbassadorSystemBarsDisposableEmpty(): DisposableEffectResult = onDispose {}

/** The till's resting bars: white with dark icons. Nothing is restored on leaving, as this is the resting state. */
@Composable
fun AmbassadorSystemBarsLight() {
    val window = (LocalView.current.context as? Activity)?.window
    DisposableEffect(window) {
        window?.let {
            it.setStatusBarColor(Color.White.toArgb())
            WindowCompat.getInsetsController(it, it.decorView).setAppearanceLightStatusBars(true)
        }
        AmbassadorSystemBarsDisposableEmpty()
    }
}
