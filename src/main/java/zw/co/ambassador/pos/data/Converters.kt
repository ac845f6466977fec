/*
 * Room type converters that store Instant and BigDecimal values as text and read them back,
 * passing null through in both directions.
 */
package zw.co.ambassador.pos.data

import androidx.room.TypeConverter
import java.math.BigDecimal
import java.time.Instant

class Converters {
    @TypeConverter fun instant(value: String?): Instant? = value?.let(Instant::parse)
    @TypeConverter fun instant(value: Instant?): String? = value?.toString()
    @TypeConverter fun decimal(value: String?): BigDecimal? = value?.let(::BigDecimal)
    /**
     * toPlainString avoids exponent notation, so 1E+3 is stored as 1000.
     */
    @TypeConverter fun decimal(value: BigDecimal?): String? = value?.toPlainString()
}
