/*
 * Declares four sync states, in this order: synced, syncing, waiting, problem.
 */
package zw.co.ambassador.pos

enum class SyncState {
    SYNCED,
    SYNCING,
    WAITING,
    PROBLEM,
}
