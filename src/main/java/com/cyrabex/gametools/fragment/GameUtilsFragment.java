/*
 * Builds the game-tools settings screen and wires each control to a service, a settings screen or
 * a stored preference. The on/off switch starts or stops GetProcessService after checking
 * usage-access and overlay permissions, and stores the choice under "serviceOn". Other buttons
 * start the overlay services, open the video and favorites screens, and save a homepage URL. A
 * sound checkbox and a banner ad complete the screen. Events from the main-thread bus keep the
 * switch in step with the service. The inflated view is cached, so later onCreateView calls reuse
 * it and only refresh the banner.
 */
package com.cyrabex.gametools.fragment;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import com.facebook.ads.AdView;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.FavoriteActivity;
import com.cyrabex.gametools.activity.GuildActivity;
import com.cyrabex.gametools.activity.VideoActivity;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.ServiceStartEvent;
import com.cyrabex.gametools.services.GameUtilService;
import com.cyrabex.gametools.services.GameUtilServiceKitkat2;
import com.cyrabex.gametools.services.GetProcessService;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.cyrabex.tools.LassePermission;
import com.ram.speed.booster.RAMBooster;
import com.ram.speed.booster.interfaces.CleanListener;
import com.ram.speed.booster.interfaces.ScanListener;
import com.ram.speed.booster.utils.ProcessInfo;
import com.squareup.otto.Subscribe;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.banner.OnBannerAdListener;
import gun0912.tedadhelper.banner.TedAdBanner;

import java.util.ArrayList;
import java.util.List;

public class GameUtilsFragment extends BaseFragment {

    private static final String TAG = "GameUtilsFragment";
    private static final String WEB_DEFAULT_URL = "http://www.naver.com";
    private View mFragementView;
    private SharedPreferences sharedPref;
    private RelativeLayout mBlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When the view already exists, it is returned as it is. Listeners, the RAM scan and bus
        // registration are not set up again, so the bus is registered only once per fragment.
        if (mFragementView != null) {
            showBanner();
            return mFragementView;
        }
        mFragementView = inflater.inflate(R.layout.fragment_game_util, container, false);
        // The booster's clean and scan listeners ignore their results, so the scan started below
        // has no visible effect on this screen.
        booster = new RAMBooster(getActivity());
        booster.setCleanListener(new CleanListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished(long totalMemFreed, final long activeMemory) {

            }
        });
        booster.setScanListener(new ScanListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished(long total, final long active, List<ProcessInfo> runningTasks) {

            }
        });
        booster.startScan(true);

        // The movie section is shown only on API 21 and above, the same level at which the bt_4
        // handler opens VideoActivity.
        if (Build.VERSION.SDK_INT >= 21) {
            mFragementView.findViewById(R.id.layout_movie).setVisibility(View.VISIBLE);
        } else {
            mFragementView.findViewById(R.id.layout_movie).setVisibility(View.GONE);
        }

        mSwitch = (SwitchCompat) mFragementView.findViewById(R.id.toggle_onoff);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // When isTouch is false, the change came from code. The callback only resets the
                // flag to true and writes nothing, so one programmatic change is not treated as a
                // user toggle.
                if (isTouch) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (mSwitch.isChecked()) {
                        // Above API 19 the service needs usage access. At API 19 and below it is
                        // started directly with no permission check.
                        if (Build.VERSION.SDK_INT > 19) {
                            if (checkPermission()) {
                                getActivity().startService(new Intent(getActivity(), GetProcessService.class));
                                editor.putBoolean("serviceOn", true);
                            } else {
                                // If usage access is missing, the user is sent to a settings
                                // screen and "serviceOn" is not written. The switch stays checked,
                                // but the stored value does not change. With overlay permission,
                                // usage-access settings open with request code 2005, and
                                // GuildActivity opens on top about 1000 ms later. Without overlay
                                // permission, overlay settings open with request code 4406.
                                if (GameUtil.canDrawOverlayViews(getActivity())) {
                                    getActivity().startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 2005);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(getActivity(), GuildActivity.class));
                                        }
                                    }, 1000);
                                } else {
                                    Intent overlaySettingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                                    getActivity().startActivityForResult(overlaySettingsIntent, 4406);
                                }

                            }

                        } else {
                            getActivity().startService(new Intent(getActivity(), GetProcessService.class));
                            editor.putBoolean("serviceOn", true);
                        }
                    } else {
                        editor.putBoolean("serviceOn", false);
                        getActivity().stopService(new Intent(getActivity(), GetProcessService.class));

                    }
                    // commit writes the change synchronously. When a branch puts nothing, it
                    // commits no change.
                    editor.commit();
                } else {
                    isTouch = true;
                }
            }
        });

        // sharedPref is assigned after the switch listener is attached. This still works because
        // the listener first runs during the restore below, which happens after this assignment.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Programmatic state changes below must not be handled as user toggles
        isTouch = false;
        // The switch shows on only when the watcher was left on and usage access is granted. On SDK
        // 19 and below checkPermission is always false, so the switch starts unchecked even when
        // the service is running.
        if (!checkPermission() || !sharedPref.getBoolean("serviceOn", false)) {
            mSwitch.setChecked(false);
        } else {
            mSwitch.setChecked(true);
        }

        // The service is restarted whenever "serviceOn" is stored, even when usage access is
        // missing and the switch was shown off.
        if (sharedPref.getBoolean("serviceOn", false)) {
            getActivity().startService(new Intent(getActivity(), GetProcessService.class));
        }
        // From here on, any switch change, including ones made by FinishLoad, runs the listener as
        // a user toggle.
        isTouch = true;

        mFragementView.findViewById(R.id.bt_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At API 21 and above, the overlay permission check decides between starting
                // GameUtilService and requesting the permission. Below that level,
                // GameUtilServiceKitkat2 starts unconditionally.
                if (Build.VERSION.SDK_INT >= 21) {
                    onObtainingPermissionOverlayWindow();
                } else {
                    getActivity().startService(new Intent(getActivity(), GameUtilServiceKitkat2.class));
                }
            }
        });
        mFragementView.findViewById(R.id.bt_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result callback ignores both allowed and deniedPermission. VideoActivity
                // opens on API 21 and above whether or not storage access was granted.
                LassePermission.getPermission(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new LassePermission.PermissionListener() {
                    @Override
                    public void onRequestResult(boolean allowed, ArrayList<String> deniedPermission) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            startActivity(new Intent(getActivity(), VideoActivity.class));
                        }
                    }
                });

            }
        });

        final EditText etURL = (EditText) mFragementView.findViewById(R.id.et_address);
        // The stored homepage is shown with the cursor placed at the end. If none is saved, the
        // built-in default address is used.
        String sHomePage = sharedPref.getString("homepage", WEB_DEFAULT_URL);

        etURL.setText(sHomePage);
        etURL.setSelection(etURL.length());
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is shown in forced mode as soon as the screen is built.
        inputMgr.toggleSoftInputFromWindow(etURL.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        mFragementView.findViewById(R.id.bt_save_homepage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // The field text is saved as entered, without any validation, so an empty field
                // stores an empty homepage.
                editor.putString("homepage", etURL.getText().toString());
                editor.commit();
                CToast.makeTextAndShowCustom(getActivity(), "홈으로 지정되었습니다.", Toast.LENGTH_SHORT);
            }
        });

        mFragementView.findViewById(R.id.bt_save_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                startActivity(intent);
            }
        });
        // The block layout has an empty click handler, so while it is visible it absorbs taps
        // meant for the controls beneath it. It starts hidden.
        mBlock = (RelativeLayout) mFragementView.findViewById(R.id.blockLayout);
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mBlock.setVisibility(View.GONE);

        AppCompatCheckBox soundCheck = (AppCompatCheckBox) mFragementView.findViewById(R.id.sound_onoff);
        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.audiorec_key), b);
                editor.commit();
            }
        });
        // The listener is attached before the stored value is applied, with a default of true. If
        // the restored value differs from the layout's initial state, the listener fires and
        // writes that same value back.
        soundCheck.setChecked(sharedPref.getBoolean(getString(R.string.audiorec_key), true));
        MainThreadBusProvider.getInstance().register(this);
        showBanner();
        return mFragementView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering is wrapped in a try block, so an exception thrown by the bus here
            // cannot prevent super.onDestroy from running.
            MainThreadBusProvider.getInstance().unregister(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Checks the enabled spoken-feedback accessibility services and returns true only if one of
     * them belongs to this app's package. An empty list returns false.
     */
    public boolean checkAccessibilityPermissions() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for (int i = 0; i < list.size(); i++) {
            AccessibilityServiceInfo info = list.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(getActivity().getPackageName())) {
                return true;
            }
        }

        return false;
    }

    @Subscribe
    public void FinishLoad(ServiceStartEvent event) {
        if (event.isStart()) {
            mSwitch.setChecked(true);

        } else {
            mSwitch.setChecked(false);
        }
    }

    /**
     * Above API 19, this asks AppOps whether this app's uid may read usage stats. Only
     * MODE_ALLOWED counts as granted, so MODE_DEFAULT or MODE_IGNORED returns false. At API 19 and
     * below, or if the package lookup fails, it returns false.
     */
    private boolean checkPermission() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT > 19) {
            AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            try {

                ApplicationInfo applicationInfo = null;
                applicationInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), 0);
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                granted = (mode == AppOpsManager.MODE_ALLOWED);

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

        }
        return granted;

    }

    // 다른 앱 위에 그리기 권한
    public void onObtainingPermissionOverlayWindow() {
        /** check if receive permission */
        if (GameUtil.canDrawOverlayViews(getActivity())) {
            // With overlay permission granted, the floating-tool service starts immediately.
            // Otherwise overlay settings open with request code 4405, which is distinct from the
            // 4406 used by the switch path.
            getActivity().startService(new Intent(getActivity(), GameUtilService.class));
        } else {
            /** request permission via start activity for result */
            Intent overlaySettingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
            getActivity().startActivityForResult(overlaySettingsIntent, 4405);
        }
    }

    /**
     * Created in onCreateView. Its scan is started once per new view.
     */
    private RAMBooster booster;
    private SwitchCompat mSwitch;
    /**
     * Starts as true. It is set to false only around the programmatic switch restore in
     * onCreateView.
     */
    private boolean isTouch = true;

    private void showBanner() {
        // Fills bannerContainer using the two ad keys with the front-first and then front-second
        // order. Every listener callback is empty, so a load error leaves the container as it is.
        // It is called on every onCreateView, including when the cached view is reused.
        TedAdBanner.showBanner((FrameLayout) mFragementView.findViewById(R.id.bannerContainer), ProcessApplication.FACEBOOK_KEY_BANNER, ProcessApplication.ADMOB_KEY_BANNER, new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnBannerAdListener() {

            @Override
            public void onError(String message) {
            }

            @Override
            public void onLoaded(int adType) {
            }

            @Override
            public void onFacebookAdCreated(AdView adView) {
            }

            @Override
            public void onAdClicked(int adType) {
            }

        });
    }

}
