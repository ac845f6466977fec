package zw.co.ambassador.pos

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed, so the lead is always one of Vector, Glyph or Count.
 */
internal sealed interface DrawerLead {
    data class Vector(val icon: ImageVector) : DrawerLead
    data class Glyph(val iconRes: Int) : DrawerLead
    data class Count(val value: Int) : DrawerLead
}
