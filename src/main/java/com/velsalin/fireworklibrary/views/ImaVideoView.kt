/*
 * Shows an IMA ad inside a FireworkExoPlayer found in an inflated layout, set up from a FeedVideo,
 * and starts playback once the view is on screen. It is a CoroutineScope on the main dispatcher
 * whose job is cancelled on detach and recreated on attach, so the visibility checks launched by
 * setVideo and onAttachedToWindow run later on the main thread. setVideo must run before the
 * player exists, because it inflates the layout and takes the player from it. Detaching drops the
 * ad listener and releases the inner player; clearAdListener drops listeners without stopping
 * playback.
 */
package com.velsalin.fireworklibrary.views

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.velsalin.fireworklibrary.FwSDK
import com.velsalin.fireworkplayer.FireworkExoPlayer
import firework.sdk.core.R
import firework.sdk.core.model.FeedVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Player for displaying Ima SDK providers ads
 */
internal class ImaVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    style: Int = 0
) : LinearLayout(context, attrs), CoroutineScope {

    // region private class variables
    private var parentJob = Job()
    /**
     * Non-null after the first setVideo, which keeps later calls from inflating the layout again.
     */
    private var view: View? = null
    /**
     * Gates playIfVisible; setVideo sets it back to true.
     */
    private var shouldPlay = true
    /**
     * The last play state this view asked for: reset to false on attach, set to true when
     * playIfVisible starts playback.
     */
    private var bPlay = false
    private var mVideo: FeedVideo? = null
    private var imaAdListener: FireworkExoPlayer.AdListener? = null
    private var exoPlayer: FireworkExoPlayer? = null
    /**
     * Only ever set to true, in playIfVisible.
     */
    private var onScreen = false
    /**
     * Only ever reset to false in this class.
     */
    private var buffered = false

    // endregion private class variables

    // region public class variables
    var duration = 0L
    // endregion public class variables

    // region CoroutineScope interface implementation
    override val coroutineContext: kotlin.coroutines.CoroutineContext
        get() = parentJob + Dispatchers.Main
    // endregion CoroutineScope interface implementation

    // region private class methods
    private fun setConstraints(container: ConstraintLayout) {
        // Clones the container's current constraints, so only player_view's settings change.
        val playerConstraintSet = ConstraintSet()

        playerConstraintSet.clone(container)

        // Three sides of player_view are pinned to the parent with zero margin and a fourth is
        // cleared, so the 9:16 ratio sets the free dimension.
        playerConstraintSet.connect(
            R.id.player_view,
            6,
            ConstraintSet.PARENT_ID,
            6,
            0
        )
        playerConstraintSet.connect(
            R.id.player_view,
            7,
            ConstraintSet.PARENT_ID,
            7,
            0
        )
        playerConstraintSet.connect(
            R.id.player_view,
            3,
            ConstraintSet.PARENT_ID,
            3,
            0
        )
        playerConstraintSet.clear(
            R.id.player_view,
            4
        )
        playerConstraintSet.setDimensionRatio(
            R.id.player_view,
            "9:16"
        )

        playerConstraintSet.applyTo(container)
        requestLayout()
    }
    // endregion private class methods

    // region internal class methods
    internal fun playIfVisible() {

        // If either player is null, the elvis gives 0, which is <= 1000, so buffered is reset.
        if ((exoPlayer?.exoPlayer?.N() ?: 0L) <= 1000) {
            buffered = false
        }

        val r = Rect()
        // Plays only if part of the view is visible and its visible left edge falls in [0, width):
        // with width 1080, left 0 plays but left 1080 does not.
        val visible = getGlobalVisibleRect(r)
        val viewWidth = width
        if (visible && r.left in 0 until viewWidth) {
            if (shouldPlay) {
                bPlay = true
                exoPlayer?.setPlaying(true)
            }
            onScreen = true
            isFocusableInTouchMode = true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A cancelled job would cancel every new launch at once, so a re-attached view needs a
        // fresh one.
        if (parentJob.isCancelled) parentJob = Job()

        background = ColorDrawable(Color.BLACK)
        val player = exoPlayer
        // Once a video is set and the player is not playing, its inner player gets h0(false) and
        // X() and is dropped.
        if (mVideo != null && (player != null) && !player.bPlay) {
            player.exoPlayer?.h0(false)
            player.exoPlayer?.X()
            player.exoPlayer = null
        }

        // Playback is stopped on every attach; the launched playIfVisible may start it again.
        bPlay = false
        exoPlayer?.setPlaying(false)

        if (mVideo != null) {
            // Dispatched on Dispatchers.Main, so the check runs on a later main-thread turn rather
            // than during the attach call.
            launch {
                playIfVisible()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Cancelling stops pending playIfVisible launches from running after the view leaves the
        // window.
        if (!parentJob.isCancelled) {
            parentJob.cancel()
        }

        imaAdListener = null

        // stop playback
        exoPlayer?.bPlay = false
        exoPlayer?.exoPlayer?.v(false)

        // release the player
        exoPlayer?.exoPlayer?.X()
        exoPlayer?.exoPlayer = null
    }
    // endregion area of internal class methods

    // region pager view player class methods
    fun setVideo(video: FeedVideo, imaAdListener: FireworkExoPlayer.AdListener) {
        // Each call replaces the listener and video; shouldPlay is re-armed so playIfVisible can
        // start the new ad.
        this.imaAdListener = imaAdListener
        mVideo = video

        shouldPlay = true

        val context = getContext()
        val layoutInflater = LayoutInflater.from(context)
        // Inflation happens only on the first call; every call passes its listener to the player.
        if (view == null) {
            view =
                layoutInflater.inflate(R.layout.fw_ima_videoview, this, true)
            // The layout must nest imaPlayerView directly inside a FireworkExoPlayer, or this cast
            // fails.
            exoPlayer = findViewById<PlayerView>(R.id.imaPlayerView)!!.parent as FireworkExoPlayer
        }
        // Runs on every call, so a new listener reaches the player even when no inflation happens.
        this.imaAdListener?.let { exoPlayer?.setImaListener(it) }

        mVideo?.let { video ->
            video.revealType?.toString()?.let { revealType ->
                exoPlayer?.setRevealType(revealType)
            }

            /**
             * Display frameless ad.
             */
            exoPlayer?.setBFrameless(video.displayType == "frameless" && !video.autoPlay)

            /**
             * Autoplays the add
             */
            exoPlayer?.setAutoPlay(video.autoPlay)

            /**
             * Autoplays ad as frameless
             */
            exoPlayer?.setAutoPlayFrameless(video.autoPlay && video.displayType == "frameless")

            // The resize mode branches on whether FwSDK.orientation() is 0, then on autoPlay and
            // displayType; the branches set either imaPlayerView or player_view_texture.
            if (FwSDK.orientation() == 0) {
                if (!video.autoPlay) {
                    if (video.displayType == "frameless") {
                        findViewById<PlayerView>(R.id.imaPlayerView)!!.resizeMode =
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                    } else {
                        findViewById<PlayerView>(R.id.imaPlayerView)!!.resizeMode =
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // This view's parent must be a ConstraintLayout, or the cast throws.
                        setConstraints(parent as ConstraintLayout)
                    }
                } else {
                    findViewById<PlayerView>(R.id.player_view_texture)!!.resizeMode =
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            } else {
                if (!video.autoPlay) {
                    if (video.displayType == "frameless") {
                        // This changes the FeedVideo object passed in, so the caller sees the
                        // cleared caption too.
                        video.caption = ""
                        findViewById<PlayerView>(R.id.imaPlayerView)!!.resizeMode =
                            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                    } else if (video.height > video.width) {
                        findViewById<PlayerView>(R.id.player_view_texture)!!.resizeMode =
                            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                    } else {
                        if (video.width > video.height) {
                            findViewById<PlayerView>(R.id.player_view_texture)!!.resizeMode =
                                AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                        } else {
                            findViewById<PlayerView>(R.id.imaPlayerView)!!.resizeMode =
                                AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    }
                } else {
                    findViewById<PlayerView>(R.id.imaPlayerView)!!.resizeMode =
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            }

            // The same URL goes to both imaUrl and setUrl.
            exoPlayer?.imaUrl = video.url
            exoPlayer?.setUrl(video.url)
        } ?: throw IllegalStateException("Attempt os initialize VideoPlayer without before setting video. Please use one of the setVideoMethods ")

        // Scheduled again here because a video set while the view is already attached gets no
        // further attach callback.
        launch {
            playIfVisible()
        }
    }

    /**
     * Clears this view's copy and the player's adListener; playback and the inner player are left
     * as they are.
     */
    fun clearAdListener() {
        imaAdListener = null
        exoPlayer?.adListener = null
    }
    // endregion pager view player class methods
}
