/*
 * Runs screen recording as a started foreground service. A start intent carrying the
 * screen-capture consent result sets up a MediaProjection whose virtual display draws into a
 * MediaRecorder surface that writes an MP4 file. Recording ends in one of three ways: the
 * ACTION_STOP intent from the notification, the system ending the projection, or the service being
 * destroyed. All three go through stopRecording, and the isRecording flag lets its work happen
 * only once. Both stopRecording and the failure path in onStartCommand free resources through
 * releaseRecorder, and every callback runs on the main thread.
 */
package com.cyrabex.gametools.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.NotificationManager;

import java.io.File;

/**
 * <p>화면 녹화 서비스</p>
 * GameUtilServiceMenu 가 MediaProjection 동의 결과(EXTRA_RESULT_CODE, EXTRA_RESULT_DATA)를 넘겨
 * 실행하면 녹화를 시작합니다. 녹화 알림(NotificationManager.sendNotificationRecording)을 누르면
 * ACTION_STOP 으로 다시 실행되어 녹화를 끝내고, 편집 알림을 띄운 뒤 종료합니다.
 */
public class RecorderService extends Service {

    /** NotificationManager.sendNotificationRecording 의 PendingIntent 가 보내는 중지 액션 */
    private static final String ACTION_STOP = "com.orpheusdroid.screenrecorder.services.action.stoprecording";

    /** 동의 결과 코드 (Activity.RESULT_OK) */
    public static final String EXTRA_RESULT_CODE = "result_code";
    /** 동의 결과 Intent (MediaProjectionManager.createScreenCaptureIntent 의 결과) */
    public static final String EXTRA_RESULT_DATA = "result_data";

    /** 녹화중 알림의 id (녹화 후 편집 알림은 5002) */
    private static final int NOTIFICATION_ID = 5001;

    /** 녹화 영상의 긴 변 최대 크기 (대부분의 H.264 인코더가 지원하는 크기) */
    private static final int MAX_VIDEO_SIZE = 1920;

    /**
     * Recording resources owned by the service; each is non-null only from its creation in
     * startRecording until releaseRecorder clears it, which may happen after only part of the
     * setup ran.
     */
    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;

    /** 녹화중인 파일 */
    private File mOutputFile;
    /**
     * Set only after MediaRecorder.start succeeds and cleared first thing in stopRecording, so it
     * keeps stopRecording from doing its work twice.
     */
    private boolean isRecording = false;

    /**
     * Created while the service is constructed on the main thread, so the projection's onStop
     * callback runs on the same thread as onStartCommand and onDestroy.
     */
    private final Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent reaching a service that is not recording does no harm: stopRecording
        // returns at once and the service just stops.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // 알림을 눌러 녹화 중지
            stopRecording();
            // stopSelf leads to onDestroy, whose second stopRecording call returns early because
            // isRecording is already false.
            stopSelf();
            return START_NOT_STICKY;
        }

        // A second start while recording is ignored, and its consent result is dropped.
        if (isRecording) {
            CToast.makeTextAndShowCustom(getApplicationContext(), "이미 녹화중입니다.", Toast.LENGTH_SHORT);
            return START_NOT_STICKY;
        }

        // A null intent or missing extras count as no consent and fall into the failure path
        // below.
        Intent data = intent == null ? null : (Intent) intent.getParcelableExtra(EXTRA_RESULT_DATA);
        int resultCode = intent == null ? Activity.RESULT_CANCELED
                : intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);

        // Any exception from setup, including the one thrown just below, reaches the catch block,
        // which undoes whatever startRecording had already created.
        try {
            if (data == null || resultCode != Activity.RESULT_OK) {
                throw new IllegalStateException("no screen capture consent");
            }
            startRecording(resultCode, data);
            CToast.makeTextAndShowCustom(getApplicationContext(), "녹화를 시작합니다. 중단하려면 상단바의 알림을 눌러주세요.", Toast.LENGTH_LONG);
        } catch (Exception e) {
            // MediaProjection 이나 MediaRecorder 를 쓸 수 없으면 (에뮬레이터, 테스트 등) 여기로 옵니다.
            releaseRecorder();
            // Removes whatever file startRecording had named or begun writing before it failed.
            if (mOutputFile != null) {
                mOutputFile.delete();
                mOutputFile = null;
            }
            // Takes down the recording notification if startRecordingForeground had already run.
            stopForeground(true);
            CToast.makeTextAndShowCustom(getApplicationContext(), "녹화를 시작하지 못했습니다.", Toast.LENGTH_SHORT);
            stopSelf();
        }
        // 동의 결과는 다시 쓸 수 없으므로 죽은 뒤에 다시 살리지 않습니다.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // 알림으로 멈추지 않고 서비스가 끝나도 녹화한 부분은 저장합니다.
        stopRecording();
        super.onDestroy();
    }

    /**
     * 포그라운드로 올린 다음 MediaProjection 의 가상 디스플레이를 MediaRecorder 의 Surface 에 연결합니다.
     */
    private void startRecording(int resultCode, Intent data) throws Exception {
        // 안드로이드 10부터 MediaProjection 은 포그라운드 서비스에서만 쓸 수 있습니다.
        startRecordingForeground();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 녹화 폴더 (VideosListFragment 가 읽는 폴더와 같음)
        File dir = new File(prefs.getString(getString(R.string.savelocation_key),
                Environment.getExternalStorageDirectory() + File.separator + "screenrecorder"));
        // An existing folder is used as is; a failed mkdirs aborts the start through the catch in
        // onStartCommand.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        // Set before the recorder exists so that the failure path can delete it.
        mOutputFile = new File(dir, NotificationManager.getFileSaveName(this) + ".mp4");

        // 소리 녹음 설정 (GameUtilsFragment 의 체크박스, 기본값 true)
        boolean withAudio = prefs.getBoolean(getString(R.string.audiorec_key), true);
        // Before API 23 the permission is granted at install time, so the check only runs from 23
        // on; without the permission the recording goes ahead silently instead of failing.
        if (withAudio && Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            withAudio = false;
            CToast.makeTextAndShowCustom(getApplicationContext(), "마이크 권한이 없어 소리 없이 녹화합니다.", Toast.LENGTH_SHORT);
        }

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mMediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if (mMediaProjection == null) {
            throw new IllegalStateException("no media projection");
        }
        // 사용자가 시스템 화면에서 공유를 멈추면 녹화도 끝냅니다.
        // (안드로이드 14부터는 가상 디스플레이를 만들기 전에 콜백을 등록해야 합니다.)
        mMediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (isRecording) {
                    stopRecording();
                    stopSelf();
                }
            }
        }, mHandler);

        // 화면 크기 (긴 변은 MAX_VIDEO_SIZE 이하로 줄이고, 인코더를 위해 16의 배수로 맞춤)
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Example: a 2400x1080 screen gives scale = 1920/2400 = 0.8, so 1920x864 after rounding
        // down to multiples of 16. A screen whose long side is at most 1920 keeps scale 1 and is
        // only rounded down.
        float scale = Math.min(1f, (float) MAX_VIDEO_SIZE / Math.max(width, height));
        width = ((int) (width * scale)) / 16 * 16;
        height = ((int) (height * scale)) / 16 * 16;

        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs its sources set before the output format, and its sizes and encoders
        // after it; reordering these calls throws IllegalStateException.
        if (withAudio) {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(mOutputFile.getAbsolutePath());
        mMediaRecorder.setVideoSize(width, height);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // 6 Mbps video at 30 fps; the audio settings below apply only when the microphone source
        // was set above.
        mMediaRecorder.setVideoEncodingBitRate(6000000);
        mMediaRecorder.setVideoFrameRate(30);
        if (withAudio) {
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioEncodingBitRate(128000);
            mMediaRecorder.setAudioSamplingRate(44100);
        }
        // prepare must come before getSurface, because the recorder's input surface exists only
        // after it.
        mMediaRecorder.prepare();

        // Mirrors the screen at the scaled size into the recorder surface; no display callback or
        // handler is passed.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen_record", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null, null);

        // Started only after the display is attached; if start throws, isRecording stays false and
        // the catch path releases everything.
        mMediaRecorder.start();
        isRecording = true;
    }

    /**
     * 녹화를 끝내고 모두 해제합니다. 파일이 남으면 편집 알림을 띄웁니다.
     */
    private void stopRecording() {
        if (!isRecording) {
            return;
        }
        // Cleared before anything is released, so the projection's onStop callback and the later
        // onDestroy call both return early.
        isRecording = false;

        boolean saved = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // 시작 직후 멈추면 받은 데이터가 없어 파일이 망가집니다.
            saved = false;
        }
        // Releasing also stops the projection, which is why isRecording had to be cleared first.
        releaseRecorder();
        stopForeground(true);

        File file = mOutputFile;
        mOutputFile = null;
        // A failed stop leaves an unplayable file, so it is deleted the same as a missing one.
        if (!saved || file == null || !file.exists()) {
            if (file != null) {
                file.delete();
            }
            CToast.makeTextAndShowCustom(getApplicationContext(), "녹화된 내용이 없습니다.", Toast.LENGTH_SHORT);
            return;
        }

        // 미디어 저장소에 등록해야 녹화영상 목록에 썸네일이 나옵니다.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
        NotificationManager.sendNotificationRecodingAfter(getApplicationContext(), file.getAbsolutePath());
        CToast.makeTextAndShowCustom(getApplicationContext(), "녹화가 저장되었습니다.\n" + file.getAbsolutePath(), Toast.LENGTH_SHORT);
    }

    private void releaseRecorder() {
        // Releases in reverse order of creation: first the display that feeds the surface, then
        // the recorder that owns it, then the projection. Each step is null-checked, so a
        // half-finished start can be cleaned up too.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaRecorder != null) {
            // reset before release returns the recorder to idle even when it was never started or
            // has already stopped.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mMediaProjection != null) {
            MediaProjection projection = mMediaProjection;
            // onStop 콜백이 다시 stopRecording 을 부르지 않도록 먼저 비웁니다.
            mMediaProjection = null;
            projection.stop();
        }
    }

    /** 녹화중 알림을 띄우고 포그라운드로 올립니다. */
    private void startRecordingForeground() {
        Notification notification = NotificationManager.sendNotificationRecording(this);
        if (notification == null) {
            // 오레오 미만에서는 NotificationManager 가 알림을 만들지 않으므로 같은 내용으로 만듭니다.
            Intent stopIntent = new Intent(this, RecorderService.class);
            stopIntent.setAction(ACTION_STOP);
            // Tapping the notification sends ACTION_STOP back to the first branch of
            // onStartCommand.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
            notification = new Notification.Builder(this)
                    .setContentTitle("녹화를 중단하려면 여기를 누르세요")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.notification)
                    .setUsesChronometer(true)
                    .build();
        }
        // The typed startForeground overload exists from API 29; when it succeeds, the untyped
        // call below is skipped.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                return;
            } catch (RuntimeException e) {
                // 매니페스트에 mediaProjection 타입이 없으면 타입 없이 올립니다.
            }
        }
        startForeground(NOTIFICATION_ID, notification);
    }
}
