package zw.co.ambassador.pos

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Nothing to undo, but DisposableEffect still requires an onDispose result.
 */
private fun DisposableEffectScope.AmbassadorSystemBarsDisposableEmpty(): DisposableEffectResult = onDispose {}
