package zw.co.ambassador.pos

import androidx.compose.ui.graphics.Color

/**
 * Every colour uses alpha 0xFF, so all of them are fully opaque.
 */
object AmbassadorColors {
    // Brand
    val Brand = Color(0xFF155EEF)
    val BrandDark = Color(0xFF0B3FB8)
    val BrandTint = Color(0xFFEBF1FF)
    val Cyan = Color(0xFF00D0F5)

    // Ink: body and heading copy; Muted and Faint for secondary text and icons
    val Ink = Color(0xFF0C1626)
    val Muted = Color(0xFF5B6B7F)
    val Faint = Color(0xFF8A98A8)

    // Neutrals
    val Surface = Color(0xFFF4F6FA)
    val Card = Color(0xFFFFFFFF)
    val Hairline = Color(0xFFE2E8F0)
    val Fill = Color(0xFFF1F5F9)

    // Status
    val Success = Color(0xFF0E8A5F)
    val SuccessTint = Color(0xFFE6F5EF)
    val Warning = Color(0xFFB45309)
    val WarningTint = Color(0xFFFDF3E6)
    val Danger = Color(0xFFB3261E)
    val DangerTint = Color(0xFFFCEDEC)

    // Dark metric tiles
    val Slate = Color(0xFF2E3A47)
    val SlateRaised = Color(0xFF3F4B59)
    val SlateMuted = Color(0xFFAEB8C4)
    /**
     * Same value as Card, so changing Card also changes OnSlate.
     */
    val OnSlate = Card

    // Sync and offline
    val Teal = Color(0xFF2ED1A2)
    val TealTint = Color(0xFFDDF7EF)
    val OnTeal = Color(0xFF1F2A36)

    // Panel-style full-screen lists
    val PageGrey = Color(0xFFF2F4F7)
    val Panel = Color(0xFFEEF0F3)
    val PanelDivider = Color(0xFFD9DEE5)

    // Stock levels
    val StockAvailable = Teal
    val StockLow = Color(0xFFF59E0B)
    val StockOut = Color(0xFFEF5350)
    val StockDisabled = Color(0xFF29B6F6)
}
