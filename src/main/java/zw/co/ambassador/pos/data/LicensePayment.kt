package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * Payment for a license quote, with its provider and status.
 */
@Entity(tableName = "license_payments")
data class LicensePayment(
    @PrimaryKey val id: String,
    val ownerId: String?,
    val quoteId: String,
    val provider: String,
    val status: String,
    val amount: BigDecimal,
    val currency: String,
    val payerMobileNumber: String?,
    @ColumnInfo(name = "recordedAt") val requestedAt: Instant,
    val providerReference: String?,
    val failureReason: String?
)
