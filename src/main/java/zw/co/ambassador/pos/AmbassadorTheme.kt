/*
 * Builds the app's Material 3 theme. AmbassadorTheme wraps content in MaterialTheme with a light
 * colour scheme drawn from AmbassadorColors, shape slots drawn from AmbassadorShapes and a private
 * typography set. Screens then read these values through MaterialTheme, while the three public
 * text styles sit outside Typography and are used by direct reference. Nothing here holds state.
 */
package zw.co.ambassador.pos

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Slots not named here (displayLarge, displayMedium, headlineLarge, titleSmall, bodySmall) keep
 * the library defaults. Each style set here carries a colour, so Text drawn with it shows that
 * colour rather than the surrounding LocalContentColor unless a color argument is passed.
 */
private val AmbassadorTypographySet = Typography(
  // ─── Display ──────────────────────────────────────────────────────────────
  displaySmall = TextStyle(
    fontWeight = FontWeight.Bold,
    fontSize = 32.sp,
    lineHeight = 38.sp,
    color = AmbassadorColors.Ink,
  ),
  // ─── Headlines ────────────────────────────────────────────────────────────
  headlineMedium = TextStyle(
    fontWeight = FontWeight.Bold,
    fontSize = 25.sp,
    lineHeight = 31.sp,
    color = AmbassadorColors.Ink,
  ),
  headlineSmall = TextStyle(
    fontWeight = FontWeight.Bold,
    fontSize = 21.sp,
    lineHeight = 27.sp,
    color = AmbassadorColors.Ink,
  ),
  // ─── Titles ───────────────────────────────────────────────────────────────
  titleLarge = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 18.sp,
    lineHeight = 24.sp,
    color = AmbassadorColors.Ink,
  ),
  titleMedium = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 16.sp,
    lineHeight = 22.sp,
    color = AmbassadorColors.Ink,
  ),
  // ─── Body ─────────────────────────────────────────────────────────────────
  bodyLarge = TextStyle(
    fontSize = 16.sp,
    lineHeight = 22.sp,
    color = AmbassadorColors.Ink,
  ),
  bodyMedium = TextStyle(
    fontSize = 14.sp,
    lineHeight = 20.sp,
    color = AmbassadorColors.Muted,
  ),
  // ─── Labels ───────────────────────────────────────────────────────────────
  labelLarge = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 15.sp,
    lineHeight = 20.sp,
    color = AmbassadorColors.Ink,
  ),
  labelMedium = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 12.sp,
    lineHeight = 16.sp,
    color = AmbassadorColors.Muted,
  ),
  labelSmall = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 11.sp,
    lineHeight = 14.sp,
    color = AmbassadorColors.Muted,
  ),
)

/** Wide-tracked style for section labels. */
val AmbassadorSectionLabel = TextStyle(
  fontWeight = FontWeight.Bold,
  fontSize = 12.sp,
  lineHeight = 16.sp,
  letterSpacing = 0.9.sp,
  color = AmbassadorColors.Faint,
  textAlign = TextAlign.Start,
)

/** Compact semi-bold label style for shop chips. */
val AmbassadorShopLabel = TextStyle(
  fontWeight = FontWeight.SemiBold,
  fontSize = 13.sp,
  lineHeight = 16.sp,
  color = AmbassadorColors.Ink,
)

/** 32sp money display with slightly tightened letter-spacing. */
val AmbassadorMoneyStyle = TextStyle(
  fontWeight = FontWeight.Bold,
  fontSize = 32.sp,
  lineHeight = 36.sp,
  letterSpacing = (-0.5).sp,
  color = AmbassadorColors.Ink,
)

/**
 * Wrap a screen's root in this so Material components and MaterialTheme lookups pick up the brand
 * values; content outside it sees Material's default theme.
 */
@Composable
fun AmbassadorTheme(content: @Composable () -> Unit) {
  // Colour roles not passed to lightColorScheme, such as tertiary, keep its light defaults, and
  // the extraSmall and extraLarge shape slots keep Material's own. outline and outlineVariant both
  // resolve to Hairline.
  MaterialTheme(
    colorScheme = lightColorScheme(
      primary = AmbassadorColors.Brand,
      onPrimary = Color.White,
      primaryContainer = AmbassadorColors.BrandTint,
      onPrimaryContainer = AmbassadorColors.BrandDark,
      secondary = AmbassadorColors.BrandDark,
      onSecondary = Color.White,
      background = AmbassadorColors.Surface,
      onBackground = AmbassadorColors.Ink,
      surface = AmbassadorColors.Card,
      onSurface = AmbassadorColors.Ink,
      surfaceVariant = AmbassadorColors.Fill,
      onSurfaceVariant = AmbassadorColors.Muted,
      error = AmbassadorColors.Danger,
      onError = Color.White,
      errorContainer = AmbassadorColors.DangerTint,
      onErrorContainer = AmbassadorColors.Danger,
      outline = AmbassadorColors.Hairline,
      outlineVariant = AmbassadorColors.Hairline,
    ),
    shapes = Shapes(
      // Material shape categories mapped to our component shapes.
      small = AmbassadorShapes.button,
      medium = AmbassadorShapes.card,
      large = AmbassadorShapes.card,
    ),
    typography = AmbassadorTypographySet,
    content = content,
  )
}
