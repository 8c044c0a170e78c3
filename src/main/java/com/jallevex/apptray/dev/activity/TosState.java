/*
 * Immutable holder carrying a single TosAction value, one of four terms-of-service outcomes.
 */
package com.jallevex.apptray.dev.activity;

public final class TosState {

    public final TosAction state;

    public TosState(TosAction state) {
        this.state = state;
    }

    public enum TosAction {
        ACCEPT_TOS_NO_RELOAD,
        RELOAD_AFTER_TOS_ACCEPT,
        CLOSE_APP_TOS_DENY,
        RELOAD_AFTER_TOS_ACCEPT_GOTO_APPSTORE}

}
