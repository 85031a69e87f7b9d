/*
 * Defines the pieces of work execution: a lambda-friendly executed callback, a processor with a
 * lock and a listener list that may hold nulls, a wrapper whose outcome future starts unset, and a
 * start token.
 */
package work

import futures.SettableFuture

import model.WorkGenerationalId

/** Told that work has executed; the caller implements it. */
fun interface ExecutionListener {
    fun onExecuted(id: WorkGenerationalId, needsReschedule: Boolean)
}

/** Runs work, telling [outerListeners] when it has executed. */
class Processor {
    @JvmField val lock = Any()
    @JvmField val outerListeners = ArrayList<ExecutionListener?>()
}

/** Runs one piece of work, whose outcome is [resultFuture]. */
class WorkerWrapper {
    @JvmField val resultFuture = SettableFuture()
}

/** Stands for one start of the work [id]. */
class StartStopToken(@JvmField val id: WorkGenerationalId)
