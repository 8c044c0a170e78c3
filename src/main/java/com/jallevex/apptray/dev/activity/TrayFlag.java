/*
 * Immutable holder that wraps a single boolean value in one object.
 */
package com.jallevex.apptray.dev.activity;

public final class TrayFlag {

    public final boolean value;

    public TrayFlag(boolean value) {
        this.value = value;
    }

}
