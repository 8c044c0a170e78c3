/*
 * Hosts a FireworkPlayerFragment in its own activity and chooses between a fitted layout and a
 * full-screen window from PlayerSettings and the screen's shape. onCreate reads the start position
 * and feed id from the intent and passes both to the fragment, finishing at once if FeedRepository
 * has no such feed. onResume reuses the full-screen flag from onCreate to pick the system UI
 * flags. onBackPressed reports a dismiss event for the current video before closing.
 */
package com.velsalin.fireworklibrary

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.velsalin.fireworklibrary.views.FireworkPlayerFragment
import firework.sdk.core.PlayerSettings
import firework.sdk.core.R
import firework.sdk.core.data.FeedRepository

class PlaybackActivity : AppCompatActivity() {

    /**
     * Start position for the fragment; stays DEFAULT_INDEX unless the intent carries "poisition".
     */
    private var currentPos = DEFAULT_INDEX
    /**
     * Placeholder until onCreate reads "feed_id", which falls back to 0 when the extra is missing.
     */
    private var feedId = Int.MIN_VALUE
    /**
     * Read once in onCreate so onResume takes the same branch as the window setup did.
     */
    private var enablePlayerFullScreen = false

    companion object {
        const val DEFAULT_INDEX = 0
    }

    // On Android 10, a task root with empty back stacks finishes with its exit transition
    override fun onBackPressed() {
        // Set so finish() is not also called after finishAfterTransition() has started closing the
        // activity.
        var finishingAfterTransition = false
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot) {
            // A missing primary navigation fragment makes the count 0, so only the activity's own
            // back stack can block the transition.
            val rootFragment = supportFragmentManager.primaryNavigationFragment?.childFragmentManager
            val backstackEntries = rootFragment?.backStackEntryCount ?: 0
            if (backstackEntries == 0 && supportFragmentManager.backStackEntryCount == 0) {
                finishAfterTransition()
                finishingAfterTransition = true
            }
        }
        (supportFragmentManager.findFragmentById(R.id.player_fragment) as FireworkPlayerFragment?)?.let { playerFragment ->
            playerFragment.sendVideoEvent("video_player:dismiss", playerFragment.currentVideo().eventParams())
        }
        // Runs after the dismiss event, so the event is sent on both exit paths.
        if (!finishingAfterTransition) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enablePlayerFullScreen = PlayerSettings.isFullScreenEnabled()

        var fitsScreen = false
        if (!enablePlayerFullScreen) {
            // calculate video aspect ratio to decide if screen width needs to take full width or its limited
            val displayMetrics = resources.displayMetrics
            val widthPixels: Int = displayMetrics.widthPixels
            val heightPixels: Int = displayMetrics.heightPixels
            // Status bar height comes from the platform dimen when it exists, otherwise 0 is
            // subtracted.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight =
                if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
            // Integer math: a 1080-pixel width gives 17280 / 9 = 1920; with height 2340 and a
            // 63-pixel status bar, 1920 <= 2277, so the video fits.
            val widthAspectRatioOf16_9 = (widthPixels * 16)/9

            fitsScreen = widthAspectRatioOf16_9 <= (heightPixels - statusBarHeight)
        }

        // Theme and window feature must be set before setContentView so they apply to the inflated
        // layout.
        if (fitsScreen) {
            setTheme(R.style.Theme_AppCompat_NoActionBar)
            FwSDK.setVideoFitsScreen(true)
        }
        else {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            setTheme(R.style.FireworkSDK_NoActionBar_FullScreen)
            FwSDK.setVideoFitsScreen(false)
        }
        // A null intent or missing extra keeps DEFAULT_INDEX, 0.
        currentPos = intent?.getIntExtra("poisition", currentPos) ?: currentPos

        setContentView(R.layout.fw_activity_playback)

        // The layout must contain player_fragment as a FireworkPlayerFragment; otherwise this
        // non-null cast throws.
        val playerFragment: FireworkPlayerFragment =
            supportFragmentManager.findFragmentById(R.id.player_fragment) as FireworkPlayerFragment
        playerFragment.setCurrentPos(currentPos)

        val playbackFragment: FireworkPlayerFragment =
            supportFragmentManager.findFragmentById(R.id.player_fragment) as FireworkPlayerFragment
        playbackFragment.setEmbedded(false)
        feedId = intent?.getIntExtra("feed_id", 0) ?: 0

        // Position and embedded mode are already set, but loadFeed is reached only for a feed the
        // repository holds.
        if (FeedRepository.getFeed(feedId) == null) {
            // the feed is not available in the repository
            finish()
            return
        }

        // load the feed in the player fragment
        val playerViewFragment: FireworkPlayerFragment =
            supportFragmentManager.findFragmentById(R.id.player_fragment) as FireworkPlayerFragment
        playerViewFragment.loadFeed(feedId)
    }

    override fun onResume() {
        super.onResume()

        if (!enablePlayerFullScreen) {
            val sdkInt = Build.VERSION.SDK_INT
            val window = window
            // Below API 30 the decor view gets immersive flags and a black status bar; newer
            // versions only get the insets listener.
            if (sdkInt < Build.VERSION_CODES.R) {
                window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                window.statusBarColor = Color.BLACK
            }

            val layout = findViewById<View>(R.id.parent_layout)
            // Forwards insets to the default handling, with no changes.
            ViewCompat.setOnApplyWindowInsetsListener(layout) { view, insets ->
                ViewCompat.onApplyWindowInsets(view, insets)
            }
        } else {
            // Full-screen mode puts its flags on the parent layout and adds fullscreen and
            // low-profile to the immersive set.
            val layout = findViewById<ConstraintLayout>(R.id.parent_layout)
            layout.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LOW_PROFILE)
        }
    }
}
