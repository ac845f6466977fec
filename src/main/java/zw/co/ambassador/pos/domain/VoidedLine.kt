package zw.co.ambassador.pos.domain

import java.math.BigDecimal
import java.time.Instant
import zw.co.ambassador.pos.data.LocalProduct

/**
 * A line voided from a draft, with the user who authorised the void and when it happened.
 */
data class VoidedLine(
    val id: String,
    val draftId: String,
    val product: LocalProduct?,
    val name: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val lineTotal: BigDecimal,
    val authorisedByUserId: String,
    val occurredAt: Instant,
)
