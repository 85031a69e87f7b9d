/*
 * Runs one of many unrelated small jobs through a single Runnable: the integer taskKind picks a
 * branch in run(), which casts target and payload to the types that branch expects and acts on
 * them. The three fields are fixed at construction and are the only state the branches read from
 * this object; everything else lives on the target. A target or payload of the wrong type fails
 * with ClassCastException only when run() executes, not when the task is built. Any taskKind
 * outside 0 to 28 falls through to the access-token refresh branch.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaCodec
import android.os.Process
import android.os.StrictMode
import android.util.Log
import android.view.Surface
import android.view.View

import androidx.fragment.app.Fragment

import callbacks.CallbackHolder

import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.appevents.aam.MetadataViewObserver
import com.google.android.exoplayer2.C
import com.google.firebase.perf.metrics.AppStartTrace

import common.PreacquiredSessionReference
import common.Tuple

import components.LazySet
import components.OptionalProvider

import constraints.ConstraintListener

import crashlytics.CrashlyticsController
import crashlytics.CrashlyticsCore

import eventbus.Event
import eventbus.EventHandler

import executors.CompletableTask
import executors.PriorityThreadFactory

import extractor.SeekMap
import extractor.UnseekableSeekMap

import futures.Cancellation
import futures.SettableFuture

import identity.IdentityProvider

import inject.Provider
import inject.ProviderHandler

import io.flutter.plugins.firebase.crashlytics.FlutterError

import java.util.concurrent.Callable

import jobs.Job
import jobs.JobOrigin
import jobs.Worker
import jobs.WorkerPool

import mediacodec.AsyncCodecCallback

import metadata.UserMetadata

import model.WorkGenerationalId

import navigation.FragmentEvent

import perfcache.DeviceCacheManager

import perfmetrics.ApplicationProcessState
import perfmetrics.TraceMetricBuilder

import persistence.KeySanitizer

import pip.PipController
import pip.PipPlayer

import playback.TrackFormat

import ratelimit.RateConfig
import ratelimit.RateLimiter

import results.ResultRelay

import scheduling.TimeLimiter

import source.ProgressiveMediaPeriod

import tracking.StateListener
import tracking.StateTracker

import trackers.ConstraintTracker

import trackingevents.StateChangeEvent

import work.Processor
import work.StartStopToken
import work.WorkerWrapper

/**
 * Runs one of several small tasks, chosen by [taskKind], on [target] with [payload].
 */
class TaskRunnable(
    @JvmField val taskKind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    /**
     * Builds a kind-2 task, so running it calls function with FragmentEvent.END and the given
     * fragment.
     */
    constructor(payload: Fragment, function: Function2<*, *, *>) : this(
        taskKind = 2,
        target = function,
        payload = payload,
    )

    /**
     * Branches are independent; each return inside a branch ends run() without touching any other
     * branch.
     */
    override fun run() {
        // The suppression covers the generic casts in kinds 2, 9, 23 and 28, which are unchecked
        // at run time.
        @Suppress("UNCHECKED_CAST")
        when (taskKind) {
            0 -> {
                // Kind 0 replaces the view's texture and surface with ones built from the payload
                // texture.
                val view = target as SphericalSurfaceView
                val oldTexture = view.surfaceTexture
                val oldSurface = view.surface
                val texture = payload as SurfaceTexture
                val surface = Surface(texture)
                // The new texture and surface are stored on the view before any listener is told,
                // so the view's fields already match what the players receive.
                view.surfaceTexture = texture
                view.surface = surface
                // Every registered listener's player is pointed at the new surface.
                for (videoListener in view.videoSurfaceListeners) {
                    videoListener.player.setVideoOutput(surface)
                }
                // The previous texture and surface are released only after the players have been
                // switched, and only if they existed; on the first call both are null and nothing
                // is released.
                if (oldTexture != null) {
                    oldTexture.release()
                }
                if (oldSurface != null) {
                    oldSurface.release()
                }
            }

            1 -> {
                val controller = target as PipController
                // Kind 1: while the activity is still in picture-in-picture mode, the same
                // exitCheck is posted again after 100 ms and the branch returns, so the check
                // repeats until the mode ends and only then tears down.
                if (controller.activity!!.isInPictureInPictureMode) {
                    controller.handler!!.postDelayed(controller.exitCheck!!, 100L)
                    return
                }
                val player = payload as PipPlayer
                // Teardown turns PiP mode off on the player before its media session is released.
                player.setPipMode(false)
                val session = player.mediaSession
                if (session != null) {
                    session.release()
                }
                // The session field is cleared whether or not a session existed.
                player.mediaSession = null
                val handler = controller.handler
                if (handler != null) {
                    // Passing null removes every pending callback and message on this handler,
                    // including any queued exitCheck, before the handler is dropped.
                    handler.removeCallbacksAndMessages(null)
                    controller.handler = null
                }
                controller.exitCheck = null
            }

            2 -> {
                val function = target as Function2<Any?, Any?, Any?>
                val fragment = payload as Fragment
                function.invoke(
                    FragmentEvent.END,
                    fragment,
                )
            }

            3 -> {
                val reference = target as PreacquiredSessionReference
                // Kind 3: a session is acquired only while the manager has a non-zero prepare
                // count and this reference has not been released; otherwise nothing changes and
                // the reference is not recorded.
                if (reference.manager.prepareCallsCount != 0 && !reference.released) {
                    reference.session = reference.manager.acquireSession(
                        reference.manager.playbackLooper!!,
                        reference.eventDispatcher,
                        payload as TrackFormat,
                        false,
                    )
                    // The reference is added to the manager's list only after its session has been
                    // assigned.
                    reference.manager.preacquiredSessionReferences.add(reference)
                }
            }

            4 -> {
                val callback = target as TypefaceCallback
                // Kind 4 hands the payload typeface to the callback.
                callback.onTypefaceReady(payload as Typeface)
            }

            5 -> {
                val cacheManager = target as DeviceCacheManager
                val context = payload as Context?
                if (cacheManager.sharedPref == null && context != null) {
                    cacheManager.sharedPref = context.getSharedPreferences(
                        "FirebasePerfSharedPrefs",
                        Context.MODE_PRIVATE,
                    )
                }
            }

            6 -> {
                val worker = target as Worker
                val job = payload as Job
                // Kind 6 runs the job's action on the current thread first; currentJob is assigned
                // and onJobStarted runs only after the action returns, so an exception from the
                // action skips both.
                job.action.run()
                worker.currentJob = job
                worker.onJobStarted.run()
            }

            7 -> {
                // Kind 7 moves a finished worker from busy to idle and then redispatches, all
                // while holding the pool's lock.
                val pool = target as WorkerPool
                val worker = payload as Worker
                synchronized(pool) {
                    // Snapshot of the idle workers taken before worker joins them, so worker is
                    // dispatched first and then each previously idle worker, over a fixed set.
                    val idleWorkers = HashSet(pool.idleWorkers)
                    pool.busyWorkers.remove(worker)
                    pool.idleWorkers.add(worker)
                    // The job's source is treated as a pair whose second element is the origin.
                    val job = worker.currentJob
                    val origin = job?.source
                    // Only jobs from a recurring origin keep their key registered.
                    if (job == null
                        || origin == null || !(origin.second as JobOrigin).isRecurring()
                    ) {
                        // Example: a job with key k and a non-recurring origin, or no origin at
                        // all, has k removed from jobsByKey; a recurring origin leaves k
                        // registered.
                        if (worker.currentJob?.key() != null) {
                            pool.jobsByKey.remove(worker.currentJob?.key())
                        }
                    }
                    // The returning worker is offered work before the previously idle ones.
                    pool.dispatch(worker)
                    for (idleWorker in idleWorkers) {
                        pool.dispatch(idleWorker)
                    }
                }
            }

            8 -> {
                val trace = target as AppStartTrace
                // Kind 8 builds the metric from the payload builder and logs it under the
                // FOREGROUND_BACKGROUND process state.
                trace.transport.log(
                    (payload as TraceMetricBuilder).build(), ApplicationProcessState.FOREGROUND_BACKGROUND,
                )
            }

            // Kind 9 forwards the payload list to the relay's listener.
            9 -> (target as ResultRelay).listener.onResults(payload as ArrayList<*>)

            10 -> {
                val holder = target as CallbackHolder
                // Kind 10 passes the payload, possibly null, to the holder's success callback.
                holder.callback.onSuccess(payload)
            }

            11 -> {
                val tracker = target as StateTracker
                val state = tracker.currentState
                // Kind 11 uses identity comparison, so a state object that is equal to but not the
                // same instance as the last reported one is reported again; a null current state
                // is never reported.
                if (state != null && state !== tracker.reportedState) {
                    // The reported state is updated before dispatch, so the same instance is not
                    // reported twice.
                    tracker.reportedState = state
                    StateListener.dispatch(
                        StateChangeEvent(
                            IdentityProvider.current(),
                            System.currentTimeMillis(),
                            state,
                        ),
                        null,
                    )
                }
            }

            12 -> {
                // Kind 12 applies the payload's limit and period to the limiter.
                val limiter = target as RateLimiter
                val config = payload as RateConfig
                limiter.update(
                    config.limit,
                    config.period,
                )
            }

            13 -> {
                val callback = target as AsyncCodecCallback
                val codec = payload as MediaCodec?
                synchronized(callback.lock) {
                    // Kind 13 does nothing after shutdown; all reads and writes of the flush count
                    // happen under the callback's lock.
                    if (!callback.shutDown) {
                        // Example: a count of 2 becomes 1 and nothing else happens; 1 becomes 0,
                        // so the callback flushes and the codec restarts; 0 becomes -1, which
                        // records an internal error.
                        callback.pendingFlushCount--
                        if (callback.pendingFlushCount <= 0L) {
                            if (callback.pendingFlushCount < 0L) {
                                callback.setInternalError(IllegalStateException())
                            } else {
                                callback.flushInternal()
                                if (codec != null) {
                                    try {
                                        // Failures from start() become internal errors: an
                                        // IllegalStateException is kept as is, any other Exception
                                        // is wrapped in one.
                                        codec.start()
                                    } catch (e: IllegalStateException) {
                                        callback.setInternalError(e)
                                    } catch (e: Exception) {
                                        callback.setInternalError(IllegalStateException(e))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            14 -> {
                val processor = target as Processor
                val id = payload as WorkGenerationalId
                // Kind 14 tells every outer listener that the id was executed with a false flag,
                // holding processor.lock for the whole loop.
                synchronized(processor.lock) {
                    val iterator = processor.outerListeners.iterator()
                    while (iterator.hasNext()) {
                        // A null entry in the listener collection throws NullPointerException
                        // here.
                        iterator.next()!!.onExecuted(id, false)
                    }
                }
            }

            15 -> {
                val wrapper = target as WorkerWrapper
                val future = payload as SettableFuture
                // Kind 15 cancels the payload future, with interruption allowed, only when the
                // wrapper's result future already holds a Cancellation.
                if (wrapper.resultFuture.value is Cancellation) {
                    future.cancel(true)
                }
            }

            16 -> {
                val optionalProvider = target as OptionalProvider
                val provider = payload as Provider
                // Kind 16 allows one provide: any delegate other than EMPTY_PROVIDER means a
                // provider was already set. This check runs before the lock is taken.
                if (optionalProvider.delegate !== OptionalProvider.EMPTY_PROVIDER) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler: ProviderHandler?
                synchronized(
                    optionalProvider
                ) {
                    // The handler is taken and cleared and the delegate set inside one
                    // synchronized block, but handle() runs after the lock is released; if no
                    // handler was stored, the delegate is already set when the
                    // NullPointerException is thrown.
                    handler = optionalProvider.handler
                    optionalProvider.handler = null
                    optionalProvider.delegate = provider
                }
                handler!!.handle(provider)
            }

            17 -> {
                val lazySet = target as LazySet
                val provider = payload as Provider
                synchronized(lazySet) {
                    // Kind 17: until the real set exists, providers are queued; afterwards the
                    // provider is resolved at once with get() and its value added.
                    if (lazySet.actualSet == null) {
                        lazySet.providers.add(provider)
                    } else {
                        lazySet.actualSet!!.add(provider.get())
                    }
                }
            }

            18 -> {
                // Kind 18: the target is a map entry whose key is the handler that receives the
                // event.
                val handler = (target as Map.Entry<*, *>).key as EventHandler
                val event = payload as Event
                handler.handle(
                    event
                )
            }

            19 -> {
                val limiter = target as TimeLimiter
                // Kind 19 stops the work for the payload token with the timeout stop reason.
                limiter.launcher.stopWork(
                    payload as StartStopToken, JobParameters.STOP_REASON_TIMEOUT,
                )
            }

            20 -> {
                val factory = target as PriorityThreadFactory
                // Kind 20 sets the current thread's priority and, when a policy is configured, its
                // StrictMode thread policy before running the wrapped runnable, so the runnable
                // executes under both.
                Process.setThreadPriority(factory.priority)
                val policy = factory.policy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (payload as Runnable).run()
            }

            21 -> {
                val callable = target as Callable<*>
                val holder = payload as Tuple
                val task = holder.second as CompletableTask
                try {
                    // Kind 21 completes the task with the callable's result, or with the exception
                    // it threw; only Exception is caught, so an Error propagates out of run().
                    task.set(callable.call())
                } catch (e: Exception) {
                    task.setException(e)
                }
            }

            22 -> {
                val view = target as View
                // Kind 22 registers the payload observer for the target view.
                MetadataViewObserver.observe(view, payload as MetadataViewObserver)
            }

            23 -> {
                val listeners = target as List<ConstraintListener>
                val tracker = payload as ConstraintTracker
                val iterator = listeners.iterator()
                while (iterator.hasNext()) {
                    val listener = iterator.next()
                    // Kind 23 reads tracker.currentState separately for each listener, not once
                    // before the loop.
                    listener.onConstraintChanged(tracker.currentState)
                }
            }

            24 -> {
                val controller = target as CrashlyticsController
                // Kind 24 clears the flag named by the payload string.
                controller.setFlag(payload as String, false)
            }

            25 -> {
                val core = target as CrashlyticsCore
                val controller = core.controller
                val counters = core.counters
                // Kind 25 writes both counters as decimal strings before handling the error, for
                // example a recorded count of 3 becomes "3".
                controller.setInternalKey(
                    "com.crashlytics.on-demand.recorded-exceptions", counters.recorded.get().toString(),
                )
                controller.setInternalKey(
                    "com.crashlytics.on-demand.dropped-exceptions", counters.dropped.get().toString(),
                )
                val thread = Thread.currentThread()
                val settingsProvider = controller.settingsProvider
                // Without a settings provider only a warning is logged; the two counter keys have
                // already been written.
                if (settingsProvider == null) {
                    Log.w("FirebaseCrashlytics", "settingsProvider not set", null)
                } else {
                    controller.handleUncaughtException(
                        settingsProvider,
                        thread,
                        payload as FlutterError,
                        true,
                    )
                }
            }

            26 -> {
                val core = target as CrashlyticsCore
                val userId = payload as String
                val metadata = core.controller.userMetadata
                // The user id is sanitized with a limit of 1024 before comparison, so an input that
                // sanitizes to the stored value is treated as unchanged.
                val sanitizedUserId = KeySanitizer.sanitize(1024, userId)
                // Comparison and update happen while holding the userId object's lock, so two
                // concurrent calls cannot both see a stale value.
                synchronized(metadata.userId) {
                    if (sanitizedUserId == metadata.userId.reference) {
                        return
                    }
                    metadata.userId.set(sanitizedUserId, true)
                }
                // A kind-22 background task is submitted to the disk-write worker only when the id
                // changed.
                metadata.workers.diskWrite.submit(
                    BackgroundTask(
                        metadata, 22,
                    ),
                )
            }

            27 -> {
                val period = target as ProgressiveMediaPeriod
                val headers = period.icyHeaders
                val seekMap = payload as SeekMap
                // With ICY headers present the stream is treated as unseekable.
                period.seekMap = if (headers == null)
                    seekMap
                else
                    UnseekableSeekMap(
                        C.TIME_UNSET,
                    )
                // Duration is read from the payload seek map even when the period's seek map was
                // replaced with the unseekable one.
                period.durationUs = seekMap.getDurationUs()
                // Live only when the length is -1 (unknown) and the seek map's duration is unset.
                val isLive = period.length == -1L && seekMap.getDurationUs() == C.TIME_UNSET
                period.isLive = isLive
                period.dataType = if (isLive) C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE else C.DATA_TYPE_MEDIA
                period.listener.onSourceInfoRefreshed(
                    period.durationUs,
                    seekMap.isSeekable(),
                    period.isLive,
                )
                // Preparation is attempted only if the period has not already been prepared.
                if (!period.prepared) {
                    period.maybeFinishPrepare()
                }
            }

            28 -> {
                val userMetadata = target as UserMetadata
                val store = userMetadata.store
                // Kind 28 writes the payload rollouts to the store under the current session id.
                store.writeRollouts(userMetadata.sessionId, payload as List<*>)
            }

            else -> {
                // Every taskKind not matched above, including negatives, refreshes the current
                // access token through the manager.
                val manager = target as AccessTokenManager
                val callback = payload as AccessToken.AccessTokenRefreshCallback
                AccessTokenManager.refreshCurrentAccessToken(manager, callback)
            }
        }
    }
}
