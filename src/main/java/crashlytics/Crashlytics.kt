/*
 * Keeps crash reporting state behind one lock: every controller mutator is synchronized on the
 * controller, so updates from several threads don't interleave. A repeated name or key overwrites
 * the earlier value, while crash events only accumulate. CrashlyticsCore just pairs a controller
 * with its counters.
 */
package crashlytics

import metadata.UserMetadata

import model.ExceptionCounters

/** A handled crash, and whether it was reported on demand. */
data class CrashEvent(val settings: Any, val threadName: String, val error: Throwable, val onDemand: Boolean)

/** Keeps an app's flags, internal keys, user metadata and handled crashes. */
class CrashlyticsController(@JvmField val userMetadata: UserMetadata) {
    @JvmField var settingsProvider: Any? = null
    @JvmField val flags = HashMap<String, Boolean>()
    @JvmField val internalKeys = HashMap<String, String>()
    @JvmField val crashEvents = ArrayList<CrashEvent>()

    @Synchronized
    fun setFlag(name: String, value: Boolean) {
        flags[name] = value
    }

    @Synchronized
    fun setInternalKey(key: String, value: String) {
        internalKeys[key] = value
    }

    @Synchronized
    fun handleUncaughtException(settings: Any, thread: Thread, error: Throwable, onDemand: Boolean) {
        // Keeps the thread's name rather than the thread, so data-class equality compares names.
        crashEvents.add(CrashEvent(settings, thread.name, error, onDemand))
    }
}

/** Reports through [controller], counting on-demand exceptions in [counters]. */
class CrashlyticsCore(
    @JvmField val controller: CrashlyticsController,
    @JvmField val counters: ExceptionCounters,
)
