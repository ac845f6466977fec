/*
 * Moshi-mapped response holding an outcome string plus optional assignment and invitation views.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AssignmentResult(
    val outcome: String,
    val assignment: AssignmentView?,
    val invitation: InvitationView?
)
