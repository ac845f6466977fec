package zw.co.ambassador.pos.data

import java.time.Instant

/**
 * One queued sync event; both entitlement ids default to null, so callers may omit them.
 */
data class SyncOutbox(
    val eventId: String,
    val deviceId: String,
    val aggregateId: String,
    val ownerId: String,
    val shopId: String,
    val eventType: String,
    val payload: String,
    val sequence: Long,
    val status: String,
    val attemptCount: Int,
    val createdAt: Instant,
    val occurredAt: Instant,
    val lastAttemptAt: Instant?,
    val lastError: String?,
    val entitlementId: String? = null,
    val staffEntitlementId: String? = null,
)
