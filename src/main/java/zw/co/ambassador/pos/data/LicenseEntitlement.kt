package zw.co.ambassador.pos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal
import java.time.Instant

/**
 * License entitlement with its validity window and price.
 */
@Entity(tableName = "licenses")
data class LicenseEntitlement(
    @PrimaryKey val id: String,
    val ownerId: String,
    val type: String,
    val validFrom: Instant,
    @ColumnInfo(name = "expiresAt") val validUntil: Instant,
    val amount: BigDecimal,
    val currency: String,
    val fetchedAt: Instant,
    // Optional fields, null unless supplied
    val licensePeriodId: String? = null,
    val pricePlanId: String? = null,
    val authorizedShopIds: String? = null,
    val maxActiveShops: Int? = null,
    val issuedAt: Instant? = null,
    val keyId: String? = null,
    val version: Int? = null,
    val payload: String? = null,
    val signature: String? = null,
    val algorithm: String? = null
)
