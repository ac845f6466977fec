/*
 * Describes one device event sent for sync, with its identifiers, ordering sequence, type,
 * timestamp and a payload of any type.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi codegen makes no adapter, so a reflection-based adapter must
 * serialize this class; protocolVersion defaults to 1 and both entitlement ids to null.
 */
@JsonClass(generateAdapter = false)
data class SyncUpload(
    val eventId: String,
    val deviceId: String,
    val ownerId: String,
    val shopId: String,
    val sequence: Long,
    val eventType: String,
    val occurredAt: String,
    val protocolVersion: Int = 1,
    val entitlementId: String? = null,
    val staffEntitlementId: String? = null,
    val payload: Any
)
