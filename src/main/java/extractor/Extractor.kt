/*
 * Defines the seek-map contract and an implementation that reports a fixed duration and always
 * answers not seekable.
 */
package extractor

/** Tells a stream's duration and whether it can be sought in. */
interface SeekMap {
    fun getDurationUs(): Long

    fun isSeekable(): Boolean
}

/** The seek map of a stream of [durationUs] that can't be sought in. */
class UnseekableSeekMap(private val durationUs: Long) : SeekMap {
    override fun getDurationUs() = durationUs

    override fun isSeekable() = false
}
