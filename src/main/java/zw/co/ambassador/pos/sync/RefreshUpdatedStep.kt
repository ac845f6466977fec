/*
 * A suspend step that always yields RefreshResult.UPDATED and does nothing else.
 */
package zw.co.ambassador.pos.sync

import zw.co.ambassador.pos.security.RefreshResult

internal class RefreshUpdatedStep : suspend () -> RefreshResult {
    override suspend fun invoke() = RefreshResult.UPDATED
}
