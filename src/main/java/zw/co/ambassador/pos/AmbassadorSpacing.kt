package zw.co.ambassador.pos

import androidx.compose.ui.unit.dp

/**
 * 4-pt spacing scale. Names track magnitude:
 *   xs (4), sm (8), md (12), lg (16), xl (20), xxl (28)
 */
object AmbassadorSpacing {
  val xs = 4.dp
  val sm = 8.dp
  val md = 12.dp
  val lg = 16.dp
  val xl = 20.dp
  /**
   * xxl skips 24: the step up from xl is 8, not 4.
   */
  val xxl = 28.dp
}
