/*
 * Runs the application's sync engine as WorkManager background work and turns its outcome into a
 * work result; the companion schedules that work as a single named one-shot request.
 */
package zw.co.ambassador.pos.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.util.concurrent.CancellationException
import zw.co.ambassador.pos.AmbassadorApp

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    // Cancellation propagates; a terminal rejection fails the work; any other failure schedules a retry.
    override suspend fun doWork(): Result = runCatching { (applicationContext as AmbassadorApp).syncEngine.synchronize() }
        .fold({ Result.success() }, { if (it is CancellationException) throw it; if (it is TerminalSyncRejection) Result.failure() else Result.retry() })
    companion object {
        private const val NAME = "ambassador-sync"

        fun enqueue(context: Context) {
            // KEEP ignores a new request while one under this name is pending or running, so
            // repeated calls do not queue parallel syncs; the request waits for a connected
            // network, and retries back off exponentially from ten seconds.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(SyncWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(10)).build(),
            )
        }
    }
}
