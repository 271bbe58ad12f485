// Stand-in for the K4LVideoTrimmer library (not served here): a video preview (tap to play or
// pause) with two buttons, "저장" (save) and "취소" (cancel). Save copies the video, from its
// start up to the maximum duration, into the destination folder as trimmed_<millis>.mp4 with
// MediaExtractor + MediaMuxer (no re-encoding), on a worker thread; cancel hands back to the owner.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;
import java.nio.ByteBuffer;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Unlike the library, this trimmer shows no timeline, range bar or time labels, so the user cannot
 * pick a start or an end. The kept part always begins at 0, and its length comes only from
 * setMaxDuration.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private final VideoView mVideoView;
    private final Button mSaveButton;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Uri mVideoUri;
    private int mMaxDurationSeconds;
    private String mDestinationPath;
    private OnTrimVideoListener mListener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mVideoView = new VideoView(context);
        column.addView(mVideoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // A tap on the preview plays or pauses it.
        mVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            }
        });

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        column.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancelButton = new Button(context);
        cancelButton.setText("취소");
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.stopPlayback();
                if (mListener != null) {
                    mListener.cancelAction();
                }
            }
        });
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mSaveButton = new Button(context);
        mSaveButton.setText("저장");
        mSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(mSaveButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        mListener = listener;
    }

    public void setVideoURI(Uri videoUri) {
        mVideoUri = videoUri;
        mVideoView.setVideoURI(videoUri);
    }

    /** Longest part kept, in seconds, counted from the start of the video. */
    public void setMaxDuration(int maxDurationSeconds) {
        mMaxDurationSeconds = maxDurationSeconds;
    }

    /** Folder the trimmed file is written to. */
    public void setDestinationPath(String destinationPath) {
        mDestinationPath = destinationPath;
    }

    private void save() {
        if (mVideoUri == null || mDestinationPath == null) {
            if (mListener != null) {
                mListener.onError("No video or destination folder");
            }
            return;
        }
        mVideoView.pause();
        mSaveButton.setEnabled(false);
        if (mListener != null) {
            mListener.onTrimStarted();
        }
        final Uri source = mVideoUri;
        final long endUs = mMaxDurationSeconds > 0 ? mMaxDurationSeconds * 1000000L : Long.MAX_VALUE;
        final File target = new File(mDestinationPath, "trimmed_" + System.currentTimeMillis() + ".mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    trim(source, target, endUs);
                } catch (Exception e) {
                    target.delete();
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String failure = error;
                // Results are posted to the main thread here. The library calls getResult from its
                // background trimming task, so its owners must switch threads themselves.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSaveButton.setEnabled(true);
                        if (mListener == null) {
                            return;
                        }
                        if (failure == null) {
                            mListener.getResult(Uri.fromFile(target));
                        } else {
                            mListener.onError(failure);
                        }
                    }
                });
            }
        }, "K4LVideoTrimmer").start();
    }

    /** Copies every track's samples from time 0 up to endUs into target. */
    private void trim(Uri source, File target, long endUs) throws Exception {
        File folder = target.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new java.io.IOException("Cannot create " + folder);
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(getContext(), source, null);
            muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int trackCount = extractor.getTrackCount();
            int[] muxerTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            if (trackCount == 0) {
                throw new IllegalStateException("No tracks in the video");
            }
            muxer.setOrientationHint(rotation(source));
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                long timeUs = extractor.getSampleTime();
                if (timeUs > endUs) {
                    break;
                }
                info.presentationTimeUs = timeUs;
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }

    private int rotation(Uri source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), source);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return value != null ? Integer.parseInt(value) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // release() declares IOException on newer APIs.
            }
        }
    }
}
