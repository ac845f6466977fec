/*
 * Shows the receipt held in state, titled with its number when there is one. With no receipt it
 * shows a placeholder and no share button.
 */
package zw.co.ambassador.pos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/** The last sale's receipt as printed, with a way to share it. */
@Composable
fun ReceiptDialog(state: PosUiState, actions: PosActions, onDismiss: () -> Unit) {
    val receipt = state.receipt
    ShellDialog(receipt?.let { "Receipt ${it.receiptNumber}" } ?: "Receipt", onDismiss) {
        if (receipt == null) {
            Text("No sale has been completed yet.")
        } else {
            // Monospace keeps the body's character columns aligned.
            Text(receipt.body, fontFamily = FontFamily.Monospace)
            AmbassadorAccentButton("Share receipt", actions.shareReceipt)
        }
    }
}
