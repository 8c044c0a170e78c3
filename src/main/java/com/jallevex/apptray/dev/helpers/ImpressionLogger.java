package com.jallevex.apptray.dev.helpers;

import android.net.Uri;
import android.text.TextUtils;

import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppImpressionsInterface;
import com.jallevex.apptray.dev.model.widget.App;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class ImpressionLogger {

    /**
     * Logs the impressions of the given apps to the impression tracking URL.
     *
     * @param appData          - apps whose impressions are logged
     * @param isViewImpression - boolean flag defining the type of impression to log ("imprview" if true, else "appimp")
     * @param url              - impression tracking URL template; nothing is logged if null
     * @param placementId      - placement ID appended to the URL
     */
    public static void logImpressions(final List<App> appData, final boolean isViewImpression, final String url, final String placementId) {
        // A null URL or an empty list logs nothing. appData itself must not be null.
        if (url == null) {
            return;
        }
        if (appData.isEmpty()) {
            return;
        }

        String impressionType = "appimp";
        if (isViewImpression) {
            impressionType = "imprview";
        }

        String[] impValueArray = new String[appData.size()];
        for (int i = 0; i < impValueArray.length; i++) {
            final App app = appData.get(i);
            String impString = app.getImpressionString();
            // An app without an impression string contributes its ID instead. {DP_Y} and {DP_X}
            // take the display indices, or an empty string when null. {DISP_TAG} is always
            // blanked.
            if (impString != null) {
                String displayY = app.getDisplayIndexY() == null ? "" : String.valueOf(app.getDisplayIndexY());
                String displayX = app.getDisplayIndexX() == null ? "" : String.valueOf(app.getDisplayIndexX());

                impString = impString.replace("{DP_Y}", displayY);
                impString = impString.replace("{DP_X}", displayX);
                impString = impString.replace("{DISP_TAG}", "");

                impValueArray[i] = impString;
            } else {
                impValueArray[i] = app.getId();
            }
        }

        // For example, apps yielding "a" and "b" produce "a,b" for {APP_IMPRESSIONS}.
        String impValues = TextUtils.join(",", impValueArray);
        String requestUrl = url.replace("{IMPR_TYPE}", impressionType);
        requestUrl = requestUrl.replace("{APP_IMPRESSIONS}", impValues);

        //Append the placementID parameter that identifies where the impressions come from.
        requestUrl = requestUrl + "&placementID=" + placementId;

        // "&placementID=" assumes the template already carries a query string. The full URL serves
        // as the adapter base, and only the path and query are sent as the request path.
        final Uri uri = Uri.parse(requestUrl);
        RestAdapter adapter = APIRequester.buildRestAdapter(requestUrl);
        AppImpressionsInterface service = adapter.create(AppImpressionsInterface.class);
        service.logImpression(uri.getPath().substring(1) + "?" + uri.getQuery(), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        }); // The response is ignored.
    }

}
