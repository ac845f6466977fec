/*
 * Room row holding one staff entitlement: payload and signature with keyId, algorithm and version,
 * a validity window and the fetch time.
 */
package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * The userId property is stored in the column staffId, so raw SQL queries must name staffId.
 */
@Entity(tableName = "staff_entitlements")
data class StaffEntitlement(
    @PrimaryKey val id: String,
    val ownerId: String,
    @ColumnInfo(name = "staffId") val userId: String,
    val licenseEntitlementId: String,
    val authorizedShopIds: String,
    val roles: String,
    val issuedAt: Instant,
    val validFrom: Instant,
    val validUntil: Instant,
    val authorityRevision: Int,
    val keyId: String,
    val algorithm: String,
    val version: Int,
    val payload: String,
    val signature: String,
    val fetchedAt: Instant,
)
