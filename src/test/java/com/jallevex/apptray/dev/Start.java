/*
 * Runs the Screen test class through JUnit from a plain main method, prints each failure's trace
 * and exits with 0 on success or 1 otherwise. Screen starts the server once for the class,
 * launches SplashActivity with the package's launch intent and advances the main looper one
 * second. It then builds ExpandedActivity from the intent the splash started and waits for the
 * pager's adapter. Next it prints the activity, the action bar title, every tab title with the
 * current one starred, and the URL last loaded by the current page. Last, it draws the decor view
 * into a bitmap and writes it out as a PNG.
 */
package com.jallevex.apptray.dev;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): the phone taps the launcher icon, the app starts against the API
 * server stand-in, and what is on screen is printed and drawn to target/screen.png.
 */
public final class Start {
    public static void main(String[] args) {
        // runClasses honours Screen's own RunWith annotation, so Robolectric sets up the Android
        // environment there even though main itself is plain Java.
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw render real pixels into the bitmap; in Robolectric's legacy
     * mode the saved image would not show the screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @BeforeClass
        public static void server() throws Exception {
            Phone.startServer();
        }

        @Test
        public void tapTheLauncherIcon() throws Exception {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // Moves the paused main looper's clock one second, so that work the splash posts
            // within that time has run before getNextStartedActivity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Robolectric only records the started intent and does not launch anything, so
            // ExpandedActivity is built by hand from that intent, which keeps its extras.
            ExpandedActivity window = Robolectric.buildActivity(ExpandedActivity.class, next).setup().get();
            ViewPager pager = window.findViewById(R.id.pager);
            // The loop below calls getAdapter without a null check, so this wait has to come
            // first.
            Phone.runUntil(() -> pager.getAdapter() != null);

            System.out.println("Activity: " + window.getClass().getName());
            System.out.println("Title:    " + window.getSupportActionBar().getTitle());
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                System.out.println((i == pager.getCurrentItem() ? "Tab *    " : "Tab      ") + pager.getAdapter().getPageTitle(i));
            }
            // The page is found by a tag equal to the current index, boxed as an Integer; when no
            // view carries that tag the URL prints as null.
            WebView page = pager.findViewWithTag(pager.getCurrentItem());
            System.out.println("URL:      " + (page == null ? null : shadowOf(page).getLastLoadedUrl()));

            View screen = window.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size from setup(); a width or height of 0
            // makes createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist or FileOutputStream throws FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen:   target/screen.png");
        }
    }
}
