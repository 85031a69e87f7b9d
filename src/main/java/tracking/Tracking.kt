/*
 * Dispatches state changes to one process-wide listener list shared by every StateListener,
 * calling each on the caller's thread.
 */
package tracking

import java.util.concurrent.CopyOnWriteArrayList

import trackingevents.StateChangeEvent

/** Tracks [currentState], and the state last reported. */
class StateTracker {
    @JvmField var currentState: Any? = null
    @JvmField var reportedState: Any? = null
}

/** Hears state changes once it is in [listeners]. */
fun interface StateListener {
    fun onStateChanged(event: StateChangeEvent, extras: Any?)

    companion object {
        @JvmField val listeners = CopyOnWriteArrayList<StateListener>()

        @JvmStatic
        fun dispatch(event: StateChangeEvent, extras: Any?) {
            // Iterates a copy-on-write snapshot, so listeners added during a dispatch are not
            // called in that pass.
            for (listener in listeners) {
                listener.onStateChanged(event, extras)
            }
        }
    }
}
