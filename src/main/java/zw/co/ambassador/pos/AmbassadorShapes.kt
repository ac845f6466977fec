/*
 * Corner shapes shared by the theme and screens; AmbassadorTheme maps button and card onto
 * Material's shape slots.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AmbassadorShapes {
  val card = RoundedCornerShape(16.dp)
  val button = RoundedCornerShape(14.dp)
  /**
   * Fifty percent of the shorter side gives fully round ends at any size.
   */
  val chip = RoundedCornerShape(percent = 50)
  val sheet = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 0.dp, bottomStart = 0.dp)
  /** Home header — flat top corners, rounded bottom. */
  val homeHeader = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 24.dp, bottomStart = 24.dp)
  val homeCard = RoundedCornerShape(18.dp)
  val panel = RoundedCornerShape(14.dp)
  val fab = RoundedCornerShape(18.dp)
}
