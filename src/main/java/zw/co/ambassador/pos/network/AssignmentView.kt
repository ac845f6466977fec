/*
 * Moshi-mapped view of one user's role assignment to a shop, carrying status, assignment and
 * revocation details, and an authority revision number.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AssignmentView(
    val id: String,
    val ownerId: String,
    val shopId: String,
    val userId: String,
    val mobileNumber: String,
    val displayName: String?,
    val role: String,
    val status: String,
    val assignedAt: String,
    val assignedByUserId: String,
    val revokedAt: String?,
    val revokedByUserId: String?,
    val authorityRevision: Int
)
