package com.jallevex.apptray.dev;

import com.jallevex.apptray.dev.model.build.BuildParams;

public final class BuildConfig extends BuildParams {
    @Override
    public boolean getFixedPublisherAndSiteIDs() {
        return true;
    }

    @Override
    public String getAPIPublisherID() {
        return "YOUR_PUBLISHER_ID";
    }

    @Override
    public String getAPISiteID() {
        return "YOUR_SITE_ID";
    }

    @Override
    public String getAppTapServerHost() {
        return System.getProperty("apptap.server.host", "appserver.example");
    }

    @Override
    public String getAppTapStaticServerHost() {
        return System.getProperty("apptap.server.host", "appserver-static.example");
    }

    /**
     * Plain http only when a run sets apptap.server.https=false.
     */
    @Override
    public boolean getUseHTTPS() {
        return Boolean.parseBoolean(System.getProperty("apptap.server.https", "true"));
    }

    @Override
    public String[] getIntentPartnerUserIDParameters() {
        return new String[] {"partnerUserID"};
    }

    @Override
    public boolean getRequireTermsOfServiceOptIn() {
        return true;
    }

    @Override
    public boolean getAllowAppDataCollection() {
        return true;
    }

    @Override
    public boolean getRequireTimeTriggerOptIn() {
        return true;
    }

    @Override
    public boolean getHideTimeTriggersUnlessExplicitOpt() {
        return false;
    }

    @Override
    public boolean getIsUsingTutorialsScreens() {
        return true;
    }

    @Override
    public int getDefaultHomeScreenWidgetRows() {
        return 3;
    }

    @Override
    public boolean getShouldAutoShowTutorialScreens() {
        return false;
    }
}
