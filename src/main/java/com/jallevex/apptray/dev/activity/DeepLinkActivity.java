package com.jallevex.apptray.dev.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.build.BuildParams;

import org.apache.commons.lang3.StringUtils;

public class DeepLinkActivity extends Activity {

    public static final String TAG = DeepLinkActivity.class.getSimpleName();


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();
        Bundle extras = intent.getExtras();

        final Context context = getApplicationContext();


        String page = resolveLandingPage(context, data, extras, "home");

        final Intent mainActivityIntent = new Intent(context, ExpandedActivity.class);
        mainActivityIntent.putExtra(FIELD_LAND_PAGE, page);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainActivityIntent);
        finish();
    }

    private static final String FIELD_PAGE = "page";
    private static final String FIELD_FINDER = "finder";

    private static final String FIELD_LAND_PAGE = "ARG_LAND_PAGE";

    /**
     * This method attempts to extract the landing page information from the various query and body parameters embedded in the deep link.
     *
     * Field named 'page', if specified, it will be used to populate the landing page information.
     * Field named 'finder' (i.e app) will be joined with a 'page'.
     * Without a 'page' the given default page is used.
     * A partner user ID found in the link is passed on to the API requester.
     */
    public static final String resolveLandingPage(Context ctx, Uri data, Bundle extras, String defaultPage) {
        String page = findParam(data, extras, FIELD_PAGE);
        if (page != null) {
            String finder = findParam(data, extras, FIELD_FINDER);
            if (finder != null) {
                page = page + "&" + FIELD_FINDER + "=" + finder;
            }
        } else {
            page = defaultPage;
        }
        if (page == null && extras != null) {
            page = extras.getString(FIELD_LAND_PAGE);
        }

        String userId = null;
        String[] userIdParams = BuildParams.inst.getIntentPartnerUserIDParameters();
        if(userIdParams != null)
            for(String paramName : userIdParams)
                if((userId = findParam(data, extras, paramName)) != null)
                    break;
        if(userId != null )
            APIRequester.getInstance(ctx).setAppManagedUserID(userId);

        return page;
    }

    public static final String findParam(Uri uri, Bundle extras, String parameterName) {
        String value = null;
        if(uri != null && uri.isHierarchical()) {
            value = uri.getQueryParameter(parameterName);
        }
        if (value == null && extras != null) {
            value = extras.getString(parameterName);
        }
        return StringUtils.trimToNull(value);
    }

}
