/*
 * A FrameLayout that wraps a PlayerView child and builds, drives and tears down a player for one
 * URL. Content takes one of two paths: plain playback through a cached data-source factory, or
 * ad-tagged playback through an IMA ads loader. setUrl (or setImaUrl for ads) comes before
 * preparePlayer, and preparePlayer builds a player only while exoPlayer is null. The view takes
 * its own player, ad and audio-focus callbacks; it retries after one kind of error and releases
 * after others. In frameless mode it subscribes a module to a shared observable and rescales
 * itself through cal for the current rotation, and releasePlayer and releaseFrameless undo all of
 * this when the view is detached.
 */
package com.velsalin.fireworkplayer

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Surface
import android.widget.FrameLayout

import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView

import d.c.b.c.a1
import d.c.b.c.g2.a.c_2
import d.c.b.c.h2.f_2
import d.c.b.c.i2.u
import d.c.b.c.l0
import d.c.b.c.l1
import d.c.b.c.m2.j0
import d.c.b.c.n0
import d.c.b.c.o0
import d.c.b.c.p2.c0
import d.c.b.c.q2.l_2
import d.c.b.c.q2.p
import d.c.b.c.q2.q
import d.c.b.c.q2.s
import d.c.b.c.r2.g_2
import d.c.b.c.s2.x
import d.c.b.c.v1
import d.c.c.b.t
import d.d.d.e_2

import i.y

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.Objects

import kotlin.math.abs

/**
 * Firework Player of Extended from ExoPlayer.
 * ----------
 * @property viewContext Context the view was created with
 * @property orientationListener Called (once) if video views orientation is greater or less 75 degree from origin
 * @property contentPauseRequested ad playback status
 */
class FireworkExoPlayer : FrameLayout, l1.b_2, x, AudioManager.OnAudioFocusChangeListener,
        AdEvent.AdEventListener {
    /**
     * Stored by the three-argument constructor, which both shorter constructors delegate to;
     * preparePlayer builds its player and frameless module from this context's application
     * context.
     */
    val viewContext: Context
    /**
     * Set to null right after applyRotation notifies it, so a listener is called at most once.
     */
    private var orientationListener: OrientationListener? = null
    /**
     * Set on CONTENT_PAUSE_REQUESTED and cleared on CONTENT_RESUME_REQUESTED; while it is true, a
     * COMPLETED ad event does not report onAdEnded.
     */
    var contentPauseRequested = false

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(viewContext: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(viewContext, attrs, defStyleAttr) {
        this.viewContext = viewContext
    }

    /**
     * Null until preparePlayer builds a player and again after releasePlayer; while it is
     * non-null, preparePlayer only passes bPlay to it, so a new URL is played only after
     * releasePlayer, which setUrl calls when the URL changes.
     */
    var exoPlayer: v1? = null

    @Suppress("DEPRECATION")
    private lateinit var playerView: PlayerView
    /**
     * Built by setUrl only when d.d.c.c_2.a holds a cache; when it is null, the plain path of
     * preparePlayer creates no media source and sets no media on the player.
     */
    private var dataSourceFactory: l_2.a? = null
    /**
     * Non-null only after setUrl has run; preparePlayer takes null here as the sign to call setUrl
     * with srcUrl first.
     */
    private var bandwidthMeter: q? = null
    var adsLoader: c_2? = null
    /**
     * Chooses the ads-loader branch in preparePlayer; setImaUrl or setImaAd sets it and
     * releasePlayer resets it to false.
     */
    private var imaAd = false
    var adListener:AdListener?=null
    var srcUrl: String? = null
    /**
     * Last play request given to preparePlayer; it is applied again when the player reports state
     * 3 and is checked before an error retry.
     */
    var bPlay = false
    var bFrameless = false
    var revealType = ""
    var lockTime: Long = 0
    /**
     * Last angle in degrees from applyRotation; updateScale converts it to radians for cal.a.
     */
    var degree = 0f
    /**
     * Read from the display when frameless mode starts and used by rotateVector to remap x and y.
     */
    var displayRotation = 0
    var autoPlay = false
    var autoPlayFrameless = false
    private var volume = 1f
    /**
     * Taken at construction and restored by setUrl when non-zero; updateScale takes the current
     * scale again if either value is 0.
     */
    var originalScaleX = scaleX
    var originalScaleY = scaleY
    var originalAngel = rotation

    // Load control that uses minBufferMs as the minimum buffer
    @Suppress("unused")
    private val loadControl: l0 by lazy {
        val allocator = p(true, 65536)
        c0.g(true)
        val minBuffer = minBufferMs /* millis */
        c0.g(true)
        l0.a(3000, 0, "bufferForPlaybackMs", "0")
        l0.a(3000, 0, "bufferForPlaybackAfterRebufferMs", "0")
        l0.a(minBuffer, 3000, "minBufferMs", "bufferForPlaybackMs")
        l0.a(minBuffer, 3000, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        l0.a(5000, minBuffer, "maxBufferMs", "minBufferMs")
        c0.g(true)
        l0(allocator, minBuffer, 5000, 3000, 3000, -1, false, 0, false)
    }
    /**
     * Falls back to 1080, and videoWidth below to 1920, while the player or its r is null, so
     * scaling before a format is known assumes a 1920x1080 video.
     */
    private val videoHeight: Int
        get() {
            return if (exoPlayer?.r != null) exoPlayer!!.r.s else 1080
        }
    private val videoWidth: Int
        get() {
            return if (exoPlayer?.r != null) exoPlayer!!.r.r else 1920
        }
    /**
     * Shared by applyRotation and updateScale; both set its e to 1 before calling a.
     */
    val cal = e_2()
    /**
     * Result of the last updateScale call, stored even when it falls outside (0, 100) and is not
     * applied.
     */
    var defaultScale = 1.0
    /**
     * Subscription made for frameless mode in preparePlayer; releaseFrameless calls its d before
     * dropping the module.
     */
    private var disposable: f.b.m.b_2? = null
    var framelessModule: d.d.d.c_2? = null

    @Suppress("unused")
    private fun rotateVector(vector: FloatArray): FloatArray {
        val rotatedVector = floatArrayOf(vector[0], vector[1], vector[2])
        display?.let { display ->
            when (displayRotation) {
                Surface.ROTATION_90 -> {
                    rotatedVector[0] = -vector[1]
                    rotatedVector[1] = vector[0]
                }
                Surface.ROTATION_180 -> {
                    rotatedVector[0] = -vector[0]
                    rotatedVector[1] = -vector[1]
                }
                Surface.ROTATION_270 -> {
                    rotatedVector[0] = vector[1]
                    rotatedVector[1] = -vector[0]
                }
            }
        }
        return rotatedVector
    }

    @Suppress("unused")
    private fun applyRotation(degree: Float, newLeft: Float) {
        if (abs(degree) > 75) {
            orientationListener?.onOrientationChanged()
            orientationListener = null
        }

        this.degree = degree
        cal.e = 1
        val scale = cal.a(width, height, videoWidth, videoHeight,
                degree / 180.0 * Math.PI).toFloat()


        // A result outside the open range (0, 100) keeps the previous scale; NaN fails both
        // comparisons and is skipped too.
        if (0 < scale && scale < 100) {
            this.scaleX = scale
            this.scaleY = scale
        }


        this.rotation = degree
        if (framelessModule != null && framelessModule?.h == true) {
            this.translationX = newLeft
        }

    }

    /**
     * Clears the module's a and drops the module, so the next frameless preparePlayer builds a new
     * module and a new subscription.
     */
    private fun releaseFrameless() {
        disposable?.d()
        framelessModule?.a = null
        framelessModule = null
    }

    /**
     * Gives for example AndroidSdkVideoPlayback/1.2 (Linux;Android 11) ExoPlayerLib/2.13.3; a
     * missing package leaves the version as ?, and a null versionName is joined in as the text
     * null.
     */
    private fun getUserAgent(context: Context): String {
        val applicationContext = context.applicationContext
        var version: String? = "?"
        try {
            val packageName = applicationContext.packageName
            val info = applicationContext.packageManager.getPackageInfo(packageName, 0)
            version = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // The version stays "?".
        }
        return ("AndroidSdkVideoPlayback/" + version + " (Linux;Android "
                + Build.VERSION.RELEASE + ") ExoPlayerLib/2.13.3")
    }

    /**
     * With frameless mode and play true, it creates the frameless module and subscription once;
     * otherwise it releases them. It then passes bPlay to an existing player, or builds one for
     * srcUrl, calling setUrl first if the bandwidth meter is missing and choosing the plain or ad
     * branch from imaAd.
     */
    fun preparePlayer(play: Boolean) {
        bPlay = play
        if (bFrameless && play) {
            //bFrameless,bPlaying
            if (framelessModule == null) {
                val viewSource = this
                val module = d.d.d.c_2(viewContext.applicationContext)
                framelessModule = module
                val applicationContext = viewContext.applicationContext
                if (applicationContext != null) {
                    // Creates the shared provider in d.d.c.d_2.c lazily while holding the lock on
                    // d_4, so concurrent callers get the same instance.
                    val provider = synchronized(d.d.c.d_2.d_4) {
                        var instance = d.d.c.d_2.c
                        if (instance == null) {
                            instance = d.d.c.d_2(null)
                            d.d.c.d_2.c = instance
                        }
                        instance
                    }
                    // The first caller's application context is stored on the provider, and later
                    // calls keep it.
                    val observable = synchronized(provider) {
                        if (provider.g_4 == null) {
                            provider.g_4 = applicationContext
                        }
                        provider.h
                    }
                    disposable = observable.e(d.d.c.a(module, viewSource), f.b.q.b.a.d,
                            f.b.q.b.a.b, f.b.q.e.a.d_2.INSTANCE)
                }

                if (display != null) {
                    displayRotation = this.display.rotation
                }

                // Scales for an assumed 1920x1080 video; when the player reaches state 3, A scales
                // again from the player's own values.
                updateScale(1920, 1080)

            }
        } else {
            releaseFrameless()
        }

        val currentPlayer = exoPlayer
        if (currentPlayer != null) {
            currentPlayer.v(bPlay)
        } else {
            if (bandwidthMeter == null) {
                // A null srcUrl passes an empty string, which setUrl ignores, so bandwidthMeter
                // stays null.
                setUrl(srcUrl?: "")
            }

            srcUrl?.let { srcUrl ->
                if (srcUrl.isNotEmpty()) {
                    val uri = Uri.parse(srcUrl)
                    if (!imaAd) {
                        val renderFactory = n0(viewContext.applicationContext)
                        val builder = v1.b_2(viewContext.applicationContext, renderFactory, f_2())
                        val trackSelectionFactory = d.c.b.c.o2.d_2.b_2()
                        val trackSelector = d.c.b.c.o2.f_2(viewContext.applicationContext, trackSelectionFactory)
                        // c0.g receives !q_2 before each change to the builder, and q_2 becomes
                        // true just before v1 is built from it, in both branches.
                        c0.g(!builder.q_2)
                        builder.d_4 = trackSelector
                        c0.g(!builder.q_2)
                        builder.q_2 = true
                        val newPlayer = v1(builder)
                        newPlayer.j0()
                        newPlayer.d_4.C(0)
                        // The view registers itself through p and Q; releasePlayer removes it
                        // again through d_4.r and f.remove.
                        newPlayer.p(this)
                        newPlayer.Q(this)
                        playerView.player = newPlayer
                        //scale
                        if (bFrameless || autoPlayFrameless)
                            updateScale(videoWidth, videoHeight)

                        // Gives null when setUrl found no cache, and then no media is set on the
                        // player.
                        val mediaSource = dataSourceFactory?.run {
                            val f: j0.b_2 = j0.b_2(
                                    this, f_2())

                            val mediaItemBuilder = a1.c_2()
                            mediaItemBuilder.b = uri

                            f.a(mediaItemBuilder.a())
                        }

                        mediaSource?.let {
                            newPlayer.j0()
                            Objects.requireNonNull(newPlayer.k)
                            newPlayer.d_4.X(Collections.singletonList(it), true)
                            newPlayer.e()
                        }

                        newPlayer.v(bPlay)

                        // Autoplay passes 0 to g0, the call onAudioFocusChange uses with the
                        // volume, and focus gain also applies a factor of 0 to autoplay views.
                        if (autoPlay) {
                            newPlayer.g0(0f)
                        }
                        exoPlayer = newPlayer
                    } else {
                        // This branch reads neither dataSourceFactory nor bandwidthMeter; it
                        // builds its own data-source factory from the user agent.
                        val context =
                                Objects.requireNonNull(viewContext).applicationContext
                        val builder = c_2.b_2(null)

                        // this is among the configuration arguments; the view is an
                        // AdEvent.AdEventListener, whose onAdEvent passes events on to adListener.
                        adsLoader = c_2(
                                context, d.c.b.c.g2.a.d_2(10000L, -1, -1, true, true, -1, null, null, null,
                                null, null, this, null, null, false), builder, null)


                        val userAgent: String = getUserAgent(viewContext)
                        val dataSourceFactory = s(
                                viewContext, userAgent)

                        val adsMediaSourceFactory: d.c.b.c.m2.s = d.c.b.c.m2.s(dataSourceFactory, f_2())
                        adsMediaSourceFactory.d_4 = d.d.c.b_2(this)
                        adsMediaSourceFactory.e = playerView

                        val playerBuilder = v1.b_2(viewContext, n0(viewContext), f_2())
                        c0.g(!playerBuilder.q_2)
                        playerBuilder.e = adsMediaSourceFactory
                        c0.g(!playerBuilder.q_2)
                        playerBuilder.q_2 = true
                        val adsPlayer = v1(playerBuilder)
                        // exoPlayer is set before the loader receives it through o, and
                        // releasePlayer later calls o(null).
                        exoPlayer = adsPlayer

                        adsPlayer.p(this)

                        playerView.player = exoPlayer
                        adsLoader!!.o(exoPlayer)
                        val mediaItemBuilder = a1.c_2()
                        mediaItemBuilder.b = uri
                        mediaItemBuilder.s = uri
                        mediaItemBuilder.t = null
                        val mediaItem = mediaItemBuilder.a()
                        exoPlayer?.run {
                            this.j0()
                            Objects.requireNonNull(this.k)
                            this.d_4.b(Collections.singletonList(mediaItem))
                        }
                        exoPlayer?.e()
                        // The ad path starts with v(false), and the v(bPlay) after both branches
                        // then applies the requested play state.
                        exoPlayer?.v(false)
                    }
                }

            }


            // When srcUrl was null or empty, exoPlayer is still null and this line does nothing.
            exoPlayer?.v(bPlay)
        }
    }

    /**
     * Removes listeners, ad loaders and views in order and sets every player-side field to null,
     * so the next preparePlayer starts again through setUrl; adListener is dropped as well and
     * must be set again.
     */
    fun releasePlayer() {
        adListener=null
        // The ads loader's player is cleared before its ad tag loaders are released and both maps
        // are emptied.
        adsLoader?.o(null)

        adsLoader?.run {
            l?.let { player ->
                player.r(this)
                l = null
                m()
            }
            j = null
            for (adTagLoader in f.values) {
                adTagLoader.L()
            }
            f.clear()
            for (adTagLoader in e.values) {
                adTagLoader.L()
            }
            e.clear()
        }
        // imaAd goes back to false, so replaying with ads needs setImaUrl or setImaAd again.
        imaAd = false
        exoPlayer?.d_4?.r(this@FireworkExoPlayer)
        exoPlayer?.f?.remove(this@FireworkExoPlayer)
        // h0(false) runs before X, and the field is set to null afterwards, so preparePlayer
        // builds a new player next time.
        exoPlayer?.h0(false)
        exoPlayer?.X()
        exoPlayer = null
        playerView.player = null
        dataSourceFactory = null
        bandwidthMeter = null
        orientationListener = null
        adsLoader = null
    }

    /**
     * Computes defaultScale from the view size, the given video size and degree in radians,
     * applying it only inside (0, 100); a zero original scale is first replaced by the current
     * one, so setUrl can restore it later.
     */
    fun updateScale(videoWidth: Int, videoHeight: Int) {
        if (originalScaleX == 0f) originalScaleX = scaleX
        if (originalScaleY == 0f) originalScaleY = scaleY

        cal.e = 1

        defaultScale = cal.a(width, height, videoWidth, videoHeight,
                degree * Math.PI / 180)

        if (0 < defaultScale && defaultScale < 100) {
            scaleX = defaultScale.toFloat()
            scaleY = defaultScale.toFloat()
        }
    }


    /**
     * Ignores null or empty input, and releases the player only when a different URL replaces a
     * non-null one. It then resets frameless state, scale and rotation, and rebuilds the bandwidth
     * meter and data-source factory that preparePlayer reads.
     */
    fun setUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        if (url != srcUrl && srcUrl != null) {
            releasePlayer()
        }

        srcUrl = url
        releaseFrameless()
        if (originalScaleX != 0f) scaleX = originalScaleX
        if (originalScaleY != 0f) scaleY = originalScaleY
        rotation = 0f
        val userAgent: String = getUserAgent(context.applicationContext)

        val applicationContext = context.applicationContext
        val meterContext = applicationContext?.applicationContext

        // Uses the network's ISO country code in upper case, falling back to the default locale's
        // country when the code is empty or the service is missing.
        val telephonyManager = applicationContext
                ?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

        var countryCode = telephonyManager?.networkCountryIso
        if (applicationContext != null && telephonyManager != null && !TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode?.toUpperCase(Locale.US)
        } else {
            val defaultCountryCode: String? = Locale.getDefault().country
            countryCode = defaultCountryCode?.toUpperCase(Locale.US)
        }
        // An unknown country gets the empty default, which is replaced by a list of five 2s, so
        // each of the five lookups below has an index.
        var defaultInitialBitrateCountryCode: t<*> = q.a_4.e.get(countryCode) ?: d.c.c.b.n0.d_4
        if (defaultInitialBitrateCountryCode.isEmpty()) {
            defaultInitialBitrateCountryCode = t.t(2, 2, 2, 2, 2)
        }

        // Keys 0, 2, 3, 4, 5, 9 and 7 each get a value, and key 7 repeats the lookup for key 2;
        // with the fallback list, keys 2 through 9 all read index 2 of their tables.
        val initialBitrates = HashMap<Int, Long>(6)
        initialBitrates[0] = 1000000L
        initialBitrates[2] = q.b.get(defaultInitialBitrateCountryCode[0] as Int) as Long
        initialBitrates[3] = q.c.get(defaultInitialBitrateCountryCode[1] as Int)
        initialBitrates[4] = q.d_4.get(defaultInitialBitrateCountryCode[2] as Int)
        initialBitrates[5] = q.e.get(defaultInitialBitrateCountryCode[3] as Int)
        initialBitrates[9] = q.f.get(defaultInitialBitrateCountryCode[4] as Int)
        initialBitrates[7] = q.b.get(defaultInitialBitrateCountryCode[0] as Int) as Long

        // The meter is stored here before the HTTP helper below receives it.
        bandwidthMeter = q(meterContext, initialBitrates, 2000, g_2.a, true)


        i.k0.a().d_4 = 2

        val clientBuilder = i.x.b_2()
        // The list holds only HTTP_1_1, so none of the checks below throws while it stays
        // unchanged.
        val protocols = ArrayList<y?>(listOf(y.HTTP_1_1))
        if (!protocols.contains(y.H2_PRIOR_KNOWLEDGE) && !protocols.contains(y.HTTP_1_1)) {
            throw IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: $protocols")
        }
        if (protocols.contains(y.H2_PRIOR_KNOWLEDGE) && protocols.size > 1) {
            throw IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: "
                    + protocols)
        }
        if (protocols.contains(y.HTTP_1_0)) {
            throw IllegalArgumentException("protocols must not contain http/1.0: $protocols")
        }
        if (protocols.contains(null)) {
            throw IllegalArgumentException("protocols must not contain null")
        }
        protocols.remove(y.SPDY_3)
        clientBuilder.b = Collections.unmodifiableList(protocols)

        val client = i.x(clientBuilder)

        val helper = d.c.b.c.g2.b.b_2(client, userAgent,
                bandwidthMeter)

        // Without a cache in d.d.c.c_2.a, dataSourceFactory becomes null and the plain path of
        // preparePlayer sets no media.
        val cache = d.d.c.c_2.a
        if (cache != null) {
            val dataSourceFactory = d.c.b.c.q2.g0.e_2.c_2()
            dataSourceFactory.a_4 = cache
            dataSourceFactory.d_4 = helper
            dataSourceFactory.e = 2
            this.dataSourceFactory = dataSourceFactory
        } else {
            this.dataSourceFactory = null
        }

    }

    /**
     * Only sets the flag; unlike setImaUrl, it leaves srcUrl unchanged.
     */
    fun setImaAd(imaAd: Boolean) {
        this.imaAd = imaAd
    }

    fun setImaListener(imaAdListener: AdListener) {
        adListener = imaAdListener
    }

    /**
     * Skips setUrl, so no player is released and no meter or factory is built here; preparePlayer
     * calls setUrl itself while the meter is missing.
     */
    fun setImaUrl(url: String?) {
        srcUrl = url
        imaAd = true
    }


    /**
     * The first child must be a PlayerView or the cast throws, and playerView is lateinit, so
     * methods that use it before inflation throw as well.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        playerView = getChildAt(0) as PlayerView
        playerView.setKeepContentOnPlayerReset(true)
        playerView.setShowBuffering(0)
        playerView.setUseController(false)
    }


    interface AdListener {
        fun onAdError()
        fun onAdStarted()
        fun onAdEnded()
        fun onContentResumeRequested()
    }

    /**
     * When error.b is 0, it reports onAdError and releases. When it is 1 with a u.a cause, it
     * schedules a rebuild if a URL is playing and returns; with any other cause it releases. Other
     * values are ignored.
     */
    override fun k(error: o0) {
        @Suppress("UNUSED_VARIABLE")
        val message2 = " Error : " + error
        if (error.b == 0) {
            adListener?.onAdError()
        } else if (error.b == 1) {
            c0.g(error.b == 1)
            val cause = Objects.requireNonNull(error.j) as Exception
            if (cause is u.a) {
                if (bPlay && srcUrl != null) {
                    //retry
                    post {
                        releasePlayer()
                        preparePlayer(true)
                    }
                }
                return
            }
        } else {
            return
        }

        releasePlayer()

    }

    /**
     * On state 3, bPlay is applied again, and frameless views are rescaled with the player's video
     * size, which may be known by now.
     */
    override fun A(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            3 -> {
                exoPlayer?.v(bPlay)
                if (bFrameless || autoPlayFrameless)
                    updateScale(videoWidth, videoHeight)
            }
        }
    }

    /**
     * Reported sizes are ignored; scaling reads the player's r values instead.
     */
    override fun b(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {

    }

    /**
     * Focus gain sets the volume times 0 for autoplay views and times 1 otherwise; a duckable loss
     * halves the volume whatever the mode, and other changes are ignored. With volume 1, an
     * autoplay view gets 0 on gain and 0.5 on duck.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        (if (autoPlay || autoPlayFrameless) 0f else 1f).run {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    exoPlayer?.g0(this * volume)
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    // volume down
                    exoPlayer?.g0(volume * 0.5f)
                }
            }
        }
    }

    /**
     * After both releases, bandwidthMeter is null, so the next preparePlayer runs setUrl again
     * before building a player.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseFrameless()
        releasePlayer()
    }

    /**
     * Only LOADED, ALL_ADS_COMPLETED, SKIPPED and COMPLETED reach adListener; pause and resume
     * requests just toggle contentPauseRequested.
     */
    override fun onAdEvent(adEvent: AdEvent) {
        when (adEvent.type) {
            AdEvent.AdEventType.LOADED -> {
                adListener?.onAdStarted()
            }
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                contentPauseRequested = true
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                contentPauseRequested = false
            }
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                adListener?.onAdEnded()
            }
            AdEvent.AdEventType.SKIPPED -> {
                adListener?.onContentResumeRequested()
            }
            AdEvent.AdEventType.COMPLETED -> {
                if(!contentPauseRequested) {
                    adListener?.onAdEnded()
                }
            }
            else -> {
            }
        }
    }

    interface OrientationListener {
        fun onOrientationChanged()
    }

    companion object {
        /**
         * Each view reads this once, when its lazy loadControl is first accessed, so a change
         * affects only views that have not yet initialized it.
         */
        @JvmStatic
        var minBufferMs = 3000 /* millis */
    }
}
