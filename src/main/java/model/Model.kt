/*
 * Defines a value-equal work id with its generation, and thread-safe counters for recorded and
 * dropped exceptions.
 */
package model

import java.util.concurrent.atomic.AtomicInteger

/** Names one generation of a piece of work. */
data class WorkGenerationalId(val workSpecId: String, val generation: Int)

/** Counts the on-demand exceptions [recorded] and [dropped]. */
class ExceptionCounters {
    @JvmField val recorded = AtomicInteger()
    @JvmField val dropped = AtomicInteger()
}
