/*
 * Holds a coroutine scope and a drawer state, and forwards both to openPosShellDrawer each time it
 * is invoked as a plain callback.
 */
package zw.co.ambassador.pos

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit so it can be passed wherever a plain callback is expected.
 */
internal class PosShellSellOpenDrawer(
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    /**
     * No state is kept between invocations beyond the two constructor values.
     */
    override fun invoke() = openPosShellDrawer(drawerScope, drawerState)
}
