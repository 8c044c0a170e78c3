package com.jallevex.apptray.dev.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.model.APIRequester;

public abstract class BaseActivity extends AppCompatActivity
        implements APIRequester.RequesterListener {
    
    protected SharedPreferences prefs;
    
    @Override
    public void onCreate(
            final Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(null);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // While the ad ID is pending, config loading waits for onAndroidAdIdReady. Otherwise it
        // starts now.
        boolean isListeningForAndroidAdID = APIRequester.isListeningForAndroidAdId(this, this);

        if (!isListeningForAndroidAdID) {
            MyApplication.from(this).configManager.ensureConfig();
        }
    }

    @Override
    public void onAndroidAdIdReady() {
        MyApplication.from(this).configManager.ensureConfig();
    }
}
