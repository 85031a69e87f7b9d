/*
 * Runs jobs through a pool: dispatch moves an idle worker to busy, takes the oldest waiting job,
 * records it under any non-null key and starts it on the calling thread while still holding the
 * pool lock.
 */
package jobs

import app.tasks.TaskRunnable

import common.Tuple

/** Where a job came from; only a recurring origin keeps its job's key registered. */
class JobOrigin(private val recurring: Boolean) {
    fun isRecurring() = recurring
}

/** A job: its [action], its [source] (second: its [JobOrigin]) and its key. */
class Job(@JvmField val action: Runnable, @JvmField val source: Tuple?, private val key: Any?) {
    fun key() = key
}

/** Runs one job at a time; [onJobStarted] runs once a job has started. */
class Worker(@JvmField val onJobStarted: Runnable) {
    @JvmField var currentJob: Job? = null
}

/** Gives [waitingJobs] to idle workers, keeping each started job under its key. */
class WorkerPool {
    @JvmField val idleWorkers = HashSet<Worker>()
    @JvmField val busyWorkers = HashSet<Worker>()
    @JvmField val jobsByKey = HashMap<Any?, Job>()
    @JvmField val waitingJobs = ArrayDeque<Job>()

    /** Gives the next waiting job, if any, to [worker] when idle; kind 6 runs it. */
    @Synchronized
    fun dispatch(worker: Worker) {
        if (worker !in idleWorkers) {
            return
        }
        // An empty queue returns before either set changes, so the worker stays idle.
        val job = waitingJobs.removeFirstOrNull() ?: return
        idleWorkers.remove(worker)
        busyWorkers.add(worker)
        if (job.key() != null) {
            jobsByKey[job.key()] = job
        }
        // Runs synchronously, so anything it calls back into the pool re-enters the lock already
        // held.
        TaskRunnable(6, worker, job).run()
    }
}
