/*
 * Converts JSON decimals to BigDecimal and back without ever passing through a double.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.math.BigDecimal

object ExactDecimalJsonAdapter {
    /**
     * Reads the value's raw text, so every digit is kept; a non-numeric string throws
     * NumberFormatException.
     */
    @FromJson fun fromJson(reader: JsonReader): BigDecimal = BigDecimal(reader.nextString())
    @ToJson fun toJson(writer: JsonWriter, value: BigDecimal) { writer.value(value) }
}
