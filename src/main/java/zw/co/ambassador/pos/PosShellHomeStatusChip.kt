/*
 * Draws the sync status chip from the sync state, UI state and actions given at construction. It
 * must be invoked from a composition.
 */
package zw.co.ambassador.pos

import androidx.compose.runtime.Composable

internal class PosShellHomeStatusChip(
    private val syncState: SyncState,
    private val state: PosUiState,
    private val actions: PosActions,
) {
    /**
     * Each call reads the same captured objects, so fresh values need a new instance.
     */
    @Composable
    operator fun invoke() {
        // Passes the pending count, and hands over actions.retrySync as the chip's action.
        AmbassadorStatusChip(syncState, state.pending, actions.retrySync)
    }
}
