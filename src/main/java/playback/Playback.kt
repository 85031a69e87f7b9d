/*
 * Models video output: the player keeps only the last surface it was given, where null clears it,
 * and a listener ties a surface view to one player.
 */
package playback

import android.view.Surface

/** Plays video into the surface last given to [setVideoOutput]. */
class VideoPlayer {
    var output: Surface? = null
        private set

    fun setVideoOutput(surface: Surface?) {
        output = surface
    }
}

/** Listens to a surface view on behalf of [player]. */
class ComponentListener(@JvmField val player: VideoPlayer)

/** The format of a track that DRM sessions are acquired for. */
class TrackFormat
