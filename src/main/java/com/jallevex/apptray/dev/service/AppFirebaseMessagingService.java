/*
 * Turns Firebase Cloud Messaging data payloads into system notifications and reacts to new
 * registration tokens. onMessageReceived checks the show-notifications preference and hands the
 * data map to buildAndShowNotification. That method checks the title and click type, downloads
 * icon and image bitmaps through loadBitmap, and builds a notification whose tap broadcasts the
 * payload to CustomPushReceiver. dispatchClickType then picks the notification id and may start
 * tray preparation. showNotificationAsync runs the same path on an AsyncTask, and each outcome is
 * reported through EventTagger as push_no_op, push_displayed or push_error.
 */
package com.jallevex.apptray.dev.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.apptap.appfinder.tracfone.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.helpers.EventTagger;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapTrackingLinkHandler;
import com.jallevex.apptray.dev.receiver.CustomPushReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "AppFirebaseMessagingService";

    /**
     * Maps the click type to a notification id: 1337 by default, or 1338 for AppTrayBrowser, which
     * also starts tray preparation with the payload. The match is case-sensitive. Because notify
     * replaces a shown notification with the same id, a new push with the same id replaces the one
     * still showing.
     */
    private static int dispatchClickType(Context context, String clickType, HashMap<String, String> originalPayload) {

        int notificationId = 1337;

        if ("AppTrayBrowser".equals(clickType)) {
            AlarmScheduler.startTrayPrepWithPush(context, originalPayload);
            notificationId = 1338;
        }

        return notificationId;
    }

    /**
     * Returns null for a blank URL or on an IOException; decodeStream also yields null when the
     * bytes are not a decodable image.
     */
    private static Bitmap loadBitmap(Context context, String url) {
        try {
            if (StringUtils.isBlank(url)) {
                return null;
            }

            Map<String, String> headers = null;
            // Only URLs containing /impr/img/ get extra headers, and an empty header map counts as
            // none, which leaves the URL unchanged.
            if (url.contains("/impr/img/")) {
                headers = AppTapTrackingLinkHandler.getExtraHeadersForUrl(context, url, "push_message");
                if (headers != null && headers.isEmpty()) {
                    headers = null;
                }

                if (headers != null) {
                    String newUrl = url;
                    // Chooses ? or & depending on whether a query already exists, e.g.
                    // .../impr/img/x becomes
                    // .../impr/img/x?userID=...&partnerUID=...&placementID=push_message&aptRdm=N.
                    if (!newUrl.contains("?")) {
                        newUrl += "?";
                    } else {
                        newUrl += "&";
                    }
                    newUrl += "userID=" + APIRequester.getAppTapUserID();
                    newUrl += "&partnerUID=" + APIRequester.getAppManagedUserID();
                    newUrl += "&placementID=" + "push_message";
                    // Math.random in [0,1) times 1,000,000,000, rounded, gives a number from 0 to
                    // 1,000,000,000, so each request URL differs.
                    newUrl += "&aptRdm=" + Long.toString(Math.round(Math.random() * 1000000000));
                    url = newUrl;
                }
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            // The same headers that caused the URL rewrite are sent as request properties, and
            // they must be set before connect is called.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            connection.connect();

            // Closed and disconnected once decoded, so no socket stays open per push.
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach buildAndShowNotification's
            // handler and end as push_error.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Captures context and data in an anonymous task so the bitmap downloads run off the calling
     * thread.
     */
    public static void showNotificationAsync(final Context context, final Map<String, String> data) {

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected final Object doInBackground(Object[] params) {
                buildAndShowNotification(context, data);
                return null;
            }
        }.execute();
    }

    /**
     * Needs a non-blank ClickType and NotificationTitle, or it tags push_no_op and shows nothing.
     * Any exception while building or posting is tagged as push_error on a copy of the data, with
     * the exception class and message added.
     */
    private static void buildAndShowNotification(Context context, Map<String, String> data) {
        try {
            String notificationTitle = data.get("NotificationTitle");
            String clickType = data.get("ClickType");

            if (StringUtils.isBlank(clickType)) {
                EventTagger.tagEvent(context, "push_no_op", data);
                return;
            }

            if (StringUtils.isBlank(notificationTitle)) {
                EventTagger.tagEvent(context, "push_no_op", data);
                return;
            }

            String channelId = context.getResources().getString(R.string.apt_default_push_channel_id);
            String channelName = context.getResources().getString(R.string.apt_default_push_channel_name);

            clickType = data.get("ClickType");
            String iconUrl = data.get("IconLink");
            String imageUrl = data.get("ImageLink");
            String notificationMessage = data.get("NotificationMessage");

            // Falls back to the lowercase message key. The text may still be null, and then the
            // notification shows no content text.
            if (notificationMessage == null) {
                notificationMessage = data.get("message");
            }

            // Both downloads run one after the other before anything is posted, so a slow image
            // host delays the notification.
            Bitmap iconBitmap = loadBitmap(context, iconUrl);
            Bitmap imageBitmap = loadBitmap(context, imageUrl);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // This copy carries the resolved message under both keys, whichever key the push used.
            HashMap<String, String> originalPayload = new HashMap<String, String>(data);
            if (notificationMessage != null){
                originalPayload.put("NotificationMessage", notificationMessage);
                originalPayload.put("message", notificationMessage);
            }
            Intent intent = new Intent(context, CustomPushReceiver.class);
            intent.putExtra("originalPayload", originalPayload);
            // The click type becomes the intent category. Categories take part in PendingIntent
            // matching, but extras do not.
            intent.addCategory(clickType != null ? clickType : "NULL_TYPE");
            if (data.containsKey("ll")) {
                intent.putExtra("ll", data.get("ll"));
            }
            // The app UID is the same for every push, so with FLAG_UPDATE_CURRENT, pushes with the
            // same click type share one PendingIntent. The newest payload then replaces the extras
            // of earlier ones still on screen.
            int requestCode = android.os.Process.myUid();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder
                    .setLargeIcon(iconBitmap)
                    .setSmallIcon(R.drawable.notification_logo)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent);

            // The big-picture style is used only when the image loaded; otherwise only the title
            // and text are shown.
            if (imageBitmap != null) {
                NotificationCompat.BigPictureStyle notificationStyleBuilder = new NotificationCompat.BigPictureStyle();
                notificationStyleBuilder.setSummaryText(notificationMessage);
                notificationStyleBuilder.bigPicture(imageBitmap);
                notificationBuilder.setStyle(notificationStyleBuilder);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification needs a channel, so the channel is created once with
            // default importance and reused by later pushes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel == null) {
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
                notificationBuilder.setChannelId(channelId);
            }

            // Runs after the builder is complete, so for AppTrayBrowser the tray preparation
            // starts just before the notification is posted.
            int notificationId = dispatchClickType(context, clickType, originalPayload);

            notificationManager.notify(notificationId, notificationBuilder.build());
            EventTagger.tagEvent(context, "push_displayed", data);
        } catch (Exception e) {
            Map<String, String> extra = new HashMap<String, String>(data);
            extra.put("exceptionClass", e.getClass().getName());
            extra.put("exceptionMessage", e.getMessage());
            EventTagger.tagEvent(context, "push_error", extra);
        }
    }

    /**
     * Drops the message when the show-notifications preference is off or the data map is empty,
     * and swallows any exception.
     */
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final boolean showNotifications = AppPreferences.getShowNotifications(sharedPreferences);
            if (showNotifications) {

                if (message.getData().size() > 0) {
                    // Runs synchronously on the delivering thread, unlike showNotificationAsync.
                    buildAndShowNotification(this, message.getData());
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Calls getInstance with this service before storing the token. A config request follows
     * whenever the token differs from the saved one, and a missing saved token also counts as
     * different. Exceptions are swallowed.
     */
    @Override
    public final void onNewToken(String firebaseToken) {
        try {
            APIRequester.getInstance(this);
            APIRequester.setFirebaseToken(firebaseToken);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String tokenSaved = AppPreferences.getFirebaseTokenSaved(sharedPreferences);
            if (!Objects.equals(firebaseToken, tokenSaved)) {
                MyApplication.from(getApplicationContext()).configManager.makeConfigRequest(getApplicationContext());
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
