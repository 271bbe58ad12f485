/*
 * Base fragment whose onCreate runs the Fragment setup first, then passes itself to
 * LasseTools.getInstance().setScreen on every creation.
 */
package com.cyrabex.gametools.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyrabex.tools.LasseTools;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LasseTools.getInstance().setScreen(this);
    }
}
