/*
 * Customer record received over the network, with timestamps kept as raw strings and provenance
 * defaulting to null when the field is absent.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerView(
    val id: String,
    val shopId: String,
    val name: String,
    val mobileNumber: String,
    val email: String?,
    val notes: String?,
    val status: String,
    val version: Long,
    val createdAt: String,
    val updatedAt: String,
    val provenance: ProvenanceView? = null
)
