/*
 * Shows feed videos in a RecyclerView inside a FrameLayout, reading XML attributes into a
 * FeedViewModel during construction. attachFeed must run before any coroutine launches or the view
 * detaches, since it creates the job behind coroutineContext; it also registers the LiveData
 * observers that deliver the EmbedInstance the lazily built adapter needs. With autoPlay enabled,
 * scroll and visibility changes pick one visible video to flag as autoplaying and publish its id
 * to FwSDK.autoPlayState. Visible thumbnails are gathered into a shared id buffer and an
 * impression set, retried each second while images load, and analytics leave through sendEvent as
 * JSON.
 */
package com.velsalin.fireworklibrary.views

import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velsalin.fireworklibrary.FwSDK
import com.velsalin.fireworklibrary.mvvm.MvvmFrameLayout
import lib.feed.core.AnalyticsEvent
import lib.feed.core.EmbedInstance
import lib.feed.core.FeedType
import lib.feed.core.R
import lib.feed.core.adapter.VideoFeedAdapter
import lib.feed.core.model.FeedState
import lib.feed.core.model.FeedVideo
import lib.feed.core.ui.EmbedObserver
import lib.feed.core.ui.FeedEventListener
import lib.feed.core.ui.FeedLoadObserver
import lib.feed.core.ui.FeedMetaObserver
import lib.feed.core.ui.FeedScrollListener
import lib.feed.core.ui.FeedViewModel
import g.l.b_2
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

@Suppress("UNUSED")
class VideoFeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        MvvmFrameLayout<FeedViewModel>(context, attrs), FeedEventListener,
        LifecycleObserver, CoroutineScope {
    /**
     * Resolved on first read through ActivityLookup, so reading it throws ClassCastException when
     * the view's context is not a FragmentActivity.
     */
    val activity: FragmentActivity by lazy(ActivityLookup(context))

    /**
     * Starts from the fw_gutter_space dimension in init and is replaced by the gutterSpace
     * attribute when one is given.
     */
    private var gutterSpace = 0

    /**
     * Every launch here runs on the main thread under job, so cancelling job on detach stops them
     * all; reading it before attachFeed throws because job is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Recreated on each attachFeed, so a view attached again after detach gets a scope that is not
     * already cancelled.
     */
    private lateinit var job: Job

    /**
     * One per view, built in init from the application context.
     */
    private val feedViewModel: FeedViewModel
    override fun getViewModel(): FeedViewModel {
        return feedViewModel
    }

    /**
     * Gates registration of the view-tree scroll listener and the lifecycle observer, and the
     * autoplay resets done on click and stop.
     */
    private var autoPlayOnFeed = false
    /**
     * Passed to setClipToPadding on the RecyclerView; stays false when the clip attribute is
     * absent.
     */
    private var clip = false
    private var myRootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var progressBar: View? = null

    /**
     * Int.MIN_VALUE means no position is pending; start() fills it from the player and the Loaded
     * branch of bindFeed applies it once the list is long enough.
     */
    private var currentPos = Int.MIN_VALUE

    /**
     * updateThumbnailImpressions returns at once while this is false, which stops pending retries
     * after detach.
     */
    private var attachedToWindow = false

    /**
     * Lets refreshItems skip refreshing the new autoplay row on its first call only.
     */
    private var firstTime = false
    private var reportThumbnailImpressionEvent = false

    init {
        // Default for the gutterSpace attribute read below.
        gutterSpace = resources.getDimensionPixelSize(R.dimen.fw_gutter_space)
        feedViewModel = FeedViewModel(context.applicationContext as Application)

        // Recycled once all attributes are read; defaults are 2 columns, layout 1, titles shown,
        // no custom item layout (-1) and title position 2.
        val a = context.obtainStyledAttributes(attrs, R.styleable.FireworkFeed)
        getViewModel().columns = a.getInteger(R.styleable.FireworkFeed_columns, 2)
        getViewModel().feedLayout = a.getInt(R.styleable.FireworkFeed_feedLayout, 1)
        getViewModel().showTitle = a.getBoolean(R.styleable.FireworkFeed_showTitle, true)
        getViewModel().itemLayout = a.getResourceId(R.styleable.FireworkFeed_itemLayout, -1)
        getViewModel().titlePosition = a.getInteger(R.styleable.FireworkFeed_titlePosition, 2)
        gutterSpace = a.getDimensionPixelSize(R.styleable.FireworkFeed_gutterSpace, gutterSpace)
        autoPlayOnFeed = a.getBoolean(R.styleable.FireworkFeed_autoPlay, autoPlayOnFeed)
        getViewModel().textStyle = a.getResourceId(R.styleable.FireworkFeed_textStyle, R.style.FWFeedTextStyle)
        getViewModel().imageStyle = a.getResourceId(R.styleable.FireworkFeed_imageStyle, R.style.FwFeeThumbnailStyle)
        // Only an explicit pageSize overrides the view model's value, capped at 20: 50 becomes 20,
        // 10 stays 10.
        if (a.hasValue(R.styleable.FireworkFeed_pageSize)) {
            getViewModel().pageSize =
                    min(a.getInteger(R.styleable.FireworkFeed_pageSize, getViewModel().pageSize), 20)
        }
        // A missing or negative feedId is replaced by a generated view id, so -1 yields a fresh id
        // while 7 is kept.
        if (a.hasValue(R.styleable.FireworkFeed_feedId)) {
            val feedId = a.getInt(R.styleable.FireworkFeed_feedId, Int.MIN_VALUE)
            getViewModel().feedId = if (feedId < 0) View.generateViewId() else feedId
        } else {
            getViewModel().feedId = View.generateViewId()
        }
        if (a.hasValue(R.styleable.FireworkFeed_feedType)) {
            val feedType = a.getInt(R.styleable.FireworkFeed_feedType, FeedType.DISCOVER.value)
            // 2 maps to CHANNEL, 3 to PLAYLIST, 4 to HASHTAG and any other value, including 1, to
            // DISCOVER; without the attribute the view model keeps its own type.
            val type = when (feedType) {
                2 -> FeedType.CHANNEL
                3 -> FeedType.PLAYLIST
                4 -> FeedType.HASHTAG
                else -> FeedType.DISCOVER
            }
            getViewModel().feedType = type
        }
        if (a.hasValue(R.styleable.FireworkFeed_channelId)) {
            val channelId = a.getString(R.styleable.FireworkFeed_channelId)
            getViewModel().channelId = channelId
        }
        if (a.hasValue(R.styleable.FireworkFeed_playlistId)) {
            val playlistId = a.getString(R.styleable.FireworkFeed_playlistId)
            getViewModel().playlistId = playlistId
        }
        if (a.hasValue(R.styleable.FireworkFeed_clip)) {
            clip = a.getBoolean(R.styleable.FireworkFeed_clip, clip)
        }
        a.recycle()
        // With attachToRoot true, inflate returns this view itself, so myRootView and this are the
        // same object.
        myRootView = LayoutInflater.from(context).inflate(R.layout.fw_fragment_videofeed, this, true)
        val recycler = findViewById<RecyclerView>(R.id.recycler_view)
        recycler.setHasFixedSize(true)
        recycler.setClipToPadding(clip)
        recyclerView = recycler
        progressBar = myRootView?.findViewById(R.id.progress_bar)
        // Stays true until bindFeed sees a Loaded state.
        getViewModel().loading = true
        currentPos = Int.MIN_VALUE
        attachedToWindow = true

        firstTime = true
        reportThumbnailImpressionEvent = true
    }


    /**
     * Switches to a channel feed and clears any playlist id so an earlier playlist does not carry
     * over; it only assigns view-model fields.
     */
    fun setChannel(channelId: String) {
        val feedType = FeedType.CHANNEL
        getViewModel().channelId = channelId
        getViewModel().playlistId = null
        getViewModel().feedType = feedType
    }

    /**
     * Assigns both ids and the PLAYLIST type; like setChannel it only changes view-model fields.
     */
    fun setPlaylist(channelId: String, playlistId: String) {
        val feedType = FeedType.PLAYLIST
        getViewModel().channelId = channelId
        getViewModel().playlistId = playlistId
        getViewModel().feedType = feedType
    }

    /**
     * Built on first use with embedInstance!!, so touching it before observeEmbedInstance has
     * stored an embed throws NullPointerException.
     */
    private val videoFeedAdapter: VideoFeedAdapter by lazy { VideoFeedAdapter(this, getViewModel(), embedInstance!!) }

    /**
     * Runs checkVisibility on any scroll in the window's view tree; only added when autoPlayOnFeed
     * is set, and removed on detach.
     */
    private val viewTreeScrollChangeListener = ViewTreeObserver.OnScrollChangedListener { checkVisibility() }
    private val scrollListener: FeedScrollListener by lazy { FeedScrollListener(this) }

    /**
     * Stored by observeEmbedInstance; until then the ?. calls on it here are skipped.
     */
    private var embedInstance: EmbedInstance? = null
    /**
     * Once set, later attachFeed calls skip the feed impression; it is set inside the launched
     * coroutine, not before the launch.
     */
    private var embedImpressionRecorded = false

    /**
     * Holds the one pending retry; tryReportingLater cancels it before scheduling another.
     */
    private var reportThumbnailJob: Job? = null
    /**
     * Comma-joined ids counted visible in the latest thumbnail pass; each pass clears and rebuilds
     * it, and onThumbnailClicked sends it as the viewport ids.
     */
    private val sbThumbnail = StringBuffer()
    /**
     * Ids are kept once sent and never removed after that, so each video is reported as a
     * thumbnail impression at most once for the life of this view, even across a feed reset.
     */
    private val thumbnailImpressions = HashSet<String>()

    /**
     * Registered under the CoroutineExceptionHandler key, the slot coroutines consult for uncaught
     * exceptions.
     */
    val feedExceptionHandler: CoroutineExceptionHandler = FeedExceptionHandler(CoroutineExceptionHandler)

    /**
     * False means not handled, which in onThumbnailClicked lets embedInstance open the player
     * instead.
     */
    override fun onOpenPlayer(position: Int, postId: Int): Boolean {
        return false
    }
    /**
     * Adapter position of the row flagged autoplaying, or Int.MIN_VALUE when no row is chosen.
     */
    private var maxPriorityIndex = Int.MIN_VALUE
    /**
     * Priority of that row, reset to Int.MIN_VALUE at the start of each selection pass so the
     * first counted row always beats it.
     */
    private var maxPriority = Int.MIN_VALUE

    /**
     * Set by a thumbnail click so the next ON_START picks a row again.
     */
    private var performAutoPlay = false
    /**
     * Both priority selection in updateMaxPriority and the became-visible transition in
     * checkVisibility require it.
     */
    private var scrolled = false
    /**
     * Whether the view's left edge lies on screen, as computed by checkVisibility; cleared on
     * detach.
     */
    private var visibleToUser = false
    /**
     * Cleared on detach, so setEventListener must be called again after re-attaching.
     */
    private var eventHandler: FeedEventListener? = null
    fun setEventListener(listener: FeedEventListener) {
        eventHandler = listener
    }

    override fun onVideoClicked(position: Int, title: String, id: String, clickType: Long) {
        // nothing to do by default
    }

    /**
     * Stops autoplay on the clicked row, marks performAutoPlay so ON_START reselects, and with
     * autoplay clears the previous selection before opening the player.
     */
    override fun onThumbnailClicked(position: Int) {
        val visibleThumbnails = sbThumbnail.toString()

        val mode = getViewModel().mode
        val video = videoFeedAdapter.getVideo(position)
        video.autoPlaying = false
        performAutoPlay = true
        val oldIndex = maxPriorityIndex
        if (oldIndex >= 0) {
            if (autoPlayOnFeed) {
                resetPriority(oldIndex)
            }
        }

        val v = videoFeedAdapter.getVideo(position)
        // The player opens with the view model's postId, not the clicked video's id, and only when
        // that postId is non-null; the listener is asked first and the embed opens the player only
        // if it returns false or no listener is set.
        getViewModel().postId?.let {
            val postId = it.toInt()
            val handled = eventHandler?.onOpenPlayer(position, postId) ?: false
            if (!handled) {
                embedInstance?.openPlayer(context, position, postId)
            }
        }

        eventHandler?.let {
            val title = v.title ?: ""
            val postId = v.id
            // Rounded to the nearest whole number with halves going up: 2.5 gives 3, 2.4 gives 2.
            val clickType = v.clickType.roundToLong()
            it.onVideoClicked(position, title, postId, clickType)
        }

        // Only the clicked video goes in the event; the viewport ids are the ones gathered by the
        // last thumbnail pass.
        val videos = ArrayList<FeedVideo>()
        videos.add(videoFeedAdapter.getVideo(position))
        sendEvent("feed:click_video", embedInstance, videos, sbThumbnail.toString())
    }

    /**
     * Runs on ON_START only when autoPlayOnFeed registered this view as an observer; it re-runs
     * selection only after a thumbnail click.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        if (performAutoPlay) {
            if (autoPlayOnFeed) {
                recyclerView?.let { updateMaxPriority(it) }
            }
        }
        val viewpagerCurrentPos = embedInstance?.currentPosition ?: 0
        // A player position of 7 sets currentPos to 7, which the Loaded branch of bindFeed applies
        // once the list has more than 7 items; position 0 leaves currentPos unchanged.
        if (viewpagerCurrentPos > 0) {
            // restore the position shown in the player
            currentPos = embedInstance?.currentPosition ?: currentPos
        }
    }

    /**
     * On ON_STOP, clears the autoplay row; if the list shrank below the stored index it only
     * forgets it, so index 5 with 3 items becomes Int.MIN_VALUE without touching the adapter.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        val index = maxPriorityIndex
        if (index >= 0) {
            if (autoPlayOnFeed) {
                if (index < videoFeedAdapter.itemCount) {
                    resetPriority(maxPriorityIndex)
                } else {
                    maxPriorityIndex = Int.MIN_VALUE
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancels every coroutine launched through this scope, including the thumbnail retry, and
        // requires attachFeed to have created job.
        job.cancel()
        attachedToWindow = false
        reportThumbnailJob?.cancel()
        myRootView?.let {
            if (autoPlayOnFeed) {
                it.viewTreeObserver.removeOnScrollChangedListener(viewTreeScrollChangeListener)
            }
        }
        // Clearing visibility first makes the updateMaxPriority call below take its reset branch
        // and drop the autoplay flag.
        visibleToUser = false
        recyclerView?.let {
            it.g0(scrollListener)
            if (autoPlayOnFeed) {
                updateMaxPriority(it)
            }
        }
        eventHandler = null
        if (autoPlayOnFeed) {
            // lifecycleOwner is kept, so a later attachFeed re-adds this observer but does not
            // register the LiveData observers again.
            lifecycleOwner?.lifecycle?.removeObserver(this)
        }
        super.onDetachedFromWindow()
    }


    /**
     * Creates a fresh job, starts scroll listening and a delayed thumbnail pass when the embed is
     * already attached, and queues the one-time feed impression.
     */
    fun attachFeed(lifecycleOwner: LifecycleOwner) {
        attachedToWindow = true
        job = Job()
        // A null embed or null attached value counts as not attached.
        val attachedToEmbed = embedInstance?.attached?.value == true

        if (attachedToEmbed) {
            myRootView?.let {
                if (autoPlayOnFeed) {
                    it.viewTreeObserver.addOnScrollChangedListener(viewTreeScrollChangeListener)
                }
            }
            recyclerView?.let {
                tryReportingLater(it)
                it.h(scrollListener)
            }
        }
        if (!embedImpressionRecorded) {
            launch {
                embedImpressionRecorded = true
                reportFeedImpression()
            }
        }
        if (autoPlayOnFeed) {
            lifecycleOwner.lifecycle.addObserver(this)
        }
        // LiveData observers bind to the first owner only; passing a different owner later adds
        // the lifecycle observer but keeps the original LiveData bindings.
        if (this.lifecycleOwner == null) {
            this.lifecycleOwner = lifecycleOwner
            getViewModel().feedMeta.observe(lifecycleOwner, FeedMetaObserver(this))
            getViewModel().loadState.observe(lifecycleOwner, FeedLoadObserver(this))
            // Each embed delivered here goes through observeEmbedInstance, which is what lets the
            // adapter's embedInstance!! succeed.
            getViewModel().embedInstance.observe(lifecycleOwner) {
                observeEmbedInstance(lifecycleOwner, it)
            }
        }
    }

    /**
     * First owner given to attachFeed; onDetachedFromWindow uses it to remove the lifecycle
     * observer.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Sets the adapter, which builds it and so needs embedInstance, then maps each feedState to
     * adapter and view-model updates.
     */
    private fun bindFeed(owner: LifecycleOwner) {
        recyclerView?.adapter = videoFeedAdapter
        getViewModel().feedState.observe(owner) { feedState ->
            when (feedState) {
                is FeedState.Loaded -> {
                    getViewModel().loading = false
                    videoFeedAdapter.setVideos(b_2.g(feedState.videos))

                    FwSDK.logSdkEvent(AnalyticsEvent.ContentLoaded, videoFeedAdapter.itemCount.toString())
                    // A pending position is applied only when the list reaches it: currentPos 12
                    // with 10 items stays pending, and a later Loaded state with 20 items applies
                    // and clears it.
                    if (currentPos != Int.MIN_VALUE) {
                        if (currentPos < videoFeedAdapter.itemCount) {
                            this.recyclerView?.layoutManager?.N0(currentPos)
                            currentPos = Int.MIN_VALUE
                        }
                    }

                }
                is FeedState.Failed -> {
                    FwSDK.logSdkEvent(AnalyticsEvent.LoadingContentFailed, videoFeedAdapter.itemCount.toString())
                }
                is FeedState.LoadingMore -> {
                    videoFeedAdapter.showLoadingMore = true
                    getViewModel().loadingMore = true
                    videoFeedAdapter.g(videoFeedAdapter.itemCount - 1)
                }
                is FeedState.Reset -> {
                    // Reset forgets the autoplay row, empties the list, and asks the view model to
                    // reload with the loading flag on.
                    maxPriorityIndex = Int.MIN_VALUE
                    videoFeedAdapter.setVideos(null)
                    getViewModel().loading = true
                    getViewModel().reload()
                }
            }
        }
        myRootView?.let {
            if (autoPlayOnFeed) {
                it.viewTreeObserver.addOnScrollChangedListener(viewTreeScrollChangeListener)
            }
        }
        recyclerView?.h(scrollListener)
    }

    /**
     * Builds comma-joined ids over the layout manager's range, with a negative start clamped to 0,
     * and sends nothing when the range is empty; firstTime picks between the scroll and scroll-end
     * event names.
     */
    private fun reportScrolledVideos(layoutManager: LinearLayoutManager, firstTime: Boolean) {
        val viewportVideoIds = StringBuffer()
        val firstCompletelyVisibleItemPosition = layoutManager.i1()
        val lastCompletelyVisibleItemPosition = layoutManager.n1()
        for (i in Math.max(0, firstCompletelyVisibleItemPosition)..lastCompletelyVisibleItemPosition) {
            viewportVideoIds.append(videoFeedAdapter.getVideo(i).id).append(",")
        }
        if (viewportVideoIds.isNotEmpty()) {
            // Drops the trailing comma, so a,b, becomes a,b.
            viewportVideoIds.setLength(viewportVideoIds.length - 1)
            embedInstance?.reportScroll(getViewModel().mode, viewportVideoIds.toString(), firstTime)

            val eventName = if (firstTime) "feed:scroll_videos" else "feed:scroll_end_videos"
            sendEvent(eventName, this.embedInstance, null, viewportVideoIds.toString())
        }
    }

    /**
     * Sends the feed impression with no videos or ids, then runs a thumbnail pass.
     */
    private fun reportFeedImpression() {
        sendEvent("feed:create_feed_impression", this.embedInstance, null, null)
        getViewModel().mode
        recyclerView?.let { updateThumbnailImpressions(it) }
    }

    /**
     * Runs 75 ms after a selection change, so it reads maxPriorityIndex as it is then, not as when
     * posted; the first call skips the new row and clears firstTime.
     */
    private fun refreshItems(oldIndex: Int) {
        if (oldIndex >= 0) {
            videoFeedAdapter.g(oldIndex)
        }
        if (!firstTime) {
            videoFeedAdapter.g(maxPriorityIndex)
        } else {
            firstTime = false
        }
    }

    /**
     * Each delivered instance replaces the stored one and gets its own EmbedObserver on its
     * attached LiveData.
     */
    private fun observeEmbedInstance(owner: LifecycleOwner, embedInstance: EmbedInstance) {
        this.embedInstance = embedInstance
        embedInstance.attached.observe(owner, EmbedObserver(embedInstance, this, owner))
    }

    private fun checkVisibility() {
        val hit = Rect()
        val visible = getGlobalVisibleRect(hit)
        val oldVisibleToUser = visibleToUser
        // Counts as visible when part of the view is on screen and its global left edge falls in
        // [0, width): with width 1080, left 0 is visible and left 1080 is not.
        visibleToUser = (visible && hit.left >= 0 && hit.left < width)
        // Selection reruns only on a change: becoming visible after a scroll selects a row, and
        // becoming hidden takes the reset branch of updateMaxPriority.
        if (!oldVisibleToUser && visibleToUser && scrolled) {
            recyclerView?.let { updateMaxPriority(it) }
        }
        if (oldVisibleToUser && !visibleToUser) {
            recyclerView?.let { updateMaxPriority(it) }
        }
    }

    private fun playMaxPriorityVideo() {
        // No effect when nothing is selected.
        if (maxPriorityIndex >= 0) {
            FwSDK.autoPlayState.videoId = videoFeedAdapter.getVideo(maxPriorityIndex).id
        }
    }

    /**
     * When scrolled, visible and non-empty, starts from the first position clamped to 0 and keeps
     * the highest-priority row whose laid-out width and height are each at least half its measured
     * size. Otherwise it clears the current selection.
     */
    fun updateMaxPriority(recyclerView: RecyclerView) {
        if (scrolled && visibleToUser && videoFeedAdapter.itemCount != 0) {
            // Throws ClassCastException for managers outside the LinearLayoutManager family;
            // GridLayoutManager is a subclass and passes.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstCompletelyVisibleItemPosition = max(0, layoutManager.i1())
            val lastCompletelyVisibleItemPosition = layoutManager.n1()
            val lastViewPosition = lastCompletelyVisibleItemPosition
            val oldIndex = maxPriorityIndex
            maxPriorityIndex = firstCompletelyVisibleItemPosition
            maxPriority = Int.MIN_VALUE
            videoFeedAdapter.getVideo(maxPriorityIndex).autoPlaying = true
            for (i in firstCompletelyVisibleItemPosition..lastViewPosition) {
                var smallerThanHalfVisible = false
                val fullyVisibleRow = layoutManager.t(i)
                if (fullyVisibleRow != null) {
                    val viewLocation = IntArray(2)
                    fullyVisibleRow.getLocationOnScreen(viewLocation)
                    val locationOnScreen = IntArray(2)
                    recyclerView.getLocationOnScreen(locationOnScreen)
                    val viewBottom = fullyVisibleRow.bottom
                    val viewTop = fullyVisibleRow.top
                    val verticalRatio = fullyVisibleRow.bottom - fullyVisibleRow.top
                    // Integer division halves the measured size downward: measured 301 needs 150.
                    val isMoreThanHalfVisibleHeight = verticalRatio >= fullyVisibleRow.measuredHeight / 2

                    val horizontalRatio = fullyVisibleRow.right - fullyVisibleRow.left
                    val isMoreThanHalfVisibleWidth = horizontalRatio >= fullyVisibleRow.measuredWidth / 2
                    smallerThanHalfVisible = isMoreThanHalfVisibleWidth && isMoreThanHalfVisibleHeight
                }

                if (smallerThanHalfVisible) {
                    val video = videoFeedAdapter.getVideo(i)

                    val userPaused = video.isPausedByUser
                    var thisPriority = priorityOf(video.postType)
                    if (userPaused) {
                        // a video paused by the user gets at least priority 1
                        thisPriority = max(thisPriority, 1)
                    }
                    // Strictly greater, so with rows of priority 1, 3 and 4 at positions 2, 3 and
                    // 4 the selection ends at 4, while equal priorities keep the earlier row.
                    if (thisPriority > maxPriority) {
                        videoFeedAdapter.getVideo(maxPriorityIndex).autoPlaying = false
                        maxPriorityIndex = i
                        maxPriority = thisPriority
                        videoFeedAdapter.getVideo(maxPriorityIndex).autoPlaying = true
                    }
                }
            }
            // Rows are refreshed only when the selection moved to a row with positive priority;
            // the old row is unflagged only if the adapter still holds it.
            if (maxPriorityIndex != oldIndex && maxPriority > 0) {
                if (oldIndex >= 0) {
                    if (oldIndex < videoFeedAdapter.itemCount) {
                        videoFeedAdapter.getVideo(oldIndex).autoPlaying = false
                    }
                }
                handler.postDelayed(Runnable {
                    refreshItems(oldIndex)
                }, 75)
            }
            // Publishing the id at 100 ms comes after the 75 ms refresh posted above.
            if (maxPriority > 0) {
                handler.postDelayed(Runnable {
                    playMaxPriorityVideo()
                }, 100)
            }
            return
        }
        // Reset branch for hidden, unscrolled or empty feeds; an index the list no longer reaches
        // is left as is.
        if (maxPriorityIndex >= 0) {
            if (videoFeedAdapter.itemCount > maxPriorityIndex) {
                videoFeedAdapter.getVideo(maxPriorityIndex).autoPlaying = false
                videoFeedAdapter.g(maxPriorityIndex)
                maxPriorityIndex = Int.MIN_VALUE
            }
        }
    }
    /**
     * Collects ids of rows counted visible into sbThumbnail and newly seen ones into videos, then
     * sends them only when every row's thumbnail has loaded.
     */
    fun updateThumbnailImpressions(recyclerView: RecyclerView) {
        if (!attachedToWindow) return
        val videos = ArrayList<FeedVideo>()
        val sbThumbnail = sbThumbnail
        sbThumbnail.setLength(0)
        val list = recyclerView.layoutManager as LinearLayoutManager
        val firstCompletelyVisibleItemPosition = list.m1()
        val lastCompletelyVisibleItemPosition = list.p1()
        var hasImageNotDrawnYet = false
        for (i in firstCompletelyVisibleItemPosition..lastCompletelyVisibleItemPosition) {
            val fullyVisibleRow = list.t(i)
            val thumbnail = fullyVisibleRow?.findViewById<FireworkImageView>(R.id.thumbnail)
            // A row whose thumbnail is still loading sets the pending flag and is not counted in
            // this pass.
            if (fullyVisibleRow != null && thumbnail != null && !thumbnail.imageLoaded) {
                // the image is not loaded yet, so the impressions are reported later
                hasImageNotDrawnYet = true
            } else {
                // rows at least the view model's margin away from both edges count as visible
                val isyThresholdVisible = i >= firstCompletelyVisibleItemPosition + getViewModel().impressionMargin && i < lastCompletelyVisibleItemPosition - getViewModel().impressionMargin
                // With range 3 to 9 and margin 1, positions 4 to 7 qualify by position alone; the
                // edge rows are measured instead.
                if (isyThresholdVisible) {
                    sbThumbnail.append(videoFeedAdapter.getVideo(i).id).append(",")
                    if (!thumbnailImpressions.contains(videoFeedAdapter.getVideo(i).id)) {
                        videos.add(videoFeedAdapter.getVideo(i))
                        thumbnailImpressions.add(videoFeedAdapter.getVideo(i).id)
                    }
                } else {
                    if (fullyVisibleRow != null) {
                        // Clipped to the RecyclerView, so the rect holds only the on-screen part
                        // of the row.
                        val visibleRect = Rect(0, 0, fullyVisibleRow.width, fullyVisibleRow.height)
                        recyclerView.getChildVisibleRect(fullyVisibleRow, visibleRect, null)
                        // Grid managers are always treated as vertical; otherwise the value read
                        // from list decides the axis.
                        val orientation = if (list is GridLayoutManager) RecyclerView.VERTICAL else list.r
                        if (orientation == RecyclerView.VERTICAL) {
                            // Half the height must show: a 400 px row needs 200 px visible.
                            val isyThresholdVisible = visibleRect.height() >= fullyVisibleRow.height / 2
                            if (isyThresholdVisible) {
                                sbThumbnail.append(videoFeedAdapter.getVideo(i).id).append(",")
                                if (!thumbnailImpressions.contains(videoFeedAdapter.getVideo(i).id)) {
                                    videos.add(videoFeedAdapter.getVideo(i))
                                    thumbnailImpressions.add(videoFeedAdapter.getVideo(i).id)
                                }
                            }
                        } else {
                            val issxThresholdVisible = visibleRect.width() >= fullyVisibleRow.width / 2
                            if (issxThresholdVisible) {
                                sbThumbnail.append(videoFeedAdapter.getVideo(i).id).append(",")
                                if (!thumbnailImpressions.contains(videoFeedAdapter.getVideo(i).id)) {
                                    videos.add(videoFeedAdapter.getVideo(i))
                                    thumbnailImpressions.add(videoFeedAdapter.getVideo(i).id)
                                }
                            }
                        }
                    }
                }
            }
        }
        // strip last one
        if (sbThumbnail.isNotEmpty()) {
            sbThumbnail.setLength(sbThumbnail.length - 1)
        }

        // A pass with any loading thumbnail sends nothing, even for rows whose images are ready.
        if (videos.size > 0) {
            if (!hasImageNotDrawnYet) {
                sendEvent("feed:create_thumbnail_impression", embedInstance, videos, null)

                embedInstance?.reportThumbnailImpressions(videos)
            }
        }
        if (hasImageNotDrawnYet) {
            // Rows counted in this pass were not sent, so they are left for the retry to report.
            videos.forEach { thumbnailImpressions.remove(it.id) }
            // Repeats every second until all thumbnails load, the view detaches, or job is
            // cancelled.
            tryReportingLater(recyclerView)
        }
    }

    /**
     * Cancels any pending retry so only the newest runs, then re-runs the pass after 1000 ms on
     * the main thread.
     */
    fun tryReportingLater(recyclerView: RecyclerView) {
        reportThumbnailJob?.cancel()
        reportThumbnailJob = launch {
            delay (1000)
            updateThumbnailImpressions(recyclerView)
        }
    }

    /**
     * Expects an index the adapter still holds; afterwards no row is selected.
     */
    fun resetPriority(oldIndex: Int) {
        videoFeedAdapter.getVideo(oldIndex).autoPlaying = false
        videoFeedAdapter.g(oldIndex)
        maxPriorityIndex = Int.MIN_VALUE
    }

    /**
     * ad 4, featured 3, demo 2, null 1, anything else 0; since publishing for autoplay needs
     * priority above 0, an unknown type qualifies only if the user paused it.
     */
    fun priorityOf (postType: String?): Int {
        return when (postType) {
            "featured" -> 3
            "demo" -> 2
            "ad" -> 4
            null -> 1
            else -> 0
        }
    }

    /**
     * Starts every payload with app_context_type and the embed's context, then adds fields by
     * event name; unknown names and a null thumbnail list are tracked with only those base fields.
     */
    fun sendEvent(eventName: String, embedInstance: EmbedInstance?, videos: ArrayList<FeedVideo>?, viewportVideoIds: String?) {
        val json = JSONObject()
        json.put("app_context_type", "embed_grid")
        // org.json removes a key put with null, so context is left out when there is no embed.
        json.put("context", embedInstance?.let { it.buildContext(it.source) })
        when (eventName) {
            "feed:click_video" -> {
                json.put("oauth_app_uid", FwSDK.oauthAppUid)
                json.put("presentation", embedInstance?.presentation)
                if (videos != null) {
                    // Only the first video in the list is described.
                    val video = videos!![0]
                    json.put("_video_id", video.id)
                    if (video.variant != null) {
                        json.put("variant", video.variant)
                    }
                    val posters = video.posters
                    val jpgPosters = posters?.filter { it.format == "jpg" }
                    // The poster id comes from the first jpg poster and is left out when there are
                    // no jpg posters.
                    if (!(posters.isNullOrEmpty() || jpgPosters.isNullOrEmpty())) {
                        json.put("_video_poster_id", jpgPosters?.firstOrNull()?.id)
                    }
                }
                if (viewportVideoIds != null) {
                    json.put("_viewport_video_ids", viewportVideoIds)
                }
            }
            "feed:scroll_videos",
            "feed:scroll_end_videos" -> {
                json.put("oauth_app_uid", FwSDK.oauthAppUid)
                json.put("presentation", embedInstance?.presentation)
                if (viewportVideoIds != null) {
                    json.put("_viewport_video_ids", viewportVideoIds)
                }
            }
            "feed:create_feed_impression" -> {
                json.put("oauth_app_uid", FwSDK.oauthAppUid)
                json.put("presentation", embedInstance?.presentation)
            }
            "feed:create_thumbnail_impression" -> {
                if (videos != null) {
                    val jsonArray = JSONArray()
                    for (video in videos) {
                        val vo =  JSONObject()
                        vo.put("_video_id", video.id)
                        // A null variant leaves the key out, since put removes keys set to null.
                        vo.put("variant", video.variant)
                        val posters = video.posters
                        val jpgPosters = posters?.filter { it.format == "jpg" }
                        if (!jpgPosters.isNullOrEmpty()) {
                            val poster = jpgPosters?.firstOrNull()
                            poster?.id?.let { vo.put("_video_poster_id", it) }
                        }

                        jsonArray.put(vo)
                    }
                    if (jsonArray.length() > 0) {
                        json.put("videos", jsonArray)
                        json.put("oauth_app_uid", FwSDK.oauthAppUid)
                        json.put("presentation", embedInstance?.presentation)
                    } else {
                        // An empty list returns before tracking, so no thumbnail event is sent.
                        return
                    }
                }
            }
        }
        FwSDK.trackEvent (eventName, embedInstance, json)
    }
}
