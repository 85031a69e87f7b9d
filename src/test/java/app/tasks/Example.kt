/*
 * Exercises two flows by hand: one keyed job is dispatched to a worker and kind 7 is run for that
 * worker before the pool is printed, then kind 26 sets a user id for a session kept in a temporary
 * folder and the written file is printed.
 */
package app.tasks

import concurrency.CrashlyticsWorkers

import crashlytics.CrashlyticsController
import crashlytics.CrashlyticsCore

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import jobs.Job
import jobs.Worker
import jobs.WorkerPool

import metadata.UserMetadata

import model.ExceptionCounters

import persistence.MetadataStore

/** Runs a few jobs as a caller would, and prints what came back. */
fun main() {
    val pool = WorkerPool()
    val worker = Worker { println("worker started its job") }
    pool.idleWorkers.add(worker)
    pool.waitingJobs.add(Job({ println("job ran") }, null, "report"))
    pool.dispatch(worker)
    TaskRunnable(7, pool, worker).run()
    println("idle workers: ${pool.idleWorkers.size}, job keys left: ${pool.jobsByKey.keys}")

    val dir = Files.createTempDirectory("metadata").toFile()
    val metadata = UserMetadata("session-1", MetadataStore(dir), CrashlyticsWorkers())
    TaskRunnable(26, CrashlyticsCore(CrashlyticsController(metadata), ExceptionCounters()), " user-42 ").run()
    // Shutting down and then awaiting lets the queued disk write finish before the file is read.
    metadata.workers.diskWrite.shutdown()
    metadata.workers.diskWrite.awaitTermination(10, TimeUnit.SECONDS)
    println("user id written: " + File(dir, "session-1/user-id").readText())
}
