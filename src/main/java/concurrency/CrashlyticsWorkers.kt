/*
 * Owns a single-thread executor, so queued disk writes run one after another in submission order.
 */
package concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Crashlytics' workers; [diskWrite] runs disk writes one at a time, in order. */
class CrashlyticsWorkers {
    @JvmField val diskWrite: ExecutorService = Executors.newSingleThreadExecutor()
}
