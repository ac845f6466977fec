/*
 * An exception that the sync worker treats as final, failing the work instead of retrying.
 */
package zw.co.ambassador.pos.sync

class TerminalSyncRejection(message: String) : IllegalStateException(message)
