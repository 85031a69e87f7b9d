/*
 * Holds the video texture and surface; the copy-on-write listener list can be iterated while
 * listeners are added or removed.
 */
package app.tasks

import android.graphics.SurfaceTexture
import android.view.Surface

import java.util.concurrent.CopyOnWriteArrayList

import playback.ComponentListener

/** The texture and surface video is drawn into, and the listeners whose players use them. */
class SphericalSurfaceView {
    @JvmField var surfaceTexture: SurfaceTexture? = null
    @JvmField var surface: Surface? = null
    @JvmField val videoSurfaceListeners = CopyOnWriteArrayList<ComponentListener>()
}
