/*
 * Tests each TaskRunnable kind by building its target and payload by hand, running it on the test
 * thread and asserting the target's state or what callbacks heard. Robolectric supplies the
 * Android classes, the main looper one test advances, and a codec shadow whose start fails. Disk
 * writes land in a per-test folder, and the user-id test awaits them through the single-thread
 * disk executor.
 */
package app.tasks

import android.app.Activity
import android.app.job.JobParameters
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.view.Surface
import android.view.View
import androidx.fragment.app.Fragment
import callbacks.CallbackHolder
import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.appevents.aam.MetadataViewObserver
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.metadata.icy.IcyHeaders
import com.google.firebase.perf.metrics.AppStartTrace
import common.DrmSessionManager
import common.PreacquiredSessionReference
import common.Tuple
import components.LazySet
import components.OptionalProvider
import concurrency.CrashlyticsWorkers
import constraints.ConstraintListener
import crashlytics.CrashEvent
import crashlytics.CrashlyticsController
import crashlytics.CrashlyticsCore
import eventbus.Event
import eventbus.EventHandler
import executors.CompletableTask
import executors.PriorityThreadFactory
import extractor.UnseekableSeekMap
import futures.Cancellation
import futures.Failure
import futures.SettableFuture
import identity.IdentityProvider
import inject.Provider
import io.flutter.plugins.firebase.crashlytics.FlutterError
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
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
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import perfcache.DeviceCacheManager
import perfmetrics.ApplicationProcessState
import perfmetrics.TraceMetric
import perfmetrics.TraceMetricBuilder
import persistence.MetadataStore
import pip.PipController
import pip.PipPlayer
import pip.PipSession
import playback.ComponentListener
import playback.TrackFormat
import playback.VideoPlayer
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
 * Robolectric shadow whose start always throws, used by one codec test to reach the start-failure
 * path.
 */
@Implements(MediaCodec::class)
class FailingStartCodec : ShadowMediaCodec() {
    @Implementation
    override fun native_start(): Unit = throw IllegalStateException("start failed")
}

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    /**
     * Each test gets an empty folder for metadata files, deleted after it.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Values that callbacks receive, in call order; JUnit makes a new instance, and so a new list,
     * for each test.
     */
    private val heard = ArrayList<Any?>()

    private fun run(kind: Int, target: Any?, payload: Any?) = TaskRunnable(kind, target, payload).run()

    /**
     * Kind 0 with a new texture should store it, give each listener's player a surface built on it
     * and release the old surface.
     */
    @Test
    fun surfaceSwap() {
        val view = SphericalSurfaceView()
        val oldSurface = Surface(SurfaceTexture(0))
        view.surface = oldSurface
        val listener = ComponentListener(VideoPlayer())
        view.videoSurfaceListeners.add(listener)
        val texture = SurfaceTexture(1)
        run(0, view, texture)
        assertSame(texture, view.surfaceTexture)
        // The player's output must be the view's new surface, so the old one is not reused.
        assertSame(view.surface, listener.player.output)
        assertFalse(oldSurface.isValid)
    }

    /**
     * While in picture-in-picture the check should repost itself; once out, a later run should
     * tear everything down.
     */
    @Test
    fun pipExitCheckWaitsWhileInPipThenTearsDown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handler = Handler(Looper.getMainLooper())
        val controller = PipController(activity, handler)
        val session = PipSession()
        val player = PipPlayer(session)
        val check = TaskRunnable(1, controller, player)
        // Set before running, since the check is expected to be found on the handler again.
        controller.exitCheck = check
        activity.enterPictureInPictureMode()
        player.setPipMode(true)
        check.run()
        assertTrue(handler.hasCallbacks(check))
        // Expected to take the activity out of picture-in-picture.
        activity.moveTaskToBack(true)
        // Advances the main looper's clock so the reposted check runs.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertTrue(session.released && !player.inPipMode)
        // The elvis chain yields null only if all three references were cleared.
        assertNull(player.mediaSession ?: controller.handler ?: controller.exitCheck)
    }

    /**
     * The two-argument constructor and kind 2, with target and payload swapped, must both report
     * END with the fragment.
     */
    @Test
    fun fragmentCallback() {
        val fragment = Fragment()
        val callback = { event: Any?, of: Any? -> heard.add(event to of) }
        TaskRunnable(fragment, callback).run()
        run(2, callback, fragment)
        assertEquals(listOf(FragmentEvent.END to fragment, FragmentEvent.END to fragment), heard)
    }

    /**
     * Kind 3 should acquire a session only when the manager has been prepared and the reference is
     * unreleased.
     */
    @Test
    fun sessionPreacquiredOnlyWhilePreparedAndNotReleased() {
        val manager = DrmSessionManager()
        manager.playbackLooper = Looper.getMainLooper()
        val format = TrackFormat()
        val unprepared = PreacquiredSessionReference(manager, null)
        run(3, unprepared, format)
        manager.prepareCallsCount = 1
        val released = PreacquiredSessionReference(manager, null)
        released.released = true
        run(3, released, format)
        val reference = PreacquiredSessionReference(manager, null)
        run(3, reference, format)
        assertNull(unprepared.session ?: released.session)
        assertSame(format, reference.session!!.format)
        assertEquals(listOf(reference), manager.preacquiredSessionReferences)
    }

    /**
     * Each kind passes its payload to a caller-supplied callback; heard must show each value once,
     * in run order.
     */
    @Test
    fun callersCallbacksHearTheirValues() {
        val id = WorkGenerationalId("w", 0)
        val processor = Processor()
        processor.outerListeners.add { workId, reschedule -> heard.add(workId to reschedule) }
        val event = Event("payload")
        run(4, TypefaceCallback { heard.add(it) }, Typeface.DEFAULT)
        run(9, ResultRelay { heard.add(it) }, arrayListOf(1))
        run(10, CallbackHolder { heard.add(it) }, "ok")
        run(14, processor, id)
        // Kind 18 takes a map entry and gives the event to the entry's key.
        run(18, mapOf(EventHandler { heard.add(it) } to 1).entries.first(), event)
        run(23, listOf(ConstraintListener { heard.add(it) }), ConstraintTracker("charging"))
        assertEquals(listOf(Typeface.DEFAULT, listOf(1), "ok", id to false, event, "charging"), heard)
    }

    /**
     * Kind 5 opens the preferences only when given a context, and never replaces a handle already
     * set.
     */
    @Test
    fun perfPreferencesOpenedOnceAndOnlyWithContext() {
        val context = RuntimeEnvironment.getApplication()
        val manager = DeviceCacheManager()
        run(5, manager, null)
        assertNull(manager.sharedPref)
        run(5, manager, context)
        assertSame(context.getSharedPreferences("FirebasePerfSharedPrefs", 0), manager.sharedPref)
        val other = context.getSharedPreferences("other", 0)
        manager.sharedPref = other
        run(5, manager, context)
        assertSame(other, manager.sharedPref)
    }

    /**
     * Kind 7 should give the same worker the next waiting job, and drop the first key unless its
     * origin is recurring.
     */
    @Test
    fun finishedWorkerTakesNextJobAndDropsOneOffKey() {
        for (recurring in listOf(false, true)) {
            val pool = WorkerPool()
            val worker = Worker { heard.add("started") }
            val next = Job({ heard.add("ran") }, null, "next")
            pool.idleWorkers.add(worker)
            pool.waitingJobs.addAll(listOf(Job({}, Tuple(null, JobOrigin(recurring)), "first"), next))
            // Starts the first job, leaving the worker busy and next still waiting.
            pool.dispatch(worker)
            run(7, pool, worker)
            assertSame(next, worker.currentJob)
            assertEquals(setOf(worker), pool.busyWorkers)
            assertEquals(recurring, "first" in pool.jobsByKey)
        }
        // Per pass: started for the first job, then ran and started for next; it + it covers both
        // passes.
        assertEquals(listOf("started", "ran", "started").let { it + it }, heard)
    }

    /**
     * Kind 8 is expected to log the built metric, with name _as and zero duration, paired with
     * FOREGROUND_BACKGROUND.
     */
    @Test
    fun appStartTraceLogged() {
        val trace = AppStartTrace()
        val builder = TraceMetricBuilder()
        builder.name = "_as"
        run(8, trace, builder)
        assertEquals(listOf(TraceMetric("_as", 0) to ApplicationProcessState.FOREGROUND_BACKGROUND), trace.transport.logged)
    }

    /**
     * Kind 11 should report a state once, and report again only for a different object.
     */
    @Test
    fun newStateObjectReportedOnce() {
        val listener = StateListener { event, _ -> heard.add(event) }
        StateListener.listeners.add(listener)
        val tracker = StateTracker()
        tracker.currentState = "on"
        run(11, tracker, null)
        run(11, tracker, null)
        val event = heard.single() as StateChangeEvent
        assertEquals(IdentityProvider.current() to "on", event.identity to event.state)
        // An equal but distinct string: a second report shows the check is by reference, not
        // equals.
        tracker.currentState = StringBuilder("on").toString()
        run(11, tracker, null)
        StateListener.listeners.remove(listener)
        assertEquals(2, heard.size)
    }

    @Test
    fun rateTimeLimitAndFlagUpdates() {
        val limiter = RateLimiter(1, 1000)
        run(12, limiter, RateConfig(5, 60000))
        val launcher = WorkLauncher()
        val token = StartStopToken(WorkGenerationalId("w", 1))
        // Kind 19 is expected to stop the token's work with the JobParameters timeout reason.
        run(19, TimeLimiter(launcher), token)
        val controller = core().controller
        run(24, controller, "collection")
        assertEquals(5 to 60000L, limiter.limit to limiter.period)
        assertEquals(mapOf(token to JobParameters.STOP_REASON_TIMEOUT), launcher.stopReasons)
        assertEquals(mapOf("collection" to false), controller.flags)
    }

    /**
     * Kind 13 completes one pending flush per run; the queues clear only when the count reaches
     * zero.
     */
    @Test
    fun codecFlushesOnlyWhenLastPendingFlushCompletes() {
        val callback = AsyncCodecCallback()
        callback.onInputBufferAvailable(MediaCodec.createDecoderByType("audio/raw"), 3)
        // Two flushes pending: the first run should only count down to 1.
        callback.pendingFlushCount = 2
        run(13, callback, null)
        assertEquals(listOf(3), callback.inputBuffers)
        run(13, callback, null)
        assertTrue(callback.inputBuffers.isEmpty() && callback.error == null)
        // With no flush pending, the run is expected to store an IllegalStateException.
        run(13, callback, null)
        assertTrue(callback.error is IllegalStateException)
        callback.shutDown = true
        run(13, callback, null)
        assertEquals(-1L, callback.pendingFlushCount)
    }

    /**
     * Installs the failing shadow for this test only.
     */
    @Test
    @Config(shadows = [FailingStartCodec::class])
    fun codecStartFailureIsInternalError() {
        val callback = AsyncCodecCallback()
        callback.pendingFlushCount = 1
        // The last pending flush completes with a codec as payload; its start failure must be
        // stored as error, not thrown.
        run(13, callback, MediaCodec.createDecoderByType("audio/raw"))
        assertEquals("start failed", callback.error!!.message)
    }

    /**
     * Kind 15 passes a cancellation on to the future only when the wrapper's result was cancelled.
     */
    @Test
    fun cancellationPassedOnOnlyWhenResultWasCancelled() {
        val done = WorkerWrapper()
        done.resultFuture.set("done")
        val future = SettableFuture()
        run(15, done, future)
        assertNull(future.value)
        val cancelled = WorkerWrapper()
        cancelled.resultFuture.cancel(false)
        run(15, cancelled, future)
        // Passed on as interrupted even though cancel(false) was used.
        assertTrue((future.value as Cancellation).wasInterrupted)
    }

    /**
     * Passes only if the second run throws IllegalStateException.
     */
    @Test(expected = IllegalStateException::class)
    fun providerHandedOnOnceOnly() {
        val optional = OptionalProvider { heard.add(it) }
        val provider = Provider { "value" }
        run(16, optional, provider)
        assertEquals(listOf(provider), heard)
        assertSame(provider, optional.delegate)
        // The delegate is no longer the empty provider, so this run is expected to throw.
        run(16, optional, provider)
    }

    @Test
    fun lazySetQueuesUntilSetExists() {
        val set = LazySet()
        val queued = Provider { "queued" }
        run(17, set, queued)
        assertEquals(listOf(queued), set.providers)
        set.actualSet = HashSet()
        // With a set present the value goes straight in; the queued provider is not added by this
        // run.
        run(17, set, Provider { "added" })
        assertEquals(setOf("added"), set.actualSet)
    }

    @Test
    fun priorityThreadTakesPriorityAndPolicyBeforeWork() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        // The work records what it sees, so priority and policy must be in place before it starts.
        val thread = PriorityThreadFactory(10, policy).newThread {
            heard.add(Process.getThreadPriority(Process.myTid()))
            heard.add(StrictMode.getThreadPolicy().toString())
        }
        thread.start()
        thread.join()
        assertEquals(listOf(10, policy.toString()), heard)
    }

    @Test
    fun callableCompletesTaskOrFailsIt() {
        val task = CompletableTask()
        // Kind 21 calls the callable and completes the tuple's second value with its result.
        run(21, Callable { 7 }, Tuple(null, task))
        assertEquals(7, task.value)
        val error = IllegalArgumentException()
        val failed = CompletableTask()
        // A throwing callable must fail the task with that very exception rather than propagate
        // it.
        run(21, Callable { throw error }, Tuple(null, failed))
        assertSame(error, (failed.value as Failure).exception)
    }

    @Test
    fun viewMetadataAndTokenRefreshReachStandIns() {
        val view = View(RuntimeEnvironment.getApplication())
        val observer = MetadataViewObserver()
        run(22, view, observer)
        run(29, AccessTokenManager(), AccessToken.AccessTokenRefreshCallback { heard.add(it) })
        assertEquals(listOf(view), observer.views)
        assertTrue(heard.single() is Exception)
    }

    /**
     * Builds a core for session id "session" that writes into this test's folder.
     */
    private fun core(): CrashlyticsCore {
        val metadata = UserMetadata("session", MetadataStore(folder.root), CrashlyticsWorkers())
        return CrashlyticsCore(CrashlyticsController(metadata), ExceptionCounters())
    }

    @Test
    fun onDemandExceptionWritesCountsAndIsHandledOnlyWithSettings() {
        val core = core()
        core.counters.recorded.set(2)
        val error = FlutterError("boom")
        // Without a settings provider the counts are still written as internal keys, but no crash
        // event is kept.
        run(25, core, error)
        assertEquals("2", core.controller.internalKeys["com.crashlytics.on-demand.recorded-exceptions"])
        assertEquals("0", core.controller.internalKeys["com.crashlytics.on-demand.dropped-exceptions"])
        assertTrue(core.controller.crashEvents.isEmpty())
        core.controller.settingsProvider = "settings"
        // With settings present, the error is handled as an on-demand crash.
        run(25, core, error)
        val thread = Thread.currentThread().name
        assertEquals(CrashEvent("settings", thread, error, true), core.controller.crashEvents.single())
    }

    /**
     * Kind 26 trims the id and writes it only when it differs from the last one.
     */
    @Test
    fun userIdWrittenOnlyWhenItChanges() {
        val core = core()
        val disk = core.controller.userMetadata.workers.diskWrite
        val file = File(folder.root, "session/user-id")
        // Padded id, expected to be trimmed before writing.
        run(26, core, " alice ")
        // The disk executor is single-threaded, so once this empty task finishes, the write queued
        // before it has finished too.
        disk.submit {}.get()
        assertEquals("alice", file.readText())
        // Deleting the file shows whether the next run writes again.
        file.delete()
        run(26, core, "alice")
        disk.submit {}.get()
        assertFalse(file.exists())
    }

    /**
     * A known length and no ICY headers should keep the given map and mark the period prepared.
     */
    @Test
    fun seekMapOfSizedStreamWithoutIcyHeadersKept() {
        val period = ProgressiveMediaPeriod({ d, s, l -> heard.add(listOf(d, s, l)) }, null, 1000)
        val seekMap = UnseekableSeekMap(5000)
        run(27, period, seekMap)
        assertSame(seekMap, period.seekMap)
        assertEquals(listOf(listOf(5000L, false, false)), heard)
        assertTrue(period.dataType == C.DATA_TYPE_MEDIA && period.prepared)
    }

    /**
     * An unknown length with ICY headers should swap in a new unseekable map and mark the stream
     * live.
     */
    @Test
    fun liveStreamWithIcyHeadersUnseekable() {
        val headers = IcyHeaders(128000, "genre", "name", null, true, 16000)
        val period = ProgressiveMediaPeriod({ _, _, _ -> }, headers, -1)
        val seekMap = UnseekableSeekMap(C.TIME_UNSET)
        run(27, period, seekMap)
        assertTrue(period.seekMap is UnseekableSeekMap && period.seekMap !== seekMap)
        assertTrue(period.isLive && period.dataType == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE)
    }

    @Test
    fun rolloutsWrittenToSessionFile() {
        // Kind 28 writes the list to the session's rollouts file, one entry per line.
        run(28, core().controller.userMetadata, listOf("a", "b"))
        assertEquals("a\nb", File(folder.root, "session/rollouts").readText())
    }
}
