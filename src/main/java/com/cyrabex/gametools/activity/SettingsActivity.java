/*
 * Builds the settings screen where the user wipes or selectively deletes stored messages, sizes
 * and toggles the floating icon, picks the icon source and theme colour, and sets the language
 * mode. Almost every control writes its value into the default SharedPreferences with commit().
 * Where a running overlay has to react, the control also posts a NotificationEvent on the
 * main-thread bus. The notification-listener check sets serviceOn, and that flag gates both the
 * icon-size slider and the floating switch. Overlay permission, the gallery or crop picker and
 * camera crops report back through onActivityResult, which saves the chosen icon path and notifies
 * listeners. Helper methods copy the message database file to or from external storage and delete
 * the image folder recursively.
 */
package com.cyrabex.gametools.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.checkversion.AppVersionConstant;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.customview.ColorSelector;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.NotificationEvent;
import com.cyrabex.gametools.notiservice.NotificationUI;
import com.cyrabex.gametools.notiservice.NotificationUIExpand;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.FileUtil;
import com.cyrabex.gametools.utils.GameUtil;
import com.cyrabex.tools.LassePermission;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * The screen keeps no model of its own: every control reads its initial state from sharedPref in
 * onCreate and writes each change straight back.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Intent action string that opens the system screen where the user grants notification access
     * to listener services.
     */
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    private static final int REQUEST_LOCK_SCREEN_ENABLE = 2000;
    private static final int REQUEST_LOCK_SCREEN_DISABLE = 2001;

    // 권한 설정 결과 Code
    private static final int RESULT_NOTIFICATION_SERVICE = 1004;
    /**
     * Request code used both when opening the overlay-permission screen and when matching its
     * result in onActivityResult; RESULT_NOTIFICATION_SERVICE is the code passed when the
     * notification-access screen is opened.
     */
    private static final int RESULT_SYSTEM_ALERT_WINDOW = 1005;

    /**
     * Request code whose result is expected to carry a cropped Bitmap in the "data" extra;
     * onActivityResult saves that bitmap as the custom icon.
     */
    private static final int CROP_FROM_CAMERA = 1000;

    private SharedPreferences sharedPref;
    private SwitchCompat lockToggle;
    private SwitchCompat magToggle;
    private SwitchCompat shakeToggle;
    private SwitchCompat floatingToggle;
    private SwitchCompat excludeToggle;
    private SwitchCompat languageToggle;
    private AppCompatSeekBar sBar;

    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    /**
     * Mirrors the last result of isSettingsEnabled; while false, slider moves are neither saved
     * nor sent to the overlay.
     */
    private boolean serviceOn = false;
    private boolean prevChecked = false;
    private LinearLayout layout3;
    private CircleImageView ivIcon;
    private TextView tv6;
    private int MAX_X = -1;

    private BootstrapButton mHelpButton;

    /**
     * Once set, onBackPressed returns RESULT_OK so the calling screen knows stored messages may
     * have changed.
     */
    private boolean mResultDelete = false;

    private BootstrapButton mUpdateButton;

    /**
     * Icon source picked in the icon dialog: 0 sender picture, 1 app icon, 2 user image;
     * onActivityResult stores it as ShowIconType.
     */
    private int mSelectedIndex = 0;

    /**
     * Last slider value in percent (0 to 100), kept so the same number goes to the event, the
     * preference and the label.
     */
    private int mProgress;

    private ProcessApplication mApp;

    private String mStrFilePath;

    private AppVersionConstant.CheckResult mUpdateType = AppVersionConstant.CheckResult.ERROR;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // A result is set only when a delete path ran, so an untouched visit returns the default
        // result.
        if (mResultDelete) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent, so a later getIntent() sees the new extras and not
        // the ones from the first launch.
        setIntent(intent);
        // An already running instance that is re-delivered with ServiceHide=true shows the same
        // floating-toggle highlight as onCreate; floatingToggle is already bound here because
        // onCreate has finished.
        boolean serviceHide = intent.getBooleanExtra("ServiceHide", false);
        if (serviceHide == true) {
            TapTargetView.showFor(SettingsActivity.this,
                    TapTarget.forView(floatingToggle, "플로팅 아이콘뷰 사용설정", "아이콘뷰를 사용하지 않으시려면 아이콘뷰 사용설정을 OFF로 변경해주세요.")
                            .outerCircleColor(R.color.fbutton_color_orange)
                            .targetCircleColor(R.color.white)
                            .titleTextSize(30)
                            .titleTextColor(R.color.black)
                            .descriptionTextSize(20)
                            .descriptionTextColor(R.color.black)
                            .textTypeface(Typeface.SANS_SERIF)
                            .dimColor(R.color.fbutton_color_silver)
                            .drawShadow(true)
                            .cancelable(true)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(35),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView adds content, which is why
        // this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mApp = (ProcessApplication)getApplication();

        // A touch outside the window does not close this activity when it is shown as a
        // dialog-styled window.
        setFinishOnTouchOutside(false);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // The version shown in the title comes from the package named here, not from this
            // app's own package.
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    "com.cestlavie.minialimi", 0);
            setTitle( getString(R.string.app_settings_title)+ "(" + pInfo.versionName +")" );
        } catch (PackageManager.NameNotFoundException e){
            // When that package is not installed, the title falls back to the plain settings title
            // without a version suffix.
            setTitle(R.string.app_settings_title);
        }
        setContentView(R.layout.settings_activity);

        mHelpButton = (BootstrapButton)findViewById(R.id.bt_help);
        mHelpButton.setText(getString(R.string.app_help_title));
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tutorials are started back to back; Tutorial1Activity is started second, so
                // it sits above Tutorial2Activity, shows first, and backing out of it reveals
                // Tutorial2Activity.
                Intent intent = new Intent(SettingsActivity.this, Tutorial2Activity.class);
                startActivity(intent);
                Intent intent1 = new Intent(SettingsActivity.this, Tutorial1Activity.class);
                startActivity(intent1);
            }
        });

        // These are locals: the field layout3 is shadowed here, and the anonymous listeners below
        // capture these final views instead.
        final LinearLayout theme_layout = (LinearLayout) findViewById(R.id.theme_layout);
        final LinearLayout layout0 = (LinearLayout) findViewById(R.id.layout0);
        final LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout1);
        final LinearLayout layout3 = (LinearLayout) findViewById(R.id.layout3);
        final LinearLayout layout4 = (LinearLayout) findViewById(R.id.layout4);
        final LinearLayout layout6 = (LinearLayout) findViewById(R.id.layout6);
        final LinearLayout layout7 = (LinearLayout) findViewById(R.id.layout7);
        final LinearLayout layout10 = (LinearLayout) findViewById(R.id.layout10);
        final LinearLayout layout11 = (LinearLayout) findViewById(R.id.layout11);


        // The title is set even though layout0 is hidden just below, so its text still follows the
        // theme if it is shown again.
        setTextTheme(layout0, R.string.delete_all_message_title);

        findViewById(R.id.bt_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder alert_confirm = new AlertDialog.Builder(SettingsActivity.this);
                alert_confirm.setTitle(getString(R.string.delete_all_message_title));
                alert_confirm.setMessage(getString(R.string.delete_all_message_content));
                alert_confirm.setCancelable(true);
                alert_confirm.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Confirming deletes every database row, then removes the image
                                // folder with its files and subfolders through deleteDirectory.
                                dialog.dismiss();
                                DatabaseManager.getInstance().deleteAll(SettingsActivity.this);
                                // The flag is raised before the folder delete, so the caller is
                                // told even if removing files fails.
                                mResultDelete = true;

                                String strFilePath = FileUtil.getImageFolder(mApp);
                                File dirFile = new File(strFilePath);

                                deleteDirectory(dirFile);
                            }
                        });
                alert_confirm.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = alert_confirm.create();
                alert.show();
            }
        });

        // The delete-all row stays in the layout but is hidden; selective deletion through
        // DeleteActivity is the path offered on screen.
        layout0.setVisibility(View.GONE);
        findViewById(R.id.bt_delete_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set when DeleteActivity is merely opened, because this screen cannot
                // see whether anything was deleted there.
                mResultDelete = true;
                Intent intent = new Intent(SettingsActivity.this, DeleteActivity.class);
                startActivity(intent);
            }
        });

        // 플레이팅 버튼 크기
        TextView tv3 = (TextView) layout1.findViewById(R.id.tv_text2);
        // The label is filled from the stored value (default 35) directly, because the initial
        // setProgress call below does not reach the listener's update code.
        tv3.setText(sharedPref.getInt("icon", 35) + "%");
        sBar = (AppCompatSeekBar) layout1.findViewById(R.id.seekBar1);
        // The slider runs 0 to 100 and its value is read as a percentage of icon size.
        sBar.setMax(100);
        sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // serviceOn is still false when setProgress runs at the end of this block, because
                // isSettingsEnabled is called later; restoring the stored value therefore posts no
                // event and rewrites nothing.
                if (serviceOn) {
                    mProgress = progress;
                    // Each change is sent to the overlay right away through the bus; for example,
                    // dragging to 50 posts EVENT_SET_ICON_SIZE with 50 and stores icon=50.
                    setIconSize(mProgress);

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("icon", mProgress);
                    editor.commit();

                    ((TextView) layout1.findViewById(R.id.tv_text2)).setText(mProgress + "%");
                }
            }
        });
        sBar.setProgress(sharedPref.getInt("icon", 35));

        // 플레이팅 버튼 표시 사용설정
        TextView textFloatingContent =(TextView) layout3.findViewById(R.id.tv_text2);
        // The description is fixed text; the row title is set by setTextTheme with the floating
        // title resource.
        textFloatingContent.setText(R.string.floating_content);
        floatingToggle = (SwitchCompat) layout3.findViewById(R.id.toggle_auto_onoff);
        // A click listener, not a checked-change listener, so the setChecked call that restores
        // the state below does not start or stop the service.
        floatingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked() already holds the new state when the click is delivered.
                boolean b = floatingToggle.isChecked();
                SharedPreferences.Editor editor = sharedPref.edit();
                // The new state is stored before any permission check, so turning it on saves true
                // even while overlay permission is still pending.
                editor.putBoolean("floating", b);
                editor.commit();

                if (b) {
                    // Without overlay permission, LassePermission asks for it, and the service
                    // starts from the callback only after access is confirmed.
                    if(!GameUtil.canDrawOverlayViews(SettingsActivity.this)){
                        LassePermission.getOverlay(SettingsActivity.this, new LassePermission.OverlayListener() {
                            @Override
                            public void onCheckCompleted(boolean canDraw) {
                                if(canDraw){
                                    // The preference is written true again after the grant, and
                                    // the tutorials open with FLAG_ACTIVITY_NEW_TASK because this
                                    // runs from a callback.
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean("floating", true);
                                    editor.commit();

                                    Intent intent = new Intent(SettingsActivity.this, Tutorial2Activity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    Intent intent1 = new Intent(SettingsActivity.this, Tutorial1Activity.class);
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent1);

                                    startService(new Intent(SettingsActivity.this, NotificationUI.class));
                                }
                            }
                        });
                    }
                    else{
                        // When overlay drawing is already allowed, the floating service starts at
                        // once with no tutorial.
                        startService(new Intent(SettingsActivity.this, NotificationUI.class));
                    }
                } else {
                    // Switching off stops the service; the preference has already been saved as
                    // false above.
                    stopService(new Intent(SettingsActivity.this, NotificationUI.class));
                }
            }
        });
        floatingToggle.setChecked(sharedPref.getBoolean("floating", false));

        // Launched with ServiceHide=true, the screen points out the floating toggle so the user
        // can turn the icon off; onNewIntent repeats this for a re-delivered launch.
        boolean serviceHide = getIntent().getBooleanExtra("ServiceHide", false);
        if (serviceHide == true) {

            TapTargetView.showFor(SettingsActivity.this,
                    TapTarget.forView(floatingToggle, "플로팅 아이콘뷰 사용설정", "아이콘뷰를 사용하지 않으시려면 아이콘뷰 사용설정을 OFF로 변경해주세요.")
                            .outerCircleColor(R.color.fbutton_color_orange)
                            .targetCircleColor(R.color.white)
                            .titleTextSize(30)
                            .titleTextColor(R.color.black)
                            .descriptionTextSize(20)
                            .descriptionTextColor(R.color.black)
                            .textTypeface(Typeface.SANS_SERIF)
                            .dimColor(R.color.fbutton_color_silver)
                            .drawShadow(true)
                            .cancelable(true)
                            .tintTarget(false)
                            .transparentTarget(true)
                            .targetRadius(35),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                        }
                    });
        }

        TextView tv4 = (TextView) layout4.findViewById(R.id.tv_text2);
        tv4.setText(R.string.app_settings_message_detail);
        // The whole row is the touch target; it opens the per-app list that AppListActivity
        // manages.
        layout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AppListActivity.class);
                startActivity(intent);
            }

        });

        // 언어모드 사용여부 설정
        languageToggle = (SwitchCompat)layout11.findViewById(R.id.toggle_auto_onoff);
        // The language switch saves languageMode, then applies the stored language index whichever
        // way it was flipped.
        languageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean languageMode = languageToggle.isChecked();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("languageMode", languageMode);
                editor.commit();

                int languageIndex = sharedPref.getInt("language", 0);
                // Index 0 maps to Korean; any other value maps to Locale.US; for example, a stored
                // language=1 gives English.
                Locale locale = (languageIndex == 0) ? Locale.KOREAN : Locale.US;
                Configuration configuration = new Configuration();
                configuration.setLocale(locale);
                // updateConfiguration changes this activity's resources only; text already on
                // screen keeps its old language until it is set again.
                getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            }
        });
        languageToggle.setChecked(sharedPref.getBoolean("languageMode", false));

        //언어 변경 스피너
        AppCompatSpinner spinner = (AppCompatSpinner) layout11.findViewById(R.id.spinner);
        // Adapter positions match the stored index: 0 Korean, 1 English, the same mapping used at
        // the language switch.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"한국어", "English"});
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The locale changes only while the language switch is on, but the index is always
                // saved so that switching on later picks it up.
                if (languageToggle.isChecked()) {
                    Locale locale = (position == 0) ? Locale.KOREAN : Locale.US;
                    Configuration configuration = new Configuration();
                    configuration.setLocale(locale);
                    getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
                }
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("language", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the saved position; the default 0 selects Korean.
        spinner.setSelection(sharedPref.getInt("language", 0));



        ivIcon = (CircleImageView) layout6.findViewById(R.id.iv_image_crop);
        tv6 = (TextView) layout6.findViewById(R.id.tv_text2);
        layout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog positions match the ShowIconType values: 0 sender picture, 1 app icon, 2
                // user-selected image.
                String[] items = new String[]{getString(R.string.app_settings_icon_sender), getString(R.string.app_settings_icon_app), getString(R.string.user_select)};
                AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                adb.setTitle(getString(R.string.app_settings_icon));

                adb.setSingleChoiceItems(items, sharedPref.getInt("ShowIconType", 0),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking 0 or 1 only records the choice until OK is pressed;
                                // picking 2 closes the dialog and opens the gallery picker at
                                // once.
                                switch (which) {
                                    case 0:
                                        mSelectedIndex = which;
                                        break;

                                    case 1:
                                        mSelectedIndex = which;
                                        break;

                                    case 2:
                                        dialog.dismiss();
                                        mSelectedIndex = which;
                                        selectImage();
                                        break;
                                }
                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Choices 0 and 1 are saved here and the overlay is told to reload
                                // its icon; choice 2 is saved only in onActivityResult after an
                                // image returns, so cancelling the picker keeps the old type.
                                switch (mSelectedIndex) {
                                    case 0:
                                    {
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putInt("ShowIconType", mSelectedIndex);
                                        editor.commit();

                                        tv6.setText(R.string.app_settings_icon_sender);
                                        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_people));
                                        setAppIconImage();
                                    }
                                    break;

                                    case 1:
                                    {
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putInt("ShowIconType", mSelectedIndex);
                                        editor.commit();

                                        tv6.setText(R.string.app_settings_icon_app);
                                        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                                        setAppIconImage();
                                    }
                                    break;

                                    case 2: {
                                        selectImage();
                                    }
                                    break;
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                adb.setIcon(R.drawable.ic_launcher);
                adb.show();

                // show() does not block, so this runs as soon as the dialog opens; pressing OK
                // without touching a choice re-applies the stored type.
                mSelectedIndex = sharedPref.getInt("ShowIconType", 0);
            }
        });

        int showIconType = sharedPref.getInt("ShowIconType", 0);
        // Puts the current icon choice on the row; any value other than 0, 1 or 2 leaves the
        // layout defaults.
        switch (showIconType) {
            case 0:
                tv6.setText(R.string.app_settings_icon_sender);
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_people));
                break;

            case 1:
                tv6.setText(R.string.app_settings_icon_app);
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                break;

            case 2:
                tv6.setText(R.string.user_select);
                String strPath = sharedPref.getString("customIconPath", "");
                // An empty stored path means no custom image has been saved yet, so the launcher
                // icon is shown instead.
                if (!"".equals(strPath)) {
                    Glide.with(mApp).load(strPath).into(ivIcon);
                } else {
                    ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                }
                break;
        }
        // Opened with the stored colour, default #ebebeb; both callbacks write the preferences,
        // post EVENT_UPDATE_UI and restyle the row titles.
        final ColorSelector colorSelector = new ColorSelector(this, sharedPref.getInt("color", Color.parseColor("#ebebeb")), new ColorSelector.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // -1 is taken as the transparent choice: it sets transparent=true, leaves the
                // stored colour unchanged and does not repaint the background.
                if (color != -1){
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("color", color);
                    editor.putBoolean("transparent", false);
                    editor.commit();

                    NotificationEvent event = new NotificationEvent();
                    event.setEvent(NotificationUIExpand.EVENT_UPDATE_UI);
                    MainThreadBusProvider.getInstance().post(event);


                    CToast.makeTextAndShowCustom(SettingsActivity.this, getString(R.string.color_change_completed), Toast.LENGTH_SHORT);

                    if (theme_layout != null) {
                        // A real colour clears the transparent flag and repaints the settings
                        // background right away.
                        theme_layout.setBackgroundColor(color);
                    }
                }
                else{
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("transparent", true);
                    editor.commit();
                    NotificationEvent event = new NotificationEvent();
                    event.setEvent(NotificationUIExpand.EVENT_UPDATE_UI);
                    MainThreadBusProvider.getInstance().post(event);
                    CToast.makeTextAndShowCustom(SettingsActivity.this, getString(R.string.color_change_completed), Toast.LENGTH_SHORT);
                }

                // The row titles are restyled after every change, because setTextTheme reads the
                // textColor preference again each time.
                setTextTheme(layout0, R.string.delete_all_message_title);
                setTextTheme(layout1, R.string.app_settings_resize_icon);
                setTextTheme(layout3, R.string.floating_title);
                setTextTheme(layout4, R.string.app_settings_message);
                setTextTheme(layout6, R.string.app_settings_icon);
                setTextTheme(layout7, R.string.fast_reply_title);
                setTextTheme(layout10, R.string.app_settings_color);
                setTextTheme(layout11, R.string.setting_change_language);
            }

            @Override
            public void onColorCanceled() {
                // Cancelling resets to the defaults: background #ebebeb, opaque, textColor 0 (the
                // black-shadow title style) and white toast text.
                int color = Color.parseColor("#ebebeb");
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("color", color);
                editor.putBoolean("transparent", false);
                editor.putInt("textColor", 0);
                editor.putInt("toastText", Color.parseColor("#FFFFFF"));

                editor.commit();
                if (theme_layout != null) {
                    theme_layout.setBackgroundColor(color);
                }

                NotificationEvent event = new NotificationEvent();
                event.setEvent(NotificationUIExpand.EVENT_UPDATE_UI);
                MainThreadBusProvider.getInstance().post(event);

                setTextTheme(layout0, R.string.delete_all_message_title);
                setTextTheme(layout1, R.string.app_settings_resize_icon);
                setTextTheme(layout3, R.string.floating_title);
                setTextTheme(layout4, R.string.app_settings_message);
                setTextTheme(layout6, R.string.app_settings_icon);
                setTextTheme(layout7, R.string.fast_reply_title);
                setTextTheme(layout10, R.string.app_settings_color);
                setTextTheme(layout11, R.string.setting_change_language);

                CToast.makeTextAndShowCustom(SettingsActivity.this, getString(R.string.color_change_initialized), Toast.LENGTH_SHORT);
            }
        });

        TextView tv10 = (TextView) layout10.findViewById(R.id.tv_text2);
        tv10.setText(R.string.app_settings_color_detail);
        layout10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current stored colour is passed in before each show, so the selector opens
                // on what is saved now and not on the value from construction.
                colorSelector.setColorBackground(sharedPref.getInt("color", Color.parseColor("#ebebeb")));
                colorSelector.show();
            }
        });

        // 빠른응답 설정 버튼
        TextView textReplyContent =(TextView) layout7.findViewById(R.id.tv_text2);
        textReplyContent.setText(R.string.fast_reply_content);
        layout7.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick reply opens only when SDK_INT is above KITKAT (API 19); for example, API
                // 19 gets the not-available toast and API 21 opens FRMsgSettingActivity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    startActivity(new Intent(SettingsActivity.this, FRMsgSettingActivity.class));
                } else {
                    // 지원되지 않습니다.
                    CToast.makeTextAndShowCustom(SettingsActivity.this, getString(R.string.not_available_reply), Toast.LENGTH_SHORT);
                }
            }
        });

        // Besides returning the result, isSettingsEnabled sets serviceOn; without notification
        // access the icon-size slider and the floating switch are disabled.
        if(true == isSettingsEnabled(ENABLED_NOTIFICATION_LISTENERS)){
            prevChecked = true;
            sBar.setEnabled(true);
            floatingToggle.setEnabled(true);
        }else{
            prevChecked = false;
            sBar.setEnabled(false);
            floatingToggle.setEnabled(false);
        }

        // The background and row title styles are applied last, after every listener is in place,
        // from the stored colour and textColor.
        theme_layout.setBackgroundColor(sharedPref.getInt("color", Color.parseColor("#ebebeb")));
        setTextTheme(layout0, R.string.delete_all_message_title);
        setTextTheme(layout1, R.string.app_settings_resize_icon);
        setTextTheme(layout3, R.string.floating_title);
        setTextTheme(layout4, R.string.app_settings_message);
        setTextTheme(layout6, R.string.app_settings_icon);
        setTextTheme(layout7, R.string.fast_reply_title);
        setTextTheme(layout10, R.string.app_settings_color);
        setTextTheme(layout11, R.string.setting_change_language);

        mUpdateButton = (BootstrapButton)findViewById(R.id.bt_update);
        // The update button is always hidden on this screen.
        mUpdateButton.setVisibility(View.GONE);
    }
    /**
     * Walks the tree with an explicit stack instead of recursion and sums the lengths of plain
     * files; a folder holding a.txt (10 bytes) and sub/b.txt (5 bytes) returns 15.
     */
    static private long dirSize(File dir) {

        Stack<File> dirlist = new Stack<File>();
        dirlist.clear();

        dirlist.push(dir);

        long result = 0;

        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.pop();

            File[] fileList = dirCurrent.listFiles();
            for (File f : fileList) {
                // Subfolders are pushed to be listed later; a folder's own entry adds nothing to
                // the total.
                if (f.isDirectory())
                    dirlist.push(f);
                else
                    result += f.length();
            }
        }

        return result;
    }

    /**
     * Sets the row title in tv_text1 and picks the shadow style from textColor: 0 gives
     * ShadowTextBlack, any other value ShadowTextWhite.
     */
    private void setTextTheme(View layout, int resourceId) {
        TextView textView = (TextView) layout.findViewById(R.id.tv_text1);
        textView.setText(resourceId);

        int style = (sharedPref.getInt("textColor", 0) == 0) ? R.style.ShadowTextBlack : R.style.ShadowTextWhite;
        // The one-argument setTextAppearance exists only from API 23 (M), so older devices use the
        // Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(this, style);
        } else {
            textView.setTextAppearance(style);
        }
    }

    /**
     * Sends the slider percentage to the floating UI through the bus; no notification data travels
     * with a size change.
     */
    private void setIconSize(int progress){
        NotificationEvent event = new NotificationEvent();
        event.setEvent(NotificationUIExpand.EVENT_SET_ICON_SIZE);
        event.setIconSize(progress);
        event.setNotiData(null);
        MainThreadBusProvider.getInstance().post(event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The colour is read again on every resume, not only in onCreate, so a value changed
        // elsewhere shows when the screen returns.
        int color = sharedPref.getInt("color", Color.parseColor("#ebebeb"));
        findViewById(R.id.theme_layout).setBackgroundColor(color);
    }

    /**
     * The secure setting holds flattened component names joined by ":"; for example,
     * "pkg.one/.SvcA:pkg.two/.SvcB" splits into two entries, and a match needs only the package
     * name, not a specific class.
     */
    private boolean isSettingsEnabled(String name) {

        final String flat = Settings.Secure.getString(getContentResolver(), name);

        final String compareName = getPackageName();

        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");

            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // Entries that ComponentName cannot parse yield null and are skipped instead of
                // failing the whole check.
                if (cn != null) {
                    if (TextUtils.equals(compareName, cn.getPackageName())) {
                        serviceOn = true;
                        return true;
                    }
                }
            }
        }
        // Reached on an empty or unset value or with no matching package; serviceOn is cleared so
        // the slider stops saving changes.
        serviceOn = false;
        return false;
    }

    /**
     * Below Lollipop, overlay drawing is treated as always allowed; Settings.canDrawOverlays
     * exists only from API 23, and a NoSuchMethodError on older releases falls through to the
     * reflective AppOps check.
     */
    private boolean canDrawOverlayViews(Context con){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)return true;
        try{
            return Settings.canDrawOverlays(con);
        } catch (NoSuchMethodError e){
            return canDrawOverlaysUsingReflection(con);
        }
    }

    /**
     * checkOp is looked up and invoked by reflection with the op code, the calling uid and this
     * package name; only MODE_ALLOWED counts as permission.
     */
    private boolean canDrawOverlaysUsingReflection(Context context) {

        try {

            AppOpsManager manager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method dispatchMethod = clazz.getMethod("checkOp", new Class[] { int.class, int.class, String.class });

            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer) dispatchMethod.invoke(manager, new Object[] { 24,  Binder.getCallingUid(), context.getApplicationContext().getPackageName() });

            return AppOpsManager.MODE_ALLOWED == mode;

        } catch (Exception e) {
            return false;
        }
    }

    private void requestOverlayDrawPermission(Activity activity, int requestCode) {
        // The "package:" URI opens the overlay-permission page for this app directly; the result
        // returns through onActivityResult with the given request code.
        String strPackageName = "package:" + activity.getPackageName();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(strPackageName));
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 다른앱 위에 그리기 권한 허용 - OK 눌러서 화면이동 한 경우 여기로 들어옴
            case RESULT_SYSTEM_ALERT_WINDOW:
                // Back from the overlay screen: if access is now granted, the flow moves on to
                // notification access; otherwise a dialog offers to open the overlay screen again
                // with the same request code.
                if (canDrawOverlayViews(SettingsActivity.this)) {
                    // 알림기능 서비스 화면 이동.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Notification access screen, launched under RESULT_NOTIFICATION_SERVICE.
                        startActivityForResult(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS), RESULT_NOTIFICATION_SERVICE);
                    } else {
                        // 지원되지 않습니다.
                        CToast.makeTextAndShowCustom(getApplicationContext(), getString(R.string.app_not_supported), Toast.LENGTH_SHORT);
                    }
                } else {
                    if (!canDrawOverlayViews(SettingsActivity.this)) {
                        final AlertDialog.Builder alert_confirm = new AlertDialog.Builder(SettingsActivity.this);
                        alert_confirm.setTitle("다른앱 위에 그리기 허용");
                        alert_confirm.setMessage("다른앱 위에 그리기가 허용되어있지 않습니다. 확인 후 그리기를 허용해주세요 ^^");
                        alert_confirm.setCancelable(true);
                        alert_confirm.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestOverlayDrawPermission(SettingsActivity.this, RESULT_SYSTEM_ALERT_WINDOW);
                            }
                        });
                        alert_confirm.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = alert_confirm.create();
                        alert.show();
                    }
                }
                break;



            // picture_select library result
            case PictureConfig.CHOOSE_REQUEST:
                // Selection is limited to one image and crop is on, so only the first entry is
                // read and its cropped path is used as the icon.
                if (data != null){
                    if (resultCode == RESULT_OK) {
                        List<LocalMedia> mediaList = PictureSelector.obtainMultipleResult(data);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("customIconPath", mediaList.get(0).getCutPath());
                        // mSelectedIndex still holds 2 from the icon dialog, so ShowIconType
                        // switches to the user image only after a path has been saved.
                        editor.putInt("ShowIconType", mSelectedIndex);
                        editor.commit();
                        tv6.setText(R.string.user_select);
                        Glide.with(this).load(mediaList.get(0).getCutPath()).into(ivIcon);
                        // The overlay reloads its icon from the preferences just written, so the
                        // commit has to come first.
                        setAppIconImage();
                    } else if (resultCode == UCrop.RESULT_ERROR) {
                        final Throwable cropError = UCrop.getError(data);
                        // On a crop error the message from UCrop.getError is shown; an empty
                        // string is prepended so a null message still forms text.
                        CToast.makeTextAndShowCustom(this, "" + cropError.getMessage(), Toast.LENGTH_LONG);
                    }
                }
                break;

            // library UCrop
            case UCrop.REQUEST_CROP:
                // A direct UCrop result: the output URI's file path is saved as the custom icon,
                // in the same way as the picker result.
                if (resultCode == RESULT_OK) {
                    final Uri resultUri = UCrop.getOutput(data);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("customIconPath", resultUri.getPath());
                    editor.putInt("ShowIconType", mSelectedIndex);
                    editor.commit();
                    tv6.setText(R.string.user_select);
                    Glide.with(this).load(resultUri.getPath()).into(ivIcon);
                    setAppIconImage();
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    final Throwable cropError = UCrop.getError(data);
                    CToast.makeTextAndShowCustom(this, "" + cropError.getMessage(), Toast.LENGTH_LONG);
                }
                break;


            case CROP_FROM_CAMERA: {
                if (data != null) {
                    // The cropped image comes as a Bitmap in the "data" extra; with no data or no
                    // extras, nothing is saved.
                    Bundle extras = data.getExtras();
                    if (extras != null) {

                        Bitmap photo = extras.getParcelable("data");
                        String strSrcPath = FileUtil.getImageFolder(mApp);
                        // The file name is the current time in milliseconds plus ".png" inside the
                        // image folder, so each save gets a new file instead of replacing the old
                        // one.
                        String strFileName = strSrcPath + "/" + System.currentTimeMillis() + ".png";
                        File fileCacheItem = new File(strFileName);
                        OutputStream out = null;

                        try {
                            fileCacheItem.createNewFile();
                            out = new FileOutputStream(fileCacheItem);
                            // PNG is lossless, so the quality argument 100 has no effect on the
                            // output.
                            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed in finally whether or not the write succeeded;
                            // an error while closing is only logged.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (strFileName != null) {
                            // The new path and type are saved after the file is written, then the
                            // overlay is asked to reload the icon.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("customIconPath", strFileName);
                            editor.putInt("ShowIconType", mSelectedIndex);
                            editor.commit();
                            tv6.setText(R.string.user_select);
                            setAppIconImage();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Tells the floating UI to reload its icon image; -1 is sent as icon size where setIconSize
     * sends the slider percentage.
     */
    private void setAppIconImage() {
        NotificationEvent event = new NotificationEvent();
        event.setEvent(NotificationUIExpand.EVENT_SET_APP_ICON);
        event.setIconSize(-1);
        event.setNotiData(null);
        MainThreadBusProvider.getInstance().post(event);
    }

    // picture_select library use
    private void selectImage()
    {
        // Opens the gallery for a single image with the camera allowed, a 1:1 crop that can be
        // freed, a circular dimmed overlay and compression; the result arrives in onActivityResult
        // as CHOOSE_REQUEST.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.ImagePicker)
                .maxSelectNum(1)
                .minSelectNum(0)
                .imageSpanCount(3)
                .selectionMode(1)
                .previewImage(true)
                .enablePreviewAudio(false)
                .compressGrade(4)
                .isCamera(true)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .setOutputCameraPath("/" + ProcessApplication.APP_NAME)
                .enableCrop(true)
                .compress(true)
                .compressMode(1)
                .withAspectRatio(1,1)
                .hideBottomControls(false)
                .isGif(true)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(true)
                .showCropFrame(true)
                .showCropGrid(false)
                .openClickSound(false)
                .previewEggs(true)
                .cropCompressQuality(90)
                .compressMaxKB(500)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .forResult(PictureConfig.CHOOSE_REQUEST);

    }

    /**
     * Deletes depth-first: children go first, because File.delete fails on a folder that still has
     * entries; returns false for null or a missing folder, otherwise the result of the final
     * delete.
     */
    private boolean deleteDirectory(File dir) {
        if (dir == null || dir.exists() == false)
            return false;

        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory())
                deleteDirectory(file);
            else
                file.delete();
        }

        return dir.delete();
    }

    private void exportDB() {
        // Copies the "msg" database from the app's data directory into backup.data in a folder on
        // external storage, creating that folder first if needed.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SecretTalkBackUp";
        File dir = new File(path);
        if (!dir.exists())//폴더가 없으면 생성.
            dir.mkdirs();

        File file = new File(path);

        File sd = Environment.getDataDirectory();
        String DB_PATH = "/data/" + getPackageName() + "/databases/msg";
        File data = new File(sd, DB_PATH); //내부저장소의 db 위치

        File bkupDB = new File(file, "backup.data");

        try {
            FileInputStream fis = new FileInputStream(data);
            FileChannel fcin = fis.getChannel();

            FileOutputStream fos = new FileOutputStream(bkupDB);
            FileChannel fcout = fos.getChannel();

            // transferFrom copies fcin.size() bytes starting at position 0, so the backup holds
            // the whole file as it stands at that moment.
            fcout.transferFrom(fcin, 0, fcin.size());

            fcin.close();
            fcout.close();
            CToast.makeTextAndShowCustom(this, "백업완료!!", Toast.LENGTH_LONG);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void restoreDB() {
        // Does the reverse of exportDB: backup.data from the external folder overwrites the "msg"
        // database file in place.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SecretTalkBackUp";
        File dir = new File(path);
        if (!dir.exists())//폴더가 없으면 생성.
            dir.mkdirs();

        File file = new File(path);

        File sd = Environment.getDataDirectory();
        String DB_PATH = "/data/" + getPackageName() + "/databases/msg";
        File data = new File(sd, DB_PATH); //내부저장소의 db 위치

        File bkupDB = new File(file, "backup.data");

        try {
            FileInputStream fis = new FileInputStream(bkupDB);
            FileChannel fcin = fis.getChannel();

            FileOutputStream fos = new FileOutputStream(data);
            FileChannel fcout = fos.getChannel();

            // Opening the database file for output truncates it, then the full backup length is
            // copied in from position 0.
            fcout.transferFrom(fcin, 0, fcin.size());

            fcin.close();
            fcout.close();
            // The toast appears only after both channels have closed without an IOException; any
            // failure is only logged.
            CToast.makeTextAndShowCustom(this, "복구완료!!", Toast.LENGTH_LONG);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
