/*
 * Collects MediaCodec callback results under one lock: buffer indices and format changes queue in
 * arrival order, codec errors become the stored error, and flushInternal empties all three queues
 * together.
 */
package mediacodec

import android.media.MediaCodec
import android.media.MediaFormat

/** Keeps the buffers and formats the codec hands it until a flush, and the last [error]. */
class AsyncCodecCallback : MediaCodec.Callback() {
    @JvmField val lock = Any()
    @JvmField var shutDown = false
    @JvmField var pendingFlushCount = 0L
    /**
     * Holds only the latest error; a later one replaces it.
     */
    @JvmField var error: IllegalStateException? = null
    @JvmField val inputBuffers = ArrayDeque<Int>()
    @JvmField val outputBuffers = ArrayDeque<Int>()
    @JvmField val formats = ArrayDeque<MediaFormat>()

    fun setInternalError(e: IllegalStateException) {
        synchronized(lock) {
            error = e
        }
    }

    fun flushInternal() {
        synchronized(lock) {
            // Clearing all three together means no index or format from before the flush survives
            // it.
            inputBuffers.clear()
            outputBuffers.clear()
            formats.clear()
        }
    }

    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        synchronized(lock) {
            inputBuffers.add(index)
        }
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        synchronized(lock) {
            outputBuffers.add(index)
        }
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        synchronized(lock) {
            formats.add(format)
        }
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        // CodecException is an IllegalStateException, so it is stored as it is.
        setInternalError(e)
    }
}
