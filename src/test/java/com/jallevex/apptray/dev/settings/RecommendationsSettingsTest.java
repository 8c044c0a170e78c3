/*
 * Serves a sample config whose first app category is renamed, opens the recommendation settings
 * screen, and works the app and game category dialogs. It checks the display order, that a
 * confirmed choice is posted as a user update holding only app categories, and that a cancelled
 * tick is dropped. With every network disconnected, a change must end in the no-network toast.
 */
package com.jallevex.apptray.dev.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.apptap.appfinder.tracfone.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.RecommendationsSettingsActivity;
import com.jallevex.apptray.dev.fragment.RecommendationsSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17: the recommendation settings screen; category choices go to the server as a user update. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsSettingsTest {

    @Test
    public void categoriesAreListedInOrderAndAChoiceIsSentAsAUserUpdate() throws Exception {
        JsonObject config = JsonParser.parseString(Phone.sampleConfig()).getAsJsonObject();
        // After the rename, the list reads Music, Productivity, Social & Chat, so the renamed
        // category sorts by its new display name and lands last.
        config.getAsJsonObject("categories").getAsJsonObject("apps").getAsJsonArray("types").get(0)
                .getAsJsonObject().addProperty("display", "Social & Chat");
        Phone.startServer(config.toString(), Phone.sampleApps());
        Phone.bindSpiceService();
        Context app = RuntimeEnvironment.getApplication();
        // The screen is opened only once app_cats is stored, so the dialog has its choices.
        Phone.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("app_cats"));
        RecommendationsSettingsFragment screen = Screens.fragment(Robolectric.buildActivity(RecommendationsSettingsActivity.class,
                new Intent(app, RecommendationsSettingsActivity.class)).setup().get(), RecommendationsSettingsFragment.class);

        AlertDialog dialog = Screens.dialog(screen, "rec_apps_set");
        assertEquals(Arrays.asList("Music", "Productivity", "Social & Chat"), items(dialog.getListView()));
        // performItemClick ticks position 2, which is Social & Chat.
        dialog.getListView().performItemClick(null, 2, 2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Phone.runUntil(() -> Phone.received("POST /api/1/user"));
        String update = Phone.request("POST /api/1/user");
        // The update carries only the social id under appCategories and has no gameCategories
        // field.
        assertTrue(update, update.contains("\"appCategories\":[\"social\"]") && !update.contains("gameCategories"));

        dialog = Screens.dialog(screen, "rec_apps_set");
        // Reopening the dialog shows the confirmed choice as ticked.
        assertTrue(dialog.getListView().isItemChecked(2));
        assertFalse(dialog.getListView().isItemChecked(0));
        dialog.getListView().performItemClick(null, 0, 0);
        // Music is ticked and then cancelled.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        // A cancelled tick is dropped: the next OK sends only what was confirmed.
        dialog = Screens.dialog(screen, "rec_apps_set");
        assertFalse(dialog.getListView().isItemChecked(0));
        dialog.getListView().performItemClick(null, 1, 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The wait is for the second user update, so the check below comes after it has been
        // recorded.
        Phone.runUntil(() -> Phone.server.requests().stream().filter(r -> r.startsWith("POST /api/1/user")).count() == 2);
        update = Phone.request("POST /api/1/user");
        // Productivity joins Social, and Music, whose tick was cancelled, is absent.
        assertTrue(update, update.contains("\"productivity\"") && update.contains("\"social\"") && !update.contains("music"));

        // Without a network the next change fails, and the screen says so.
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            // Every network the connectivity manager reports is marked disconnected before the
            // games change.
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        dialog = Screens.dialog(screen, "rec_games_set");
        assertEquals(Arrays.asList("Action", "Puzzle"), items(dialog.getListView()));
        dialog.getListView().performItemClick(null, 1, 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Phone.runUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast's text must be the no-network message.
        assertEquals(app.getString(R.string.exception_no_network_message), ShadowToast.getTextOfLatestToast());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Waiting for the dialog to close lets the button's handling finish before the caller
        // continues.
        Phone.runUntil(() -> !dialog.isShowing());
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first check shows that each item's toString is the category's display name.
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }
}
