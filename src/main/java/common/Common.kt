/*
 * Models handing out DRM sessions: the manager tracks prepare calls, the playback looper and
 * preacquired references, and acquireSession builds a new session for the given format on every
 * call, using none of its other arguments. Tuple pairs two untyped values.
 */
package common

import android.os.Looper

import playback.TrackFormat

/** Two values, carried together. */
class Tuple(@JvmField val first: Any?, @JvmField val second: Any?)

/** A DRM session for [format]. */
class DrmSession(@JvmField val format: TrackFormat)

/** Hands out DRM sessions, and lists the references that acquired one ahead of playback. */
class DrmSessionManager {
    /**
     * Zero counts as unprepared; the tests expect no preacquisition then.
     */
    @JvmField var prepareCallsCount = 0
    @JvmField var playbackLooper: Looper? = null
    @JvmField val preacquiredSessionReferences = ArrayList<PreacquiredSessionReference>()

    fun acquireSession(
        playbackLooper: Looper,
        eventDispatcher: Any?,
        format: TrackFormat,
        shouldReleasePreacquiredSessionsBeforeRetrying: Boolean,
    ): DrmSession = DrmSession(format)
}

/** A session acquired from [manager] ahead of playback, unless [released] first. */
class PreacquiredSessionReference(
    @JvmField val manager: DrmSessionManager,
    @JvmField val eventDispatcher: Any?,
) {
    @JvmField var released = false
    @JvmField var session: DrmSession? = null
}
