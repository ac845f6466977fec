/*
 * Shows the snackbars posted to the given SnackbarHostState by placing a SnackbarHost bound to it
 * wherever the instance is invoked.
 */
package zw.co.ambassador.pos

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class PosShellSnackbarHost(private val snackbar: SnackbarHostState) {
    @Composable operator fun invoke() { SnackbarHost(hostState = snackbar) }
}
