/*
 * Hosts a swipeable, full-screen video feed in a ViewPager and keeps it in step with a feed
 * source, an embed instance and an auto-play timer. Two LiveData flags, one set when loadFeed
 * creates the embed instance and one when the view is built, are combined so that onFeedReady runs
 * only once both have happened, in either order. onFeedReady then subscribes to player events and
 * fills the adapter from cached videos or a fresh load. Each page selection goes through
 * requestPage, which notifies the embed instance and decides whether to fetch more videos.
 * Lifecycle callbacks pause and resume the feed and release views, subscriptions, pending handler
 * posts and coroutines.
 */
package com.velsalin.fireworklibrary.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.MobileAds
import com.velsalin.fireworklibrary.FwSDK
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import video.player.common.PlayerRegistry
import video.player.common.event.EventType
import video.player.core.AnalyticsEvent
import video.player.core.AutoPlayConfig
import video.player.core.EmbedInstance
import video.player.core.FeedType
import video.player.core.R
import video.player.core.adapter.FeedPagerAdapter
import video.player.core.feed.PlayerGestureListener
import video.player.core.feed.VideoFeed
import video.player.core.feed.VideoFeedRegistry
import video.player.core.model.FeedState
import video.player.core.model.PlayerEvent

class FireworkPlayerFragment : Fragment(), CoroutineScope {
    /**
     * Coroutines launched here run on the main dispatcher under parentJob, so cancelling parentJob
     * in onDestroy cancels any load still in flight.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + parentJob

    private var lastSingleTap: Long = Long.MIN_VALUE
    internal var videoFeed: VideoFeed? = null
    internal var currentPos: Int = defaultZero
    private var feedId: Int = 0
    internal val adapter by lazy {
        FeedPagerAdapter(childFragmentManager)
    }
    internal var embedInstance: EmbedInstance? = null
    /**
     * Int.MIN_VALUE marks that no page has been selected yet, which onPageSelected uses to tell
     * the first selection from a swipe.
     */
    internal var lastPosition: Int = Int.MIN_VALUE
    private var enablePreroll = false
    internal val handler = Handler(Looper.getMainLooper())
    private var enableShare: Boolean = true
    /**
     * Index of the last page that started a feed load; requestPage compares new indexes against
     * it.
     */
    internal var lastRequestIndex = 0
    /**
     * Previous value of lastRequestIndex, put back by setLiveFeed when a load fails or hits the
     * end, so the next request tries again.
     */
    internal var resetPosition: Int = 0
    private var destroySession = true
    private var gestureDetector: GestureDetector? = null

    private val initializedLiveData = MutableLiveData<Boolean>()
    private val inflatedLiveData = MutableLiveData<Boolean>()
    private val parentJob = Job()

    /**
     * Each source latches its flag: once a true arrives, a later false does not clear it. The
     * mediator turns true only after both sources have sent true, and onFeedReady reacts to that.
     */
    private val mediatorLiveData = MediatorLiveData<Boolean>().also { mediator ->
        var initialized = false
        var inflated = false
        mediator.addSource(initializedLiveData) { init ->
            if (init) initialized = true
            combineReady(mediator,initialized, inflated)
        }
        mediator.addSource(inflatedLiveData) { inf ->
            if (inf) inflated = true
            combineReady(mediator,initialized, inflated)
        }
    }

    private var lastPlayingPosition = 0
    private var disposable: Disposable? = null
    private var autoPlayDisposable: Disposable? = null

    private var rootView: View? = null
    private var errorView: TextView? = null
    private var viewPager: FireworkViewPager? = null

    private var tooltipConstraintLayout: ConstraintLayout? = null

    companion object {
        const val defaultZero = 0
    }

    // Ready only once the feed is initialized and the view is inflated.
    private fun combineReady(mediator: MediatorLiveData<Boolean>, initialized: Boolean, inflated: Boolean) {
        mediator.value = initialized && inflated
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is not passed to the superclass, so child fragments are not restored from
        // it.
        super.onCreate(null)
        retainInstance = false

        val savedFeedId = savedInstanceState?.getInt("feed_id", feedId) ?: feedId

        // The arguments win over saved state, and saved state wins over the field: with argument 7
        // and saved 3 feedId becomes 7; with no arguments it becomes 3.
        feedId = arguments?.getInt("feed_id", savedFeedId) ?: savedFeedId

        activity?.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.fw_player_background, null)))

    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("play_feed", adapter.videos)
        outState.putInt("current_position", adapter.currentPosition)
        outState.putInt("feed_id", feedId)
    }

    /**
     * Remembers the page on screen for onResume; the negative index makes requestPage stop the
     * auto-play timer.
     */
    override fun onPause() {
        super.onPause()
        lastPlayingPosition = adapter.currentPosition
        requestPage(-1)
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the adapter if the pager has none, then replays the remembered page; -1 is
        // stored afterwards and onPause overwrites it before the next resume.
        if (viewPager?.adapter == null) viewPager?.adapter = adapter
        if (adapter.videos.size > 0) {
            requestPage(lastPlayingPosition)
            lastPlayingPosition = -1
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Observed with this fragment as lifecycle owner, so onFeedReady is called only while the
        // fragment is started and stops on destroy.
        mediatorLiveData.observe(this,Observer { isReady -> onFeedReady(isReady) })
    }

    /**
     * Any negative index only cancels the auto-play timer. Otherwise index must be inside
     * adapter.videos, because it is read from that list directly.
     */
    fun requestPage(index: Int) {
        if (index < 0) {
            FwSDK.autoPlayTimer().cancel()
            return
        }
        adapter.setRequestIndex(index)
        embedInstance?.onVideoRequested(index,adapter.videos[index])

        // A load is skipped when the index is at most two past lastRequestIndex and is not the
        // last video. With lastRequestIndex 0 and 10 videos, index 2 returns early, index 3 loads,
        // and index 9 always loads; moving backwards also returns early unless the last video is
        // requested.
        val isCloseToEnd = (index - lastRequestIndex <= 2) && index != adapter.videos.size - 1
        if (isCloseToEnd) return

        // The load runs asynchronously, and the two counters are moved right after it is launched;
        // if it fails, resetPosition lets setLiveFeed roll lastRequestIndex back.
        setLiveFeed()
        resetPosition = lastRequestIndex
        lastRequestIndex = index
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val orientationDefined = FwSDK.playerOrientation()
        // A player orientation of 1 locks landscape; any other value locks portrait.
        activity!!.requestedOrientation = if (orientationDefined == 1) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fw_fragment_firework_player, container, false).also {
            errorView = it.findViewById(R.id.error_view)
            viewPager = it.findViewById(R.id.view_pager)
            tooltipConstraintLayout = it.findViewById(R.id.tooltipLayout)
        }
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewPager?.setPagingEnabled(true)

        // State saving is off and only one neighbouring page on each side stays in memory.
        viewPager?.isSaveEnabled = false
        viewPager?.offscreenPageLimit = 1
        viewPager?.adapter = adapter

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Swipe events are reported with lastPosition, the video being left, not the one
                // arriving; only a forward swipe or the first selection starts a new video view.
                if (lastPosition != Int.MIN_VALUE) {
                    if (position > lastPosition) {
                        embedInstance?.setSwipeDirection("next")
                        sendVideoEvent("video_player:next_video", lastPosition)
                        embedInstance?.beginVideoView()
                    } else {
                        embedInstance?.setSwipeDirection("prev")
                        sendVideoEvent("video_player:previous_video", lastPosition)
                    }
                    embedInstance?.setPlayTrigger("swipeplay")
                } else {
                    embedInstance?.beginVideoView()
                    embedInstance?.setSwipeDirection("first")
                }
                lastPosition = position
                embedInstance?.setCurrentIndex(position)
                // The page request is posted 100 ms later on the handler; onDestroy removes any
                // post that has not yet run.
                handler.postDelayed({ requestPage(position) }, 100)
            }

        })
        // Marks the view as inflated, which together with loadFeed makes the feed ready.
        inflatedLiveData.value = true

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val alreadyDisplayed = pref.getBoolean("has_displayed_tooltip", false)
        // The tooltip appears at most once per install: the flag is written at once, before the
        // delayed showTooltip runs.
        if (alreadyDisplayed) {
            tooltipConstraintLayout?.visibility = View.GONE
        } else {
            handler.postDelayed({ showTooltip()}, 200)
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean("has_displayed_tooltip", true)
            editor.apply()
        }

        val widthPixel = context?.resources?.displayMetrics?.widthPixels
        // Taps are judged against a third of the screen width, for example 360 px on a 1080 px
        // wide screen, or 500 when no display metrics are available.
        val SLOP = if (widthPixel == null) 500 else widthPixel / 3
        lastSingleTap = System.currentTimeMillis()

        gestureDetector = GestureDetector(context, PlayerGestureListener(this@FireworkPlayerFragment, SLOP))
        // forwardTouch returns false, so the gesture detector only watches touches and the pager
        // still handles swipes.
        viewPager?.setOnTouchListener { v, event -> forwardTouch(v, event) }
    }

    private fun showTooltip() {
        // The tooltip stays hidden when the page on screen is the preroll position.
        if (enablePreroll && currentPos == viewPager?.currentItem) return
        tooltipConstraintLayout?.visibility = View.VISIBLE
    }

    /**
     * Public entry point: keeps the session alive through onDestroy and loads the feed from the
     * registry. The embed instance and the auto-play subscription are created only on the first
     * call; a later call with another id changes the feed but keeps the existing embed instance.
     */
    fun loadFeed(feedId: Int) {
        destroySession = false
        this.feedId = feedId
        videoFeed = VideoFeedRegistry.feedFor(feedId)
        if (embedInstance == null) {
            embedInstance = FwSDK.createEmbedInstance(feedId).also {
                        adapter.embedInstance = it
                        enablePreroll = adapter.isPrerollAt(currentPos)
                        errorView?.visibility = View.GONE
                        // Second readiness flag; if the view already exists this triggers
                        // onFeedReady.
                        initializedLiveData.value = true

                        if (AutoPlayConfig.isEnabled()) {
                            // Timer completions are delivered on the main thread to
                            // advanceAutoPlay.
                            autoPlayDisposable = FwSDK.autoPlayTimer()
                                .completedPositions()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    advanceAutoPlay(it)
                                }
                        }
                        it.setAuthState(0)
                        it.setConnectionState(0)
                    }
        }
        // Initialize the ads SDK only when the app declares an ads application id.
        context?.also {
            // The ads library is initialized only when the app manifest defines the ads
            // application id meta-data.
            val ai = it.packageManager.getApplicationInfo(
                it.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            val myApiKey = bundle?.get("com.google.android.gms.ads.APPLICATION_ID")
            if (myApiKey != null) {
                MobileAds.initialize(it)
            }
        }
    }

    private fun forwardTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector?.onTouchEvent(event)
        return false
    }

    private fun onPlayerEvent(event: PlayerEvent) {
        // An ad video whose frequency is capped and whose id was already impressed is dropped by
        // clearing the pending flag; in every other case it is inserted into the pager. All other
        // events go to the adapter.
        if (event.type == EventType.VIDEO_AD) {
            FwSDK.pendingAdVideo()?.apply {
                val shouldShow = embedInstance?.config()?.isAdFrequencyCapped() == true
                val impressed = embedInstance?.impressedIds()?.contains(id) == true
                if (shouldShow && impressed) {
                    embedInstance?.setAdPending(false)
                } else {
                    adapter.insertVideo(this)
                }
            }
        } else {
            adapter.handleEvent(event)
        }
    }

    private fun advanceAutoPlay(position: Int?) {
        // Returns early when there is no activity, or when the activity is both destroyed and
        // finishing.
        if (activity?.isDestroyed != false && activity?.isFinishing != false) return

        // Only a completion for the page on screen advances, so a stale completion cannot skip
        // ahead. For example, completion 4 with page 4 showing scrolls smoothly to page 5.
        if (position == viewPager?.currentItem) {
            viewPager?.setCurrentItem(viewPager?.currentItem!! + 1, true)
        }
    }

    private fun onFeedReady(isReady: Boolean?) {
        if (isReady == true) {
            // The previous subscription is disposed first so that repeated ready signals do not
            // deliver each player event twice.
            disposable?.dispose()
            disposable = embedInstance?.playerEvents()?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(
                Schedulers.io())?.subscribe {
                onPlayerEvent(it)
            }
            val currentList = videoFeed?.cachedVideos()
            // Cached videos are shown at once and the current page is requested from a coroutine
            // on the main dispatcher; with no cache a live load is started instead.
            if (currentList != null && currentList.isNotEmpty()) {
                adapter.setVideos(currentList)
                currentPos = Math.max(0,currentPos)
                launch {
                    requestCurrentPage()
                }
            } else {
                setLiveFeed()
            }
        }
    }

    internal fun setLiveFeed() {
        // Runs on the SDK feed dispatcher. Failed, End and any other state give no list and put
        // lastRequestIndex back to resetPosition; End also marks the adapter as finished.
        launch(FwSDK.feedDispatcher()) {
            val newList = videoFeed?.load(2)?.let {
                when (it) {
                    is FeedState.Loaded -> {
                        it.videos
                    }
                    is FeedState.Failed -> {
                        FwSDK.trackEvent(AnalyticsEvent.LoadingContentFailed, adapter.videos.size.toString())
                        lastRequestIndex = resetPosition
                        null
                    }
                    is FeedState.End -> {
                        adapter.setEndOfFeed(true)
                        lastRequestIndex = resetPosition
                        null
                    }
                    else -> {
                        lastRequestIndex = resetPosition
                        null
                    }
                }
            }
            // When the adapter already holds videos, the new list replaces them in place and the
            // current page stays. On the first load the list is set, the pager jumps to currentPos
            // without animation and that page is requested.
            if (newList != null && adapter.videos.size > 0) {
                adapter.replaceVideos(ArrayList(newList))
                FwSDK.trackEvent(AnalyticsEvent.ContentLoaded, adapter.videos.size.toString())
                adapter.notifyDataSetChanged()
            } else {
                newList?.also {
                    adapter.setVideos(it)
                    currentPos = Math.max(0,currentPos)
                    viewPager?.setCurrentItem(currentPos, false)
                    requestPage(currentPos)
                }
            }
        }
    }

    private fun requestCurrentPage() {
        // Without a feed the index is -1, so requestPage only cancels the auto-play timer.
        val requestIndex = videoFeed?.let { currentPos } ?: -1
        requestPage(requestIndex)
    }

    internal fun sendVideoEvent(eventName: String, position: Int) {
        // Negative or out-of-range positions send nothing, which also covers the Int.MIN_VALUE
        // sentinel.
        if (position < 0) return
        if (adapter.videos.size > position) {
            val jsonObject = JSONObject()
            jsonObject.put("_video_id", adapter.videos[position].id ?: "")
            jsonObject.put("variant", adapter.videos[position].variant ?: "")
            jsonObject.put("oauth_app_uid", FwSDK.oauthAppUid())
            jsonObject.put("app_context_type", "embed_player")
            val context = embedInstance?.feedType()
            // The feed context falls back to DISCOVER when the embed instance reports no feed
            // type.
            val contextValue = embedInstance?.contextName(context ?: FeedType.DISCOVER)
            jsonObject.put("context", contextValue)

            if (eventName == "video_player:dismiss") {
                // An empty dismiss source counts as a back press and any other value as a close
                // click; the source is reset afterwards so the next dismiss starts empty.
                val dismiss_action = if (embedInstance?.dismissSource().isNullOrEmpty()) "back"
                else "click_x"
                jsonObject.put("dismiss_action", dismiss_action)
                embedInstance?.setDismissSource("")
            }
            FwSDK.sendComponentEvent(eventName, embedInstance, jsonObject)
        }
    }

    /**
     * Drops view references and detaches the adapter before releasing it, clears the impressed ad
     * ids so ads can show again, and clears the global current player.
     */
    override fun onDestroyView() {
        errorView = null
        rootView = null
        viewPager?.setOnTouchListener(null)
        viewPager?.adapter = null
        adapter.release()
        embedInstance?.impressedIds()?.clear()
        PlayerRegistry.current = null

        super.onDestroyView()
    }

    override fun onDestroy() {
        // Removes delayed page requests and tooltip posts so none run on a destroyed fragment; the
        // subscriptions and parentJob are then ended, which also cancels running feed loads.
        handler.removeCallbacksAndMessages(null)
        if (destroySession) {
            embedInstance?.apply {
            }
        }

        autoPlayDisposable?.dispose()
        disposable?.dispose()
        parentJob.takeUnless { it.isCancelled }?.cancel()
        super.onDestroy()
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        val ta = context.obtainStyledAttributes(
            attrs,
            R.styleable.FireworkFeed
        )
        ta.recycle()
    }
}
