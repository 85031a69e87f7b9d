/*
 * Models picture-in-picture state: the controller holds the activity, a handler and the pending
 * exit check, the session records its release, and the player records its mode.
 */
package pip

import android.app.Activity
import android.os.Handler

/** Waits, posting [exitCheck] on [handler], until [activity] leaves picture-in-picture. */
class PipController(@JvmField val activity: Activity?, @JvmField var handler: Handler?) {
    @JvmField var exitCheck: Runnable? = null
}

/** A media session, released by [release]. */
class PipSession {
    var released = false
        private set

    fun release() {
        released = true
    }
}

/** Plays in or out of picture-in-picture, with its [mediaSession]. */
class PipPlayer(@JvmField var mediaSession: PipSession?) {
    var inPipMode = false
        private set

    fun setPipMode(enabled: Boolean) {
        inPipMode = enabled
    }
}
