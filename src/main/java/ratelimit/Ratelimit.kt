/*
 * Holds a call limit per period in milliseconds; update sets both under the limiter's lock.
 */
package ratelimit

/** A rate: at most [limit] calls in each [period] of milliseconds. */
class RateConfig(@JvmField val limit: Int, @JvmField val period: Long)

/** Allows [limit] calls in each [period] of milliseconds. */
class RateLimiter(limit: Int, period: Long) {
    var limit = limit
        private set
    var period = period
        private set

    @Synchronized
    fun update(limit: Int, period: Long) {
        this.limit = limit
        this.period = period
    }
}
