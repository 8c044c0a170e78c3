/*
 * Checks the text ErrorManager.captureException produces for failed requests, judged by what the
 * user would see. One test sends a real user-update request through RoboSpice to the local test
 * server and changes how that server and the network fail between calls. The other builds 502
 * failures by hand whose bodies hold no server message. A server message is returned as given;
 * with no message, with the network gone, or with an empty or HTML body, the no-network string is
 * returned.
 */
package com.jallevex.apptray.dev.error;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.apptap.appfinder.tracfone.R;
import com.google.gson.Gson;
import com.jallevex.apptray.dev.ApiSpiceManager;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.model.error.ErrorManager;
import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.network.userupdate.UserUpdate;
import com.jallevex.apptray.dev.network.userupdate.UserUpdateRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

/** J8: ErrorManager turns a failed RoboSpice request into the text shown: the server's message, else the no-network text. */
@RunWith(RobolectricTestRunner.class)
public class ErrorManagerTest {
    /**
     * The Robolectric application, used both to resolve string resources and as the context passed
     * to ErrorManager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void failureTextIsTheServersMessageOrTheNoNetworkString() throws Exception {
        // The server is told to fail the user endpoint with a message before the spice service is
        // bound, so the first request already meets that failure.
        Phone.startServer().fail("/api/1/user", "Your categories could not be saved");
        Phone.bindSpiceService();
        SpiceManager spice = ApiSpiceManager.getSpiceManager(app);
        String noNetwork = app.getString(R.string.exception_no_network_message);

        assertEquals("Your categories could not be saved", failureText(spice));
        // Failing the same path with no message leaves the error without a server text, so
        // captureException falls back to the resource string.
        Phone.server.fail("/api/1/user", null);
        assertEquals(noNetwork, failureText(spice));
        // Removing the active network gives the third case; the expected text is the same
        // no-network string as for a failure without a message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(noNetwork, failureText(spice));
    }

    @Test
    public void anErrorBodyThatIsNotTheErrorJsonGivesTheNoNetworkString() {
        String noNetwork = app.getString(R.string.exception_no_network_message);

        // Neither an empty body nor an HTML error page yields a message, so both fall back to the
        // no-network string.
        assertEquals(noNetwork, ErrorManager.captureException(serverError(""), app));
        assertEquals(noNetwork, ErrorManager.captureException(serverError("<html><body>Bad gateway</body></html>"), app));
    }

    /** The failure RoboSpice hands the listener when the server answers 502 with this body. */
    private static SpiceException serverError(String body) {
        String url = "http://appserver.example/api/1/user";
        // Built the way Retrofit reports an HTTP error: the URL, the status, no headers and the
        // body text, converted with Gson against User.
        Response response = new Response(url, 502, "Bad Gateway", Collections.emptyList(), new TypedString(body));
        return new NetworkException("Exception occurred during invocation of web service.",
                RetrofitError.httpError(url, response, new GsonConverter(new Gson()), User.class));
    }

    /** A category update as the settings screen sends it; retries off to keep the test short. */
    private String failureText(SpiceManager spice) {
        // A one-element array lets the anonymous listener write a result that the enclosing method
        // can read afterwards.
        String[] text = new String[1];
        UserUpdateRequest request = new UserUpdateRequest(new UserUpdate("partner-1", "user-1", "ad-1",
                Collections.singletonList("social"), null));
        request.setRetryPolicy(null);
        spice.execute(request, new RequestListener<User>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                text[0] = ErrorManager.captureException(e, app);
            }

            @Override
            public void onRequestSuccess(User user) {
                text[0] = "no failure";
            }
        });
        // Polls until either callback has written; success stores "no failure", so a request that
        // unexpectedly succeeds ends the wait and fails the assertion instead of hanging.
        Phone.runUntil(() -> text[0] != null);
        return text[0];
    }
}
