/*
 * Wraps an underlying storage failure as an IllegalStateException with the fixed message "Recovery
 * required".
 */
package zw.co.ambassador.pos.security

class SecureStorageException(cause: Throwable) : IllegalStateException("Recovery required", cause)
