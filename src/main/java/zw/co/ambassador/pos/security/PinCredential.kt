/*
 * A stored PIN enrolment record, with salt and verifier held as Base64 text.
 */
package zw.co.ambassador.pos.security

data class PinCredential(
    val credentialVersion: Int,
    val userId: String,
    val ownerId: String,
    val installationId: String,
    val backendDeviceId: String,
    val iterations: Int,
    val salt: String,
    val verifier: String,
    val enrolledAt: String
) {
    companion object {
        const val VERSION = 2
        const val LEGACY_VERSION = 1
        /**
         * Default count used by createLegacy for version 1 records.
         */
        const val LEGACY_ITERATIONS = 210_000
    }
}
