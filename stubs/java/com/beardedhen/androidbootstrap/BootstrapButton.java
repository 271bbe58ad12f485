// Stand-in for Android-Bootstrap's BootstrapButton (not served here): the app only finds it in
// layouts and uses plain Button members on it (text, enabled, visibility, click and touch
// listeners), so it is a plain Button.
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BootstrapButton extends Button {

    public BootstrapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
