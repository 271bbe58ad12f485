/*
 * A plain holder for one app's label, package name, icon and checked flag, filled by its setters
 * and read back by its getters with no checks.
 */
package com.cyrabex.gametools.vo;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app-choice grid, checked when its notifications are captured.
 */
public class AppListItem {

    private String appName;
    private String appPackage;
    private Drawable appIcon;
    /**
     * False until setCheck is called.
     */
    private boolean check;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
