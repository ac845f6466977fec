/*
 * Room row for one payment against a sale, found by saleId; tendered and changeDue default to null
 * when not given.
 */
package zw.co.ambassador.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "sale_payments")
data class SalePayment(
    @PrimaryKey val id: String,
    val saleId: String,
    val paymentMethod: String,
    val amount: BigDecimal,
    val tendered: BigDecimal? = null,
    val changeDue: BigDecimal? = null,
    val ownerId: String? = null,
)
