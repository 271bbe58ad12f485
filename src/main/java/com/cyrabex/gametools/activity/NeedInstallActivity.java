/*
 * Builds and shows the dialog in onCreate without a layout of its own, so the activity lasts only
 * as long as the dialog.
 */
package com.cyrabex.gametools.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrabex.gametools.R;

/**
 * Started from the floating message list when a reply needs the Android Wear app, which is not
 * installed: it says so over whatever is on screen and offers the app's market page. Either
 * answer closes it.
 */
public class NeedInstallActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.reply_error_title));
        builder.setMessage(getString(R.string.reply_error_content));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the store's page for the Wear app. Tapping a button also dismisses the
                // dialog, which then finishes the activity through the listener below.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + "com.google.android.wearable.app")));
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        // A dialog can close by a button, by back or by a tap outside. The dismiss listener
        // catches all of them, so the activity does not stay behind without its dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }
}
