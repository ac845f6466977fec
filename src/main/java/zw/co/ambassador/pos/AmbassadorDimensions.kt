package zw.co.ambassador.pos

import androidx.compose.ui.unit.dp

object AmbassadorDimensions {
    // Touch targets and controls
    val minTouch = 48.dp
    val primaryButton = 54.dp
    val secondaryButton = 48.dp
    val mastheadLogo = 22.dp
    val authLogo = 34.dp
    val listBottomInset = 88.dp

    // Drawer width as a fraction of the window
    const val drawerWidthFraction = 0.78f

    // Persistent-chrome heights
    val topBarRow = 50.dp
    val homeCollapsedBar = 56.dp
    val assistantFab = 64.dp
}
