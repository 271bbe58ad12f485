/*
 * Shows a title-less layout whose root view finishes the activity on any tap.
 */
package com.cyrabex.gametools.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrabex.gametools.R;

/**
 * First page of the floating-icon tutorial: what the icon over other apps does. Started last,
 * so it is seen first; a tap anywhere closes it and shows the second page under it.
 */
public class Tutorial1Activity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView; the framework throws if a
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial1_activity);
        findViewById(R.id.tutorial_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing reveals whatever activity lies beneath it in the task.
                finish();
            }
        });
    }
}
