/*
 * Bundles the active and recently resolved action requests with an unresolved count.
 */
package zw.co.ambassador.pos.domain

import zw.co.ambassador.pos.network.ActionRequestView

data class ActionCentreSnapshot(
    val active: List<ActionRequestView>,
    val recentlyResolved: List<ActionRequestView>,
    val unresolvedCount: Long,
)
