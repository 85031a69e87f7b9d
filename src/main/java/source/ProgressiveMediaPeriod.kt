/*
 * Tracks a progressive stream's preparation: seekMap, duration, liveness and data type start at
 * defaults, and maybeFinishPrepare sets prepared once a seek map exists.
 */
package source

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.metadata.icy.IcyHeaders

import extractor.SeekMap

/** Reads a stream of [length] bytes (-1: unknown); [prepared] once its [seekMap] is known. */
class ProgressiveMediaPeriod(
    @JvmField val listener: Listener,
    @JvmField val icyHeaders: IcyHeaders?,
    @JvmField val length: Long,
) {
    /** Told of duration, seekability and liveness; the caller implements it. */
    fun interface Listener {
        fun onSourceInfoRefreshed(durationUs: Long, isSeekable: Boolean, isLive: Boolean)
    }

    @JvmField var seekMap: SeekMap? = null
    @JvmField var durationUs = C.TIME_UNSET
    @JvmField var isLive = false
    @JvmField var dataType = C.DATA_TYPE_MEDIA
    @JvmField var prepared = false

    fun maybeFinishPrepare() {
        // Calling it again after preparing, or before any seek map, changes nothing.
        if (!prepared && seekMap != null) {
            prepared = true
        }
    }
}
