package zw.co.ambassador.pos

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed and private to this file, so the lead is always one of Vector, Glyph or Count.
 */
private sealed interface DrawerLead {
    data class Vector(val icon: ImageVector) : DrawerLead
    data class Glyph(val painter: Int) : DrawerLead
    data class Count(val value: Int) : DrawerLead
}
