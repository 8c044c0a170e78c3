/*
 * Defines the build-wide switches and server hosts, read through one static instance created from
 * BuildConfig. Subclasses must supply the publisher and site IDs and may override any non-final
 * default. The final URL methods compose the scheme, host and API path from those overridable
 * parts.
 */
package com.jallevex.apptray.dev.model.build;

import com.jallevex.apptray.dev.BuildConfig;

public abstract class BuildParams {



    /**
     * Created during class initialization, so every caller shares one instance whose behaviour is
     * set by BuildConfig's overrides.
     */
    public static final BuildParams inst = new BuildConfig();

    public boolean getAllowAppDataCollection() { return true; }
    public abstract String getAPIPublisherID();
    public abstract String getAPISiteID();
    public final String getAPIEndpointV1(boolean getStaticUrl) { return getAppTapBaseURL(getStaticUrl) + "/api/1/"; }
    public final String getAPIEndpointV2(boolean getStaticUrl) { return getAppTapBaseURL(getStaticUrl) + "/api/2/"; }
    public int getDefaultHomeScreenWidgetRows() { return 4; }
    public boolean getEnableDemoTriggers() { return false; }
    public boolean getFixedPublisherAndSiteIDs() { return false; }
    /**
     * Null means no proxy; a non-null host also makes FullApp rewrite its URL template to http.
     */
    public String getHTTPProxyHost() { return null; }
    public int getHTTPProxyPort() { return 0; }
    /**
     * Names of the link or extra parameters that carry a partner's user ID; null for none.
     */
    public String[] getIntentPartnerUserIDParameters() { return null; }
    public boolean getHideTimeTriggersUnlessExplicitOpt() { return false; }
    public boolean getIsUsingTutorialsScreens() { return false; }
    public boolean getRequireTermsOfServiceOptIn() { return false; }
    public boolean getRequireTimeTriggerOptIn() { return false; }
    public boolean getShouldAutoShowTutorialScreens() { return false; }
    public boolean getTestMenutAppTrayItemsEnabled() { return true; }
    public boolean getTestMode() { return false; }
    /**
     * Follows getUseDevelopmentMachine, which is final and returns false, so this is true unless a
     * subclass overrides it.
     */
    public boolean getUseHTTPS() { return !getUseDevelopmentMachine(); }
    public boolean getUseWidgetTitleFromServerConfig() { return true; }
    public boolean getWritePubSiteIDsToSharedPrefsOnInitialStartup() { return false; }





    // Static host when requested, otherwise the development or the regular server host.
    public final String getAppTapBaseURL(boolean getStaticUrl) {

        return String.format("%s://%s", getUseHTTPS() ? "https" : "http", getStaticUrl ? getAppTapStaticServerHost() : getUseDevelopmentMachine() ? getAppTapDevelopmentHost() : getAppTapServerHost());
    }

    public final String getAppTapDevelopmentHost() { return "10.0.3.2:8080";}
    public String getAppTapServerHost() { return "api.service.example"; }
    public String getAppTapStaticServerHost() { return getAppTapServerHost(); }

    public final boolean getUseDevelopmentMachine() {
        return false;
    }

}
