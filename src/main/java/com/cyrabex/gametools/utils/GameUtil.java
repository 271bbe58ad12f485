/*
 * Stateless helpers: an overlay-permission check with a reflective fallback for older releases, a
 * pass-through for the connection type, Base64 icon decoding, draining a stream into bytes, and
 * tests on message text for a photo placeholder or a bare web address, plus turning such an
 * address into a loadable link.
 */
package com.cyrabex.gametools.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;

import com.cyrabex.gametools.checkversion.ConnectionCheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Static helpers shared by the screens and services.
 */
public final class GameUtil {

    private GameUtil() {
    }

    /**
     * Below API 21 overlays count as allowed. On API 21 and 22 Settings.canDrawOverlays is missing
     * and the hidden AppOpsManager check answers instead.
     */
    public static boolean canDrawOverlayViews(Context context) {
        if (Build.VERSION.SDK_INT < 21) return true;
        try {
            return Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            try {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // Looked up by reflection because checkOp(int, int, String) is not in the public
                // SDK; any failure in lookup, cast or invoke lands in the catch below and reads as
                // not allowed.
                Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
                int mode = (Integer) checkOp.invoke(manager, 24, Binder.getCallingUid(), context.getPackageName());
                // Only MODE_ALLOWED counts; ignored, errored or default modes all report false.
                return AppOpsManager.MODE_ALLOWED == mode;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * 0 mobile, 1 Wi-Fi, -1 offline, as ConnectionCheck answers.
     */
    public static int isConnectedType(Context context) {
        return ConnectionCheck.isConnectedType(context);
    }

    /**
     * The inverse of DatabaseManager's icon encoding: a Base64 PNG back to a drawable; null for an
     * empty or unreadable string.
     */
    public static Drawable ConvertStoD(Context context, String base64) {
        // Null and empty are refused before Base64.decode, which throws IllegalArgumentException
        // on malformed input; that exception is caught below.
        if (base64 == null || "".equals(base64)) return null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads to the end of the stream in 8 KiB chunks and always closes the stream, even when a
     * read throws; the IOException then reaches the caller.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        return out.toByteArray();
    }

    /**
     * KakaoTalk shows a photo message as this text; the picture itself is in the notification.
     */
    public static boolean isKakaoPhoto(String packageName, String content) {
        return "com.kakao.talk".equals(packageName)
                && ("사진".equals(content) || "사진을 보냈습니다.".equals(content));
    }

    /**
     * Whether the whole message is one web address.
     */
    public static boolean checkURL(String text) {
        // Trimmed first, so surrounding spaces still count as one address; matches() needs the
        // whole text to be the URL, so "see example.com" is rejected.
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * The address of a message that checkURL accepted, with http:// when it has no scheme.
     */
    public static String UrlHtml(String text) {
        String url = text.trim();
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "http://" + url;
        }
        return url;
    }
}
