package zw.co.ambassador.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun AmbassadorHomeHeaderEyeGlyphContent(revealed: MutableState<Boolean>) {
    // Reading value here recomposes the glyph whenever revealed changes.
    EyeGlyph(revealed.value)
}
