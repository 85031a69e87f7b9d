package app.tasks

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaCodec
import android.os.StrictMode
import android.util.Log
import android.view.Surface
import android.view.View

import androidx.fragment.app.Fragment

import async.AbstractResolvableFuture

import callbacks.CallbackHolder
import callbacks.SuccessCallback

import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.appevents.aam.MetadataViewObserver
import com.google.android.exoplayer2.metadata.icy.IcyHeaders
import com.google.firebase.perf.metrics.AppStartTrace

import common.PreacquiredSessionReference
import common.Tuple

import components.LazySet
import components.OptionalProvider

import concurrency.CrashlyticsWorkers

import constraints.ConstraintListener

import crashlytics.CrashlyticsController
import crashlytics.CrashlyticsCore

import eventbus.Event
import eventbus.EventHandler

import executors.CompletableTask
import executors.PriorityThreadFactory

import extractor.SeekMap
import extractor.UnseekableSeekMap

import futures.AbstractFuture
import futures.Cancellation
import futures.SettableFuture

import identity.IdentityProvider

import inject.Provider
import inject.ProviderHandler

import io.flutter.plugins.firebase.crashlytics.FlutterError

import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicMarkableReference

import jobs.Job
import jobs.JobOrigin
import jobs.Worker
import jobs.WorkerPool

import launching.WorkLauncher

import mediacodec.AsyncCodecCallback

import metadata.UserMetadata

import model.ExceptionCounters
import model.WorkGenerationalId

import navigation.FragmentEvent

import perfcache.DeviceCacheManager

import perfmetrics.ApplicationProcessState
import perfmetrics.TraceMetric
import perfmetrics.TraceMetricBuilder

import persistence.KeySanitizer
import persistence.MetadataStore

import pip.PipController
import pip.PipPlayer

import playback.ComponentListener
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

import work.ExecutionListener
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
     * Wraps a fragment callback as kind 2, which invokes it with FragmentEvent.END and the
     * fragment.
     */
    constructor(payload: Fragment, function: Function2<*, *, *>) : this(
        taskKind = 2,
        target = function,
        payload = payload,
    )

    override fun run() {
        @Suppress("UNCHECKED_CAST")
        when (taskKind) {
            // New texture and surface are installed and every listener is pointed at the new
            // surface before the old pair is released, so no listener is left rendering into a
            // released surface.
            0 -> {
                val player = target as SphericalSurfaceView
                val oldTexture = player.surfaceTexture
                val oldSurface = player.surface
                val texture = payload as android.graphics.SurfaceTexture
                val surface =
                    android.view.Surface(texture)
                player.surfaceTexture = texture
                player.surface = surface
                for (videoListener in player.videoSurfaceListeners as CopyOnWriteArrayList<ComponentListener>) {
                    videoListener.player.setVideoOutput(surface)
                }
                if (oldTexture != null) {
                    oldTexture.release()
                }
                if (oldSurface != null) {
                    oldSurface.release()
                }
            }

            1 -> {
                val droidGuard: PipController = target as PipController
                // While still in picture-in-picture mode the exit check re-posts itself every 100
                // ms and returns; teardown runs only after the mode has been left.
                if (droidGuard.activity!!.isInPictureInPictureMode) {
                    droidGuard.handler!!.postDelayed(droidGuard.exitCheck!!, 100L)
                    return
                }
                val droidGuard1: PipPlayer = payload as PipPlayer
                droidGuard1.setPipMode(false)
                val session = droidGuard1.mediaSession
                if (session != null) {
                    session.x()
                }
                droidGuard1.mediaSession = null
                val handler = droidGuard.handler
                if (handler != null) {
                    // Passing null removes every pending callback and message, including an
                    // exitCheck that was already re-posted.
                    handler.removeCallbacksAndMessages(null)
                    droidGuard.handler = null
                }
                droidGuard.exitCheck = null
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
                val client = target as PreacquiredSessionReference
                // A session is acquired only while the manager has outstanding prepare calls and
                // this reference is not released; only then is the reference added to the
                // manager's list.
                if (client.manager.prepareCallsCount != 0 && !client.released) {
                    client.session = client.manager.acquireSession(
                        client.manager.playbackLooper!!,
                        client.eventDispatcher,
                        payload as TrackFormat,
                        false,
                    )
                    client.manager.preacquiredSessionReferences.add(client)
                }
            }

            4 -> {
                val callback = target as TypefaceCallback
                callback.onTypefaceReady(payload as android.graphics.Typeface)
            }

            5 -> {
                val session = target as DeviceCacheManager
                val context = payload as android.content.Context?
                if (session.sharedPref == null && context != null) {
                    session.sharedPref = context.getSharedPreferences(
                        "FirebasePerfSharedPrefs",
                        android.content.Context.MODE_PRIVATE,
                    )
                }
            }

            6 -> {
                val provider =
                    target as Worker
                val local: Job = payload as Job
                // The job's action runs before it is recorded as currentJob and before
                // onJobStarted is run.
                local.action.run()
                provider.currentJob = local
                provider.onJobStarted.run()
            }

            7 -> {
                val processorCache = target as WorkerPool
                val wrapper = payload as Worker
                synchronized(processorCache) {
                    // Snapshot of the idle workers taken before wrapper joins them, so wrapper is
                    // dispatched first and then each previously idle worker, over a fixed set.
                    val hashSet: HashSet<Worker> = HashSet(processorCache.idleWorkers as HashSet<Worker>)
                    (processorCache.busyWorkers as HashSet<Any?>).remove(wrapper)
                    (processorCache.idleWorkers as HashSet<Any?>).add(wrapper)
                    val data = wrapper.currentJob
                    val origin = data?.source
                    // Only jobs from a recurring origin keep their key registered.
                    if (data == null
                        || origin == null || !(origin.second as JobOrigin).isRecurring()
                    ) {
                        if (wrapper.currentJob?.key() != null) {
                            (processorCache.jobsByKey as HashMap<Any?, Any?>).remove(wrapper.currentJob?.key())
                        }
                    }
                    processorCache.dispatch(wrapper)
                    for (processorWrapper in hashSet) {
                        processorCache.dispatch(processorWrapper)
                    }
                }
            }

            8 -> {
                val config = target as AppStartTrace
                config.b.log(
                    (payload as TraceMetricBuilder).build() as TraceMetric, ApplicationProcessState.FOREGROUND_BACKGROUND,
                )
            }

            9 -> (target as ResultRelay).listener.onResults(payload as ArrayList<*>)

            10 -> {
                val dispatcher =
                    target as CallbackHolder
                (dispatcher.callback as SuccessCallback).onSuccess(payload)
            }

            11 -> {
                val generator = target as StateTracker
                val task =
                    generator.currentState
                // Compared by identity, so only a different state object is reported;
                // reportedState is updated before dispatch.
                if (task != null && task !== generator.reportedState) {
                    generator.reportedState = task
                    StateListener.dispatch(
                        StateChangeEvent(
                            IdentityProvider.current(),
                            java.lang.System.currentTimeMillis(),
                            task,
                        ),
                        null,
                    )
                }
            }

            12 -> {
                val limiter = target as RateLimiter
                val config = payload as RateConfig
                limiter.update(
                    config.limit,
                    config.period,
                )
            }

            13 -> {
                val success = target as AsyncCodecCallback
                val consumer = payload as MediaCodec?
                synchronized(success.lock) {
                    if (!success.shutDown) {
                        // Each call consumes one pending flush. Only the call that brings the
                        // count to exactly zero flushes and restarts the codec; a count below zero
                        // means more completions than flushes and is recorded as an internal
                        // error. Nothing happens once shutDown is set.
                        success.pendingFlushCount--
                        if (success.pendingFlushCount <= 0L) {
                            if (success.pendingFlushCount < 0L) {
                                success.setInternalError(java.lang.IllegalStateException())
                            } else {
                                success.flushInternal()
                                if (consumer != null) {
                                    try {
                                        consumer.start()
                                    } catch (e2: java.lang.IllegalStateException) {
                                        success.setInternalError(e2)
                                    } catch (e5: java.lang.Exception) {
                                        // Non-IllegalStateException failures from start() are
                                        // wrapped so the error recorded is always an
                                        // IllegalStateException.
                                        success.setInternalError(java.lang.IllegalStateException(e5))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            14 -> {
                val dispatcher =
                    target as Processor
                val event = payload as WorkGenerationalId
                // Listeners are notified while holding the processor's lock; a null entry in the
                // list throws.
                synchronized(dispatcher.lock) {
                    val it: Iterator<ExecutionListener?> =
                        (dispatcher.outerListeners as ArrayList<ExecutionListener?>).iterator()
                    while (it.hasNext()) {
                        it.next()!!.onExecuted(event, false)
                    }
                }
            }

            15 -> {
                val request = target as WorkerWrapper
                val enqueueCallback: AbstractFuture = payload as SettableFuture
                // Cancellation of the worker's result is passed on to the payload future;
                // cancel(true) allows interruption.
                if (request.resultFuture.value is Cancellation) {
                    enqueueCallback.cancel(true)
                }
            }

            16 -> {
                val handle = target as OptionalProvider
                val provider = payload as Provider
                // The once-only check reads delegate outside the lock. The handler is taken and
                // cleared under the lock but invoked outside it; a null handler throws from the
                // non-null assertion.
                if (handle.delegate !== OptionalProvider.EMPTY_PROVIDER) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val callback: ProviderHandler?
                synchronized(
                    handle
                ) {
                    callback = handle.handler
                    handle.handler = null
                    handle.delegate = provider
                }
                callback!!.handle(provider)
            }

            17 -> {
                val backend = target as LazySet
                val payloadQueue = payload as Provider
                synchronized(backend) {
                    // Until actualSet exists, providers are queued; afterwards each is resolved at
                    // once with get(), still under the lock.
                    if (backend.actualSet == null) {
                        backend.providers.add(payloadQueue)
                    } else {
                        backend.actualSet!!.add(payloadQueue.get())
                    }
                }
            }

            18 -> {
                val contractor = (target as Map.Entry<*, *>).key as EventHandler
                val parameters = payload as Event
                contractor.handle(
                    parameters
                )
            }

            19 -> {
                val facade = target as TimeLimiter
                (facade.launcher as WorkLauncher).stopWork(
                    payload as StartStopToken, 3,
                )
            }

            20 -> {
                val r = target as PriorityThreadFactory
                // Priority and StrictMode policy are applied to the current thread before the
                // payload runs, so they stay in effect for the rest of that thread's work.
                android.os.Process.setThreadPriority(r.priority)
                val policy = r.policy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (payload as java.lang.Runnable).run()
            }

            21 -> {
                val callback1: Callable<*> = target as Callable<*>
                val holder = payload as Tuple
                val taskCompletionSource: AbstractResolvableFuture = holder.second as CompletableTask
                // Any Exception from call() completes the future exceptionally; an Error
                // propagates and leaves the future unset.
                try {
                    taskCompletionSource.set(callback1.call())
                } catch (e6: Exception) {
                    taskCompletionSource.setException(e6)
                }
            }

            22 -> {
                val view = target as View
                MetadataViewObserver.a(view, payload as MetadataViewObserver)
            }

            23 -> {
                val notifers = target as List<ConstraintListener>
                val tracker = payload as ConstraintTracker
                val notifIndex: Iterator<*> = notifers.iterator()
                while (notifIndex.hasNext()) {
                    val listener = notifIndex.next() as ConstraintListener
                    listener.onConstraintChanged(tracker.currentState)
                }
            }

            24 -> {
                val topicChannel = target as CrashlyticsController
                topicChannel.setFlag(payload as String, false)
            }

            25 -> {
                val controller =
                    target as CrashlyticsCore
                val crashlyticsController: CrashlyticsController = controller.controller
                val controlCounter: ExceptionCounters = controller.counters
                crashlyticsController.setInternalKey(
                    "com.crashlytics.on-demand.recorded-exceptions", (controlCounter.recorded as
                            AtomicInteger).get().toString(),
                )
                // Both counters are written as internal keys before the exception is handled, even
                // when settingsProvider is missing.
                controller.controller.setInternalKey(
                    "com.crashlytics.on-demand.dropped-exceptions", (controlCounter.dropped as
                            AtomicInteger).get().toString(),
                )
                val reportingController = controller.controller
                val thread =
                    java.lang.Thread.currentThread()
                val task =
                    reportingController.settingsProvider
                // Without a settingsProvider the error is only logged as a warning and not
                // handled.
                if (task == null) {
                    Log.w("FirebaseCrashlytics", "settingsProvider not set", null)
                } else {
                    reportingController.handleUncaughtException(
                        task,
                        thread,
                        payload as FlutterError,
                        true,
                    )
                }
            }

            26 -> {
                val key = target as CrashlyticsCore
                val keyValue = payload as String
                val metadata: UserMetadata =
                    key.controller.userMetadata
                // The key is sanitized with a limit of 1024 before comparison, so an input that
                // sanitizes to the stored value is treated as unchanged.
                val key_ = KeySanitizer.sanitize(1024, keyValue)
                synchronized(metadata.userId as AtomicMarkableReference<*>) {
                    // Comparing and setting under the same lock makes an unchanged id return early
                    // with no disk write; a changed id is marked and then a write is scheduled.
                    if (key_ == (metadata.userId as AtomicMarkableReference<*>).reference as String?) {
                        return
                    }
                    (metadata.userId as AtomicMarkableReference<Any?>).set(key_, true)
                }
                (metadata.workers as CrashlyticsWorkers).diskWrite.submit(
                    BackgroundTask(
                        metadata, 22,
                    ),
                )
            }

            27 -> {
                val r = target as ProgressiveMediaPeriod
                val headers: IcyHeaders? = r.icyHeaders
                val timeline = payload as SeekMap
                // With ICY headers present the stream is treated as unseekable.
                r.seekMap = if (headers == null)
                    timeline
                else
                    UnseekableSeekMap(
                        -9223372036854775807L,
                    )
                r.durationUs = timeline.getDurationUs()
                // Live only when the length is -1 and the seek map's duration equals that same
                // value.
                val vararg = r.length == -1L && timeline.getDurationUs() == -9223372036854775807L
                r.isLive = vararg
                r.dataType = if (vararg) 7 else 1
                // Listeners learn the new duration and seekability before preparation is finished.
                r.listener.onSourceInfoRefreshed(
                    r.durationUs,
                    timeline.isSeekable(),
                    r.isLive,
                )
                if (!r.prepared) {
                    r.maybeFinishPrepare()
                }
            }

            28 -> {
                val userMetadata = target as UserMetadata
                val store = userMetadata.store as MetadataStore
                store.writeRollouts(userMetadata.sessionId as String, payload as List<*>)
            }

            else -> {
                val tokenManager = target as AccessTokenManager
                val cb = payload as AccessToken.AccessTokenRefreshCallback
                AccessTokenManager.b(tokenManager, cb)
            }
        }
    }
}
