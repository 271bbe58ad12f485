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
 * Second page of the floating-icon tutorial: what the expanded message list does. A tap
 * anywhere closes it.
 */
public class Tutorial2Activity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial2_activity);
        findViewById(R.id.tutorial_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing this last page ends the tutorial.
                finish();
            }
        });
    }
}
