/*
 * Finishes in onCreate right after the base call and sets no content, so only its brief start and
 * immediate end have any effect on the app.
 */
package com.cyrabex.gametools.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Invisible screen that DummyReceiver opens after boot and on power changes while Samsung's Smart
 * Manager is installed: bringing the app to the front for a moment keeps it from being put to
 * sleep. It closes at once.
 */
public class DummyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
