package zw.co.ambassador.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The business's inbox of things to do. An opened action shows its message and what can be done
 * about it; asking for help turns it into a support conversation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActionCentreDialog(state: PosUiState, actions: PosActions, onDismiss: () -> Unit) {
    val action = state.selectedAction
    val conversation = state.supportConversation
    ShellDialog(action?.title ?: "Action centre", onDismiss) {
        when {
            conversation != null -> {
                var message by rememberSaveable { mutableStateOf("") }
                for (m in conversation.messages) Text("${m.sender.lowercase()}: ${m.body}")
                AmbassadorTextField(message, { message = it }, "Your message")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
                    AmbassadorSecondaryButton("Send", { actions.sendSupport(message); message = "" })
                    AmbassadorSecondaryButton("Refresh", actions.refreshSupport)
                    AmbassadorSecondaryButton("Retry", actions.retrySupport)
                    AmbassadorSecondaryButton("Talk to a person", actions.talkToPerson)
                }
                AmbassadorSecondaryButton("Close action", actions.closeAction)
            }
            action != null -> {
                Text(action.merchantMessage)
                Text("${action.severity.lowercase()} · ${action.status.lowercase()}", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
                    AmbassadorSecondaryButton("Start", { actions.startAction(action) })
                    AmbassadorSecondaryButton("I need help", { actions.openSupport(action) })
                    AmbassadorSecondaryButton("Close action", actions.closeAction)
                }
            }
            else -> {
                val inbox = state.actionCentre
                Text(if (inbox == null) "Loading…" else "${inbox.unresolvedCount} to do")
                for (a in inbox?.active.orEmpty()) {
                    ListItem(headlineContent = { Text(a.title) }, supportingContent = { Text(a.shopName ?: a.merchantName) }, modifier = Modifier.clickable { actions.openAction(a) })
                }
                if (!inbox?.recentlyResolved.isNullOrEmpty()) Text("Recently resolved", style = MaterialTheme.typography.labelMedium)
                for (a in inbox?.recentlyResolved.orEmpty()) Text(a.title)
                AmbassadorSecondaryButton("Refresh", actions.loadBusinessInbox)
            }
        }
    }
}
