/*
 * Shows one feed video in an inflated layout and drives its player from a shared now-playing
 * stream. On attach the view subscribes to the now-playing and error streams of the SDK data
 * model. When a now-playing emission matches the bound video, it creates an EventReportingHelper,
 * prepares on the IO dispatcher if needed, and starts playback; otherwise it tells the listener
 * the view is hidden and stops playing. setVideo must run before anything plays: it inflates the
 * layout once, picks resize mode and constraints, and sets the player URL. While playing, a
 * runnable reposted every 16 ms pushes position and duration to the listener and helper, and
 * detach cancels coroutines, disposes the subscriptions and drops the inner player.
 */
package com.velsalin.fireworklibrary.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.velsalin.fireworklibrary.FwSDK
import com.velsalin.fireworklibrary.R
import com.velsalin.fireworkplayer.FireworkExoPlayer
import d.c.b.c.q2.g0.s
import d.c.b.c.r2.i0
import f.b.m.b_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import video.sdk.core.DeviceUtil
import video.sdk.core.EmbedInstance
import video.sdk.core.FeedType
import video.sdk.core.model.FeedVideo
import video.sdk.core.model.NowPlaying
import video.sdk.core.model.NowPlayingDataModel
import video.sdk.core.tracking.EventReportingHelper
import video.sdk.player.PlayerCache
import kotlin.coroutines.CoroutineContext

/**
 * Basic view of video content that holds its playback state.
 */
internal class VideoView : LinearLayout, CoroutineScope {
    /**
     * Coroutines run on Main under this job. It is cancelled on detach and made again on the next
     * attach.
     */
    private var parentJob = Job()

    /**
     * Rebuilt on every read, so a job recreated after reattach is picked up by later launches.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + parentJob

    /**
     * Copied from the video in setVideo and sent as _video_id in playback error events, with an
     * empty string when unset.
     */
    private var myVideoId: String? = null
    private var variant: String? = null

    private var mVideo: FeedVideo? = null
    private var exoPlayer: FireworkExoPlayer? = null

    /**
     * Encoded id from the last now-playing emission. It is blank until the first emission and is
     * reset on detach, so appear and disappear calls and finished preparations are ignored until a
     * new emission matches.
     */
    private var nowPlayingId = ""

    private var eventReportingHelper: EventReportingHelper? = null

    private var listener: PlaybackListener? = null

    private var index: Int = 0
    private var embedInstance: EmbedInstance? = null

    /**
     * Updated only by updateProgress while the player reports a positive duration; reportShare and
     * reportCtaClick send it as progress.
     */
    var currentPosition: Long = 0
    var duration: Long = 0

    private var nowPlayingDataModel: NowPlayingDataModel? = null

    /**
     * Requested play state; it keeps the progress loop running and decides whether a non-matching
     * emission must stop this view.
     */
    private var bPlay: Boolean = false
    /**
     * Cleared by onViewDisappeared and set by onViewAppeared or setVideo; startPlayback starts the
     * player only while it is true.
     */
    private var shouldPlay = true
    /**
     * Set once the percentage in updateProgress passes 65, and cleared when startPlayback begins a
     * fresh start.
     */
    private var buffered: Boolean = false
    /**
     * Records that onVideoHidden is owed, so the helper hears about hiding only once per showing.
     */
    private var onScreen = false

    private var cache: s? = null
    private var view: View? = null
    /**
     * Handles from the subscriptions made in onAttachedToWindow, on which onDetachedFromWindow
     * calls d().
     */
    private var nowPlayingDisposable: b_2? = null
    private var errorDisposable: b_2? = null

    /**
     * A single instance, so removeCallbacks in setPlaying can cancel a pending tick before posting
     * another.
     */
    private val progressRunnable = Runnable { updateProgress() }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detach cancels the job, and a cancelled job cannot start new children, so a reattached
        // view needs a fresh one.
        if (parentJob.isCancelled) parentJob = Job()
        val backgroundColor = ColorDrawable(Color.BLACK)
        background = backgroundColor
        nowPlayingDataModel = FwSDK.nowPlayingDataModel()

        cache = PlayerCache.cache
        // Detach nulls the helper, so after a reattach this does nothing unless setVideo ran in
        // between.
        eventReportingHelper?.updateIndex(Int.MIN_VALUE)

        errorDisposable = nowPlayingDataModel?.errors()?.subscribe { encodedId: String ->
            onVideoError(encodedId)
        }
        // Runs before the now-playing subscription, so any emission it delivers acts on a view
        // already marked not playing.
        setPlaying(false)
        nowPlayingDisposable = nowPlayingDataModel?.nowPlaying()?.subscribe { next: NowPlaying ->
            onNowPlayingChanged(next)
        }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!parentJob.isCancelled) {
            parentJob.cancel()
        }
        // Clearing the id makes pending prepareStart coroutines and later appear or disappear
        // calls fail their id checks.
        nowPlayingId = ""
        nowPlayingDisposable?.d()
        errorDisposable?.d()
        stopPlayback()

        // Leaving the window counts as a view; the check avoids marking it twice.
        if (mVideo != null && !mVideo!!.isViewed()) {
            mVideo!!.markViewed(true)
        }

        // Release the player instance
        exoPlayer?.let {
            it.exoPlayer?.X()
            // Only the inner player is dropped; the FireworkExoPlayer wrapper stays referenced,
            // because setVideo looks it up only on its first inflate.
            it.exoPlayer = null
        }
        // A new helper comes from setVideo or from the next matching now-playing emission.
        eventReportingHelper?.release()
        eventReportingHelper = null
    }

    /**
     * The helper sees each key event first, and then normal dispatch decides the result.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        eventReportingHelper?.onKeyEvent(event)
        return super.dispatchKeyEvent(event)
    }

    /**
     * Works on the parent ConstraintLayout: the ConstraintSet calls get player_view with its
     * start, end and top against the parent, its bottom, and the string "9:16". When
     * fitVideoToView is false, description_container and progress_bar are also passed with their
     * bottoms against the parent bottom. Afterwards both the layout and this view request layout.
     */
    private fun setConstraints(layout: ConstraintLayout) {
        val constraintSet = ConstraintSet()
        constraintSet.e(layout)
        constraintSet.g(R.id.player_view, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0)
        constraintSet.g(R.id.player_view, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
        constraintSet.g(R.id.player_view, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,0)
        constraintSet.d(R.id.player_view, ConstraintSet.BOTTOM)
        constraintSet.m(R.id.player_view, "9:16")

        if (!FwSDK.fitVideoToView()) {
            constraintSet.g(
                R.id.description_container,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM,
                0
            )
            constraintSet.g(
                R.id.progress_bar,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM,
                0
            )
        }
        constraintSet.c(layout, true)
        layout.constraintSet = null
        layout.requestLayout()
        this.requestLayout()
    }

    /**
     * One tick of the progress loop. Position and duration reach the FeedVideo, listener and
     * helper only when the player's duration is positive. The percentage is U() times 100 divided
     * by duration, passed with bounds 0 and 100. For example, 40000 and 60000 give 66, which is
     * above 65 and sets buffered.
     */
    private fun updateProgress() {
        exoPlayer?.exoPlayer?.let {
            if (it.duration > 0) {
                duration = it.duration
                mVideo?.updateDuration(duration)
                eventReportingHelper?.updateDuration(it.duration)
                currentPosition = it.N()
                listener?.onPositionChanged(it.N())
                eventReportingHelper?.progressSubject()
                    ?.b(Pair(it.N(), eventReportingHelper?.loopCount() ?: 0))
            }
            val positionMs = it.U()
            val durationMs = it.duration
            var bufferedPosition = 0
            // -9223372036854775807 marks an unset time
            if (positionMs != -9223372036854775807L && durationMs != -9223372036854775807L) {
                // A zero duration would divide by zero, so it counts as 100.
                bufferedPosition = if (durationMs == 0L) {
                    100
                } else {
                    i0.i((positionMs * 100 / durationMs).toInt(), 0, 100)
                }
            }
            if (bufferedPosition > 65 && !buffered) {
                buffered = true
            }
        }
        // The handler is null while detached, so the loop also stops once the view leaves the
        // window.
        if (bPlay) {
            handler?.postDelayed(progressRunnable, 16)
        }
    }

    /**
     * Always records the request, but only with a player does it forward the state and cancel any
     * pending tick. When playing, it also restarts the loop after 16 ms and reports the player's
     * duration to the listener.
     */
    fun setPlaying(bPlay: Boolean) {
        this.bPlay = bPlay
        exoPlayer?.let {
            it.updatePlaying(bPlay)
            handler?.removeCallbacks(progressRunnable)
            if (this.bPlay) {
                if (this.bPlay) {
                    handler?.postDelayed(progressRunnable, 16)
                }
                it.exoPlayer?.let { exoPlayer ->
                    listener?.onDurationChanged(exoPlayer.duration)
                }
            }
        }
    }

    /**
     * Handles each now-playing emission and does nothing before setVideo. For the bound video with
     * a feed item, it creates the helper if missing, bound to the embed instance and listener. It
     * prepares first when needsPreparation returns true or null, otherwise it starts at once. For
     * a different id or a missing feed item, the listener hears onHidden, and a playing view is
     * stopped and reports hiding once.
     */
    private fun onNowPlayingChanged(nowPlaying: NowPlaying) {
        nowPlayingId = nowPlaying.encodedId() as String
        if (mVideo != null) {
            if (mVideo!!.encodedId() == nowPlayingId && nowPlaying.feedItem() != null) {
                if (eventReportingHelper == null) {
                    eventReportingHelper = EventReportingHelper(
                        context.applicationContext,
                    )
                    eventReportingHelper?.bindEmbedInstance(embedInstance)
                    eventReportingHelper?.bindListener(listener)
                }
                if (eventReportingHelper?.needsPreparation(mVideo!!, index) != false) {
                    prepareStart(mVideo!!)
                } else {
                    startPlayback()
                }
            } else {
                listener?.onHidden()
                if (bPlay) {
                    setPlaying(false)
                    if (onScreen) {
                        onScreen = false
                        eventReportingHelper?.onVideoHidden()
                    }
                }
            }
        }
    }

    /**
     * Handles an error emission. For the bound video it sends a playback_error embed event with
     * context, video id, a fixed "unknown" play_uid and the variant, then logs video-start-error,
     * or video-ad-start-error for ad videos. For any other id, a wrapper that is not playing gets
     * h0(false) and X() on its inner player, which is then dropped.
     */
    @SuppressLint("CheckResult")
    private fun onVideoError(encodedId: String) {
        mVideo?.let { mVideo ->
            if (mVideo.encodedId() == encodedId) {
                val body = JSONObject()
                body.put("app_context_type", "embed_player")
                var context: String? = null
                // context stays null without an embed instance; a null feed type falls back to
                // FeedType.DISCOVER for the context name.
                embedInstance?.let { embedInstance ->
                    context = embedInstance.feedType().let { mType ->
                        embedInstance.contextName(mType ?: FeedType.DISCOVER)
                    }
                }
                body.put("context", context)
                body.put("_video_id", myVideoId ?: "")
                body.put("play_uid", "unknown")
                val videoVariant = mVideo.variant()
                body.put("variant", videoVariant ?: "")

                FwSDK.trackEmbedEvent("video_player:playback_error", embedInstance, body)
                eventReportingHelper?.let {
                    // A missing reporter returns from the whole method, not just from this let
                    // block.
                    val reporter = FwSDK.eventReporter() ?: return
                    var et = "video-start-error"
                    if (mVideo.videoType() == "ad") {
                        et = "video-ad-start-error"
                    }
                    reporter.logEvent(et, it.eventParams())
                }
            } else {
                // Release a player that is not currently playing
                exoPlayer?.let {
                    if (!it.bPlay) {
                        it.exoPlayer?.h0(false)
                        it.exoPlayer?.X()
                        it.exoPlayer = null
                    }
                }
            }
        }
    }

    /**
     * Runs the helper's preparation on the IO dispatcher, then back on Main starts playback only
     * if the video is still the now-playing one. A preparation that finishes after the id has
     * changed or been cleared by detach does nothing.
     */
    fun prepareStart(video: FeedVideo) {
        launch(FwSDK.launchContext()) {
            withContext(Dispatchers.IO) {
                eventReportingHelper?.preparePlayback(video)
            }
            withContext(Dispatchers.Main) {
                if (video.encodedId() == nowPlayingId) {
                    startPlayback()
                }
            }
        }
    }

    /**
     * Also rebinds a helper that already exists.
     */
    fun setPlaybackListener(listener: PlaybackListener?) {
        this.listener = listener
        eventReportingHelper?.bindListener(listener)
    }

    /**
     * Acts only for the now-playing video. It re-enables playback and the onScreen flag. If the
     * view is really on screen, it notifies readiness when a positive duration is known and starts
     * playing.
     */
    fun onViewAppeared(encodedId: String) {
        if (mVideo != null && nowPlayingId == encodedId) {
            shouldPlay = true
            onScreen = true
            eventReportingHelper?.onViewAppeared()
            if (isVisibleOnScreen()) {
                if (exoPlayer?.exoPlayer?.let { it.duration > 0L } == true) {
                    listener?.onReadyToPlay()
                }
                setPlaying(true)
            }
        }
    }

    /**
     * Only the now-playing video is stopped; with shouldPlay false, a later startPlayback will not
     * start the player.
     */
    fun onViewDisappeared(encodedId: String) {
        if (mVideo != null && encodedId == nowPlayingId) {
            shouldPlay = false
            eventReportingHelper?.onViewDisappeared()
            stopPlayback()
        }
    }

    /**
     * When N() of the inner player exceeds 1000, the listener gets onReadyToPlay; otherwise
     * buffered is reset and onPlaybackStarted is sent. Playing begins only if the view is on
     * screen and shouldPlay holds. It then calls h with s() and 0 and installs an orientation
     * listener that tracks rotate_reveal_video with the rotation as an Int.
     */
    fun startPlayback() {
        var notifiedReadyToPlay = exoPlayer != null && exoPlayer!!.exoPlayer != null &&
                exoPlayer!!.exoPlayer!!.N() > 1000L
        if (notifiedReadyToPlay) {
            listener?.onReadyToPlay()
        }
        if (!notifiedReadyToPlay) {
            buffered = false // wait for buffered to hit 65
            listener?.onPlaybackStarted()
        }

        if (isVisibleOnScreen()) {
            if (shouldPlay) {
                setPlaying(true)
                exoPlayer?.exoPlayer?.let { it.h(it.s(), 0) }
                exoPlayer?.orientationListener = object : FireworkExoPlayer.OrientationListener {
                    override fun onOrientationChanged() {
                        mVideo?.let {
                            embedInstance?.let { me ->
                                val orientation = exoPlayer?.rotation?.toInt()
                                FwSDK.trackVideoEvent(
                                    "engagement:rotate_reveal_video",
                                    "embed_player",
                                    me,
                                    it,
                                    orientation
                                )
                            }
                        }
                    }
                }
            }
            // Set whenever the view is on screen, even when shouldPlay kept the player from
            // starting.
            onScreen = true
            // Lets the view take focus in touch mode, so it can receive the key events that
            // dispatchKeyEvent passes to the helper.
            isFocusableInTouchMode = true
        }
    }

    /**
     * Puts the current position as progress into the helper's params before logging video-share.
     */
    fun reportShare() {
        try {
            eventReportingHelper?.let {
                it.eventParams().put("progress", currentPosition)
                FwSDK.eventReporter()?.logEvent("video-share", it.eventParams())
            }
        } catch (e: JSONException) {
            throw e
        }
    }

    /**
     * Logs the CTA click, then pings each ad item's click-tracking URLs, both the list and the
     * single URL, whichever exist.
     */
    fun reportCtaClick() {
        eventReportingHelper?.let {
            it.eventParams().put("progress", currentPosition)
            FwSDK.eventReporter()?.logEvent("video-click-cta", it.eventParams())
        }
        eventReportingHelper?.adItems()?.forEach { e ->
            e.clickTracking()?.trackingUrls()?.forEach { url -> FwSDK.pingUrl(url) }
            e.clickTracking()?.trackingUrl()?.let { FwSDK.pingUrl(it) }
        }
    }

    /**
     * Tells the listener first, clears the wrapper's bPlay and calls v(false) on the inner player.
     * This view's own bPlay is left as it is.
     */
    fun stopPlayback() {
        listener?.onHidden()
        exoPlayer?.bPlay = false
        exoPlayer?.exoPlayer?.v(false)
        if (onScreen) {
            onScreen = false
            eventReportingHelper?.onVideoHidden()
        }
    }

    interface PlaybackListener {
        fun onReset()
        fun onHidden()
        fun onReadyToPlay()
        fun onPlaybackStarted()
        fun onDurationChanged(duration: Long)
        fun onPositionChanged(currentPosition: Long)
    }

    /**
     * Binds a video and sets up the player. The layout is inflated only on the first call, and the
     * FireworkExoPlayer is taken as the parent of player_view_texture; later calls reuse both.
     * Resize mode depends on playerLayoutMode, autoplay, frameless style and orientation. In mode
     * 0, a framed non-autoplay video on a phone also calls setConstraints, so the parent must then
     * be a ConstraintLayout.
     */
    fun setVideo(video: FeedVideo, index: Int, embedInstance: EmbedInstance?) {
        myVideoId = video.encodedId()
        this.mVideo = video
        this.embedInstance = embedInstance
        this.index = index
        shouldPlay = true

        val ctx = context
        val inflater = LayoutInflater.from(ctx)
        if (view == null) {
            view = inflater.inflate(R.layout.fw_videoview_item, this, true)
            val playerView = findViewById<PlayerView>(R.id.player_view_texture)
            exoPlayer = playerView?.parent as FireworkExoPlayer
        }
        mVideo?.let { mVideo ->
            mVideo.revealType()?.let { reveal_type ->
                exoPlayer?.revealType = reveal_type.toString()
            }
            // Frameless counts here only without autoplay, and autoPlayFrameless only with
            // autoplay, so at most one of the two is true.
            exoPlayer?.bFrameless = mVideo.playerStyle() == "frameless" && !mVideo.isAutoPlay()
            exoPlayer?.setAutoPlay(mVideo.isAutoPlay())
            exoPlayer?.autoPlayFrameless = mVideo.isAutoPlay() && mVideo.playerStyle() == "frameless"
            if (FwSDK.playerLayoutMode() == 0) {
                if (mVideo.isAutoPlay()) {
                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    )
                } else {
                    if (mVideo.playerStyle() == "frameless") {
                        findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                        )
                    } else {
                        // Example in mode 0: a framed 1920x1080 video on a phone uses FIT when
                        // fitVideoToView holds and FIXED_WIDTH otherwise. On a tablet it uses ZOOM
                        // and keeps its constraints.
                        if (mVideo.width() > mVideo.height()) {
                            if (DeviceUtil.isTablet()) {
                                findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                )
                            } else {
                                if (FwSDK.fitVideoToView()) {
                                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                                    )
                                } else {
                                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                                        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                                    )
                                }
                                setConstraints((parent as ConstraintLayout))
                            }
                        } else {
                            findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                                AspectRatioFrameLayout.RESIZE_MODE_FIT
                            )
                            if (!DeviceUtil.isTablet()) {
                                setConstraints((parent as ConstraintLayout))
                            }
                        }
                    }
                }
            } else {
                // Outside mode 0 no constraints change. Autoplay zooms, frameless clears the
                // overlay text and fixes width, landscape fixes height, portrait fixes width and
                // square videos fit.
                if (mVideo.isAutoPlay()) {
                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    )
                } else if (mVideo.playerStyle() == "frameless") {
                    mVideo.updateOverlayText("")
                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                    )
                } else if (mVideo.width() > mVideo.height()) {
                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                        AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                    )
                } else if (mVideo.height() > mVideo.width()) {
                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                    )
                } else {
                    findViewById<PlayerView>(R.id.player_view_texture).setResizeMode(
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    )
                }
            }
            exoPlayer?.let { it.url = mVideo.videoUrl() }
        } ?: throw IllegalStateException("Attempt os initialize VideoPlayer without before setting video. Please use one of the setVideoMethods ")
        // Each call builds a new helper bound to the embed instance, replacing any earlier one.
        eventReportingHelper =
            EventReportingHelper(context.applicationContext).also { it.bindEmbedInstance(embedInstance) }
        if (eventReportingHelper?.needsPreparation(video, index) != false) {
            prepareStart(video)
        }
        // Covers a video bound after its now-playing emission already arrived, by raising
        // onNowPlaying on the embed instance here.
        if (video.encodedId() == nowPlayingId && embedInstance != null) {
            embedInstance.onNowPlaying(index, video)
        }
    }

    /**
     * Returns a frame only when the player renders into a TextureView; for any other surface it
     * returns null.
     */
    fun getBitmap(): Bitmap? {
        val videoSurfaceView = findViewById<PlayerView>(R.id.player_view_texture).videoSurfaceView

        return if (videoSurfaceView is TextureView) {
            videoSurfaceView.bitmap
        } else null
    }

    fun getPlaybackTracker(): EventReportingHelper? {
        return eventReportingHelper
    }

    /**
     * True when part of the view is visible and the left edge of its visible rect, in global
     * coordinates, lies in 0 until the view's width. For example, with a width of 1080, a rect
     * starting at 540 counts and one starting at 1080 does not.
     */
    fun isVisibleOnScreen(): Boolean {
        val windowVisibleFrame = Rect()
        val visible = getGlobalVisibleRect(windowVisibleFrame)
        val width = width
        val left = windowVisibleFrame.left
        return visible && left in 0 until width
    }
}
