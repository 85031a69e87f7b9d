/*
 * Defines a resolvable task and a thread factory whose threads run TaskRunnable kind 20 over the
 * factory and the work; the tests expect priority and policy applied first.
 */
package executors

import android.os.StrictMode

import app.tasks.TaskRunnable

import async.AbstractResolvableFuture

import java.util.concurrent.ThreadFactory

/** A task completed by what a callable gives or throws. */
class CompletableTask : AbstractResolvableFuture()

/** Makes threads that take [priority] and [policy] before they run their work. */
class PriorityThreadFactory(
    @JvmField val priority: Int,
    @JvmField val policy: StrictMode.ThreadPolicy?,
) : ThreadFactory {
    override fun newThread(work: Runnable) = Thread(TaskRunnable(20, this, work))
}
