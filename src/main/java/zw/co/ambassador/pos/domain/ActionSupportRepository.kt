/*
 * Wraps AmbassadorApi calls for action requests and their support conversations, checking input
 * locally before any network call. refresh runs the session refresh first and then fetches the
 * active and resolved lists. The status moves only call the API for eligible requests and
 * otherwise return the given object unchanged.
 */
package zw.co.ambassador.pos.domain

import zw.co.ambassador.pos.network.ActionRequestView
import zw.co.ambassador.pos.network.AmbassadorApi
import zw.co.ambassador.pos.network.EscalationRequest
import zw.co.ambassador.pos.network.SupportConversationView
import zw.co.ambassador.pos.network.SupportMessageRequest
import zw.co.ambassador.pos.security.RefreshResult

class ActionSupportRepository(
    private val api: AmbassadorApi,
    private val refreshSession: suspend () -> RefreshResult = { RefreshResult.UPDATED },
) {
    suspend fun refresh(): ActionCentreSnapshot {
        // Its result is not inspected, so both fetches run whatever it returns.
        refreshSession()
        val active = api.actionRequests("active")
        val resolved = api.actionRequests("resolved")
        // The unresolved count is taken from the active response only.
        return ActionCentreSnapshot(active.items, resolved.items, active.unresolvedCount)
    }

    suspend fun viewed(action: ActionRequestView): ActionRequestView =
        if (action.status == "OPEN") api.viewActionRequest(action.id) else action

    // For example, OPEN or VIEWED calls startActionRequest, and any other status returns the
    // argument as is.
    suspend fun started(action: ActionRequestView): ActionRequestView =
        if (action.status in listOf("OPEN", "VIEWED")) api.startActionRequest(action.id) else action

    suspend fun needHelp(action: ActionRequestView): SupportConversationView {
        // Any other type throws IllegalArgumentException before the API is reached.
        require(action.type == "STOCK_COUNT_REQUIRED")
        return api.openSupport(action.id)
    }

    suspend fun conversation(id: String): SupportConversationView = api.supportConversation(id)

    suspend fun send(id: String, message: String): SupportConversationView {
        val body = message.trim()
        // Length is checked after trimming, so whitespace-only text fails and "  hi " is sent as
        // "hi".
        require(body.length in 1..2000)
        return api.sendSupportMessage(id, SupportMessageRequest(body))
    }

    suspend fun retry(id: String): SupportConversationView = api.retrySupport(id)

    // The escalation reason is always this fixed text.
    suspend fun talkToPerson(id: String): SupportConversationView = api.escalateSupport(id, EscalationRequest("Customer requested a person"))
}
