/*
 * Implements a complete-once future: set, setException and cancel all go through synchronized
 * complete(), which stores the result only on the first call and returns false after that.
 */
package futures

/** The value of a cancelled future. */
class Cancellation(@JvmField val wasInterrupted: Boolean)

/** The value of a future completed by [exception]. */
class Failure(@JvmField val exception: Throwable)

/** A future completed once: [value] holds its value, [Failure] or [Cancellation]. */
abstract class AbstractFuture {
    /**
     * Volatile, so readers see the result without locking.
     */
    @Volatile
    var value: Any? = null
        private set
    /**
     * Tracks completion apart from value, since set(null) completes too.
     */
    private var done = false

    fun set(value: Any?) = complete(value)

    fun setException(exception: Throwable) = complete(Failure(exception))

    fun cancel(mayInterruptIfRunning: Boolean) = complete(Cancellation(mayInterruptIfRunning))

    @Synchronized
    private fun complete(result: Any?): Boolean {
        if (done) {
            return false
        }
        value = result
        done = true
        return true
    }
}

/** A future that whoever holds it completes. */
class SettableFuture : AbstractFuture()
