/*
 * Base activity that wraps each context with TypekitContextWrapper, passes itself to
 * LasseTools.getInstance().setScreen on creation, and offers a shared progress dialog that is
 * dismissed when the activity stops.
 */
package com.cyrabex.gametools.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrabex.tools.LasseTools;
import com.tsengvn.typekit.TypekitContextWrapper;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;
    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so all later view inflation uses the wrapped
        // context.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LasseTools.getInstance().setScreen(this);
    }

    public void showProgressDialog() {
        // Created once and reused on later calls; it cannot be cancelled by the user.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
        }

        mProgressDialog.show();
    }

    public void onStop(){
        super.onStop();
        // Hides a dialog left showing so it does not stay open after the activity is no longer
        // visible.
        hideProgressDialog();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Returns "" when origin is null; otherwise returns origin itself, whatever its type.
     */
    public Object notNullString(Object origin){
        String str = "";

        if(origin == null){
            origin = str;
        }else if(origin instanceof String){
            str = (String)origin;
        }

        return origin;
    }
}
