/*
 * Lets a signed-in user write a post with a title, a body and optional captioned images, and
 * stores it in Firebase Realtime Database under a board key taken from the launching Intent.
 * Submitting checks the fields, locks the screen behind an overlay and reads the user's record
 * once. That read's callback either writes the post at once or first uploads each selected image
 * to Firebase Storage, collecting download URLs and sizes into a JSON string. Images reach
 * selectList from the PictureSelector gallery through onActivityResult, and the grid adapter shows
 * them and keeps captions by position. writeNewPost writes one post map under two paths in a
 * single update and sends a topic notification, and the end of the progress animation closes the
 * activity.
 */
package com.cyrabex.gametools.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.GridImageAdapter;
import com.cyrabex.gametools.customview.FullyGridLayoutManager;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.models.User;
import com.cyrabex.gametools.utils.CInputDialog;
import com.cyrabex.gametools.utils.SendFcmTopic;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DebugUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPostActivity extends BaseActivity {

    private static final String TAG = "NewPostActivity";
    /**
     * Shown as the field error when the title or body is empty.
     */
    private static final String REQUIRED = "필수입력";

    /**
     * Root for every path written here, the child named by ProcessApplication.APP_NAME, so post
     * paths such as /bbs/POSTS/key resolve under it.
     */
    private DatabaseReference mDatabase;
    /**
     * The current user's record at APP_NAME/USERS/uid. submitPost reads it once through
     * valueEventListener, and onDestroy detaches that listener.
     */
    private DatabaseReference mDatabaseReference;
    private FirebaseStorage mStorage;

    private EditText mTitleField;
    private EditText mBodyField;
    private FloatingActionButton mSubmitButton;
    private FABProgressCircle mFabCircle;
    /**
     * Board display name from the "bbsString" extra, put in square brackets at the front of the
     * notification title.
     */
    private String mBBSString;
    /**
     * Board key from the "bbs" extra; it is the first path segment of both post locations and is
     * passed to the notification sender.
     */
    private String mBBS;
    /**
     * Full-screen overlay made visible during posting; its empty click listener makes it consume
     * taps so views beneath it cannot be used.
     */
    private RelativeLayout mBlock;
    private RecyclerView recyclerView;
    private TextView mTvUploadInfo;

    private GridImageAdapter adapter;
    /**
     * One list shared by the grid adapter, the upload loop and the per-image upload callbacks;
     * onActivityResult replaces it with a new list rather than adding to it.
     */
    private List<LocalMedia> selectList = new ArrayList<>();

    /**
     * Opens the library gallery for images only, with up to 20 picks, a camera button, GIFs shown
     * and compression to about 500 KB. The picks come back through onActivityResult with
     * PictureConfig.CHOOSE_REQUEST.
     */
    private GridImageAdapter.onAddPicClickListener onAddPicClickListener = new GridImageAdapter.onAddPicClickListener() {
        @Override
        public void onAddPicClick() {
            PictureSelector.create(NewPostActivity.this)
                    .openGallery(PictureMimeType.ofImage())// 图片
                    .theme(R.style.ImagePicker)// 主题样式
                    .maxSelectNum(20)// 最大图片选择数量
                    .minSelectNum(0)// 最小选择数量
                    .imageSpanCount(3)// 每行显示个数
                    .selectionMode(2)// 选择模式
                    .previewImage(false)// 是否可预览图片
                    .enablePreviewAudio(false) // 是否可播放音频
                    .compressGrade(4)// 压缩档次
                    .isCamera(true)// 是否显示拍照按钮
                    .isZoomAnim(true)// 图片列表点击 缩放效果
                    .sizeMultiplier(0.5f)// glide 加载图片大小
                    .setOutputCameraPath("/" + ProcessApplication.APP_NAME)// 自定义拍照保存路径
                    .enableCrop(false)// 是否裁剪
                    .compress(true)// 是否压缩
                    .compressMode(1)// 压缩模式
                    .withAspectRatio(16, 9)// 裁剪比例
                    .hideBottomControls(false)// 是否隐藏uCrop工具栏
                    .isGif(true)// 是否显示gif图片
                    .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                    .circleDimmedLayer(false)// 是否圆形裁剪
                    .showCropFrame(false)// 是否显示裁剪矩形边框
                    .showCropGrid(false)// 是否显示裁剪矩形网格
                    .openClickSound(false)// 是否开启点击声音
                    .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验
                    .cropCompressQuality(90)// 裁剪压缩质量
                    .compressMaxKB(500)// 压缩最大值kb
                    .rotateEnabled(true) // 裁剪是否可旋转图片
                    .scaleEnabled(false)// 裁剪是否可放大缩小图片
                    .forResult(PictureConfig.CHOOSE_REQUEST);// 结果回调onActivityResult code
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        setTitle(R.string.new_post);

        // AnimationView
        animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        // The animation loops once it is started; upLoadImage starts it and the progress-end
        // listener cancels it.
        animationView.setAnimation("upload.json");
        animationView.loop(true);

        // Initialize Database
        mDatabase = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME);
        mDatabaseReference = mDatabase.child("USERS").child(ProcessApplication.getUid());

        // Block the physical pressing.
        mBlock = (RelativeLayout) findViewById(R.id.blockLayout);
        // An empty handler is still needed, because setting a click listener makes the overlay
        // clickable and so it absorbs touches.
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mBlock.setVisibility(View.GONE);

        // Both extras are read without a default, so either can be null if the launcher omits it.
        mBBS = getIntent().getStringExtra("bbs");
        mBBSString = getIntent().getStringExtra("bbsString");

        // Initialize InputField
        mTitleField = (EditText) findViewById(R.id.field_title);
        mBodyField = (EditText) findViewById(R.id.field_body);
        mSubmitButton = (FloatingActionButton) findViewById(R.id.fab_submit_post);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before validation so a second tap cannot start another submission.
                // Every early return in submitPost and every failure path turns it back on.
                mSubmitButton.setEnabled(false);
                submitPost();
            }
        });
        mFabCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);

        recyclerView = (RecyclerView) findViewById(R.id.rv_image_list);
        // The image grid appears only when the launcher passes "isImageEnable" as true; by default
        // it is hidden and no images can be picked.
        if(getIntent().getBooleanExtra("isImageEnable", false)){
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        // Four columns, vertical, not reversed.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new GridImageAdapter(this, onAddPicClickListener);
        // The adapter gets the same list reference. After a new pick, onActivityResult hands it
        // the replacement list.
        adapter.setList(selectList);
        adapter.setSelectMax(10);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The empty check guards the lookup; position indexes selectList directly.
                if (selectList.size() > 0) {
                    LocalMedia media = selectList.get(position);
                    String mimeType = media.getPictureType();
                    int mediaType = PictureMimeType.pictureToVideo(mimeType);
                    switch (mediaType) {
                        // Case 1 edits a caption; cases 2 and 3 pass the file path to the
                        // library's external video and audio players.
                        case 1:
                            // 이미지 설명 입력
                            String mimetext = adapter.getText(position);
                            if(mimetext == null || "".equals(mimetext)) {
                                mimetext = "";
                            }
                            new CInputDialog.Builder(NewPostActivity.this)
                                    .setTitle("설명추가")
                                    .setInputDefaultText("")
                                    .setInputMaxWords(100)
                                    .setInputDefaultText(mimetext)
                                    .setInputHint("이미지에 대한 추가설명")
                                    .setPositiveButton("확인", new CInputDialog.ButtonActionListener() {
                                        @Override
                                        public void onClick(CharSequence charSequence) {
                                            // Confirming with text stores it as the caption, and
                                            // confirming with empty text removes the caption at
                                            // that position.
                                            if(charSequence.length() > 0) {
                                                adapter.setText(position, charSequence.toString());
                                            } else {
                                                adapter.removeText(position);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton("삭제", new CInputDialog.ButtonActionListener() {
                                        @Override
                                        public void onClick(CharSequence charSequence) {
                                            // The delete button removes the caption whatever has
                                            // been typed.
                                            adapter.removeText(position);
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setOnCancelListener(new CInputDialog.OnCancelListener() {
                                        @Override
                                        public void onCancel(CharSequence text) {

                                        }
                                    })
                                    .interceptButtonAction(new CInputDialog.ButtonActionIntercepter() {
                                        @Override
                                        public boolean onInterceptButtonAction(int id, CharSequence charSequence) {
                                            // Returns true only for the positive button when the
                                            // text equals the empty String, so only that press is
                                            // intercepted.
                                            return "".equals(charSequence) && id == DialogInterface.BUTTON_POSITIVE;
                                        }
                                    })
                                    .show();
                            break;
                        case 2:
                            // 预览视频
                            PictureSelector.create(NewPostActivity.this).externalPictureVideo(media.getPath());
                            break;
                        case 3:
                            // 预览音频
                            PictureSelector.create(NewPostActivity.this).externalPictureAudio(media.getPath());
                            break;
                    }
                }
            }
        });

        // Fires after writeNewPost calls onArcAnimationComplete. It stops the upload animation,
        // clears its reference and pauses 200 ms before finishing; if that pause is interrupted,
        // the activity is not finished.
        mFabCircle.attachListener(new FABProgressListener() {
            @Override
            public void onFABProgressAnimationEnd() {
                animationView.cancelAnimation();
                animationView = null;

                try {
                    Thread.sleep(200);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        mTvUploadInfo = (TextView) findViewById(R.id.tvUploadInfo);
    }

    @Override
    protected void onDestroy() {
        // Remove user listener
        if(mDatabaseReference != null) {
            mDatabaseReference.removeEventListener(valueEventListener);
        }
        super.onDestroy();
    }


    /**
     * Validates, locks the UI and starts the asynchronous user read. The rest of the flow
     * continues in valueEventListener.
     */
    private void submitPost() {
        final String title = mTitleField.getText().toString();
        final String body = mBodyField.getText().toString();

        // Title is required
        if (TextUtils.isEmpty(title)) {
            mTitleField.setError(REQUIRED);
            mSubmitButton.setEnabled(true);
            return;
        }

        // Body is required
        if (TextUtils.isEmpty(body)) {
            mBodyField.setError(REQUIRED);
            mSubmitButton.setEnabled(true);
            return;
        }

        // Disable button so there are no multi-posts
        setEditingEnabled(false);
        mTvUploadInfo.setText("포스팅중입니다..");
        mFabCircle.show();
        mBlock.setVisibility(View.VISIBLE);


        // Returns immediately. onDataChange writes the post or starts uploads, and onCancelled
        // unlocks the UI.
        mDatabaseReference.addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Besides the fields, toggles the submit button between VISIBLE and GONE rather than only
     * enabling it.
     */
    private void setEditingEnabled(boolean enabled) {
        mTitleField.setEnabled(enabled);
        mBodyField.setEnabled(enabled);
        if (enabled) {
            mSubmitButton.setVisibility(View.VISIBLE);
        } else {
            mSubmitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and stores the post. key comes from push() in onDataChange, and imgJson is the upload
     * result or "" when there are no images.
     */
    private void writeNewPost(String key, String userId, String username, String userPhotoUrl, String imgJson) {


        // Set before the database write is sent; the result of updateChildren is never awaited.
        mTvUploadInfo.setText("완료 되었습니다!!");

        // Caption map from the adapter, grid position to text. For example {0:"a", 2:"b"} becomes
        // {"0":"a","2":"b"}; with no captions obj stays null and imgObj stays "". Caption keys are
        // 0-based while image entries in imgJson use position + 1.
        HashMap<Integer,String> hash =  adapter.getHash();
        Set<Integer> keys = hash.keySet();
        JSONObject obj = null;
        if(keys.size() > 0) {
            obj = new JSONObject();
            for(Integer k : keys) {
                try {
                    obj.put(""+k, hash.get(k));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Create new post at /$bbs/USER_POSTS/$userid/$postid and at
        // /$bbs/POSTS/$postid simultaneously
        String imgObj = "";
        if(obj != null) {
            imgObj = obj.toString();
        }
        // Title and body are read again from the fields here, not taken from the values validated
        // in submitPost.
        String title = mTitleField.getText().toString();
        String body = mBodyField.getText().toString();
        Post post = new Post(userId, username, title, body, imgJson, userPhotoUrl, imgObj, false);
        Map<String, Object> postValues = post.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        // Relative to mDatabase, the two paths are APP_NAME/bbs/POSTS/key and
        // APP_NAME/bbs/USER_POSTS/uid/key. updateChildren applies them as one multi-path update,
        // so both copies hold the same map.
        childUpdates.put("/" + mBBS + "/POSTS/" + key, postValues);
        childUpdates.put("/" + mBBS + "/USER_POSTS/"
                + userId + "/" + key, postValues);

        mDatabase.updateChildren(childUpdates);


        // AnimationView end
        mFabCircle.onArcAnimationComplete();

        // Send FCM
        SendFcmTopic sendFcmTopic = new SendFcmTopic();
        // Sends the board name in brackets plus the user name and a fixed suffix as the title,
        // then the post title, the board key and a fixed code.
        sendFcmTopic.execute("[" + mBBSString +  "]" + username + "님의 새글", title, mBBS, "100401");

    }

    /**
     * Reads the stream to its end (-1) into memory in 1024-byte chunks. The whole file is held in
     * memory, and the stream is closed.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Only a RESULT_OK answer to CHOOSE_REQUEST is handled; a cancelled pick keeps the previous
     * selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 图片、视频、音频选择结果回调
                    selectList = PictureSelector.obtainMultipleResult(data);

                    adapter.setList(selectList);
                    adapter.notifyDataSetChanged();
                    DebugUtil.i(TAG, "onActivityResult:" + selectList.size());
                    break;
            }
        }
    }

    /**
     * Callback for the single read of the user record started by submitPost.
     */
    ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String userId = ProcessApplication.getUid();

            // Get user information
            User user = dataSnapshot.getValue(User.class);

            // With no user record, it reports the error and undoes the lock: progress hidden,
            // overlay removed, button enabled.
            if (user == null) {
                // User is null, error out
                Log.e(TAG, "User " + userId + " is unexpectedly null");
                Toast.makeText(NewPostActivity.this,
                        "Error: could not fetch user.",
                        Toast.LENGTH_SHORT).show();
                mFabCircle.hide();
                mBlock.setVisibility(View.GONE);
                mSubmitButton.setEnabled(true);
            } else {
                // Write new post
                String key = mDatabase.child(mBBS).child("POSTS").push().getKey();


                // A non-empty selection goes through the upload path, which calls writeNewPost
                // itself once the URLs are in.
                if(selectList != null && selectList.size() > 0) {
                    upLoadImage(key, user);
                } else {
                    writeNewPost(key, userId, user.username, user.photourl, "");
                }
            }
            // Runs in both branches as soon as the write or the uploads have been started, not
            // when they finish.
            setEditingEnabled(true);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Getting user failed, log a message
            Log.w(TAG, "getUser:onCancelled", databaseError.toException());
            setEditingEnabled(true);
            mFabCircle.hide();
            mBlock.setVisibility(View.GONE);
            mSubmitButton.setEnabled(true);
        }
    };

    private LottieAnimationView animationView;
    /**
     * index counts download URLs received, and pictureIndex numbers files in upload order. mImgObj
     * collects one entry per image keyed by its 1-based position.
     */
    int index = 0;
    int pictureIndex = 0;
    JSONObject mImgObj = new JSONObject();

    /**
     * Reads each selected file fully into memory and uploads it as bytes under POSTS/key. Each
     * upload fetches its download URL, and when the URL count reaches the list size the post is
     * written with the collected image JSON.
     */
    private void upLoadImage(final String key, final User user) {
        animationView.playAnimation();
        // Each submit counts and numbers its uploads afresh.
        index = 0;
        pictureIndex = 0;
        mImgObj = new JSONObject();
        // A failed upload or download-URL request hides the progress and the overlay and lets the
        // user submit again, as a file that cannot be read does.
        OnFailureListener failed = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                mFabCircle.hide();
                mBlock.setVisibility(View.GONE);
                mSubmitButton.setEnabled(true);
            }
        };
        for (final LocalMedia media : selectList) {
            // An item whose mime type is the empty String ends the loop in the else branch below,
            // writing the post with no image JSON.
            if(!"".equals(media.getMimeType())){
                // Always shows "1/n" here; the number is advanced in the URL callbacks.
                mTvUploadInfo.setText("1/" + selectList.size() + "번째 이미지 업로드중");
                mStorage = FirebaseStorage.getInstance();

                // Point to the file
                try {
                    String uploadPath = "";
                    // The source file is chosen in order: original path for GIFs, then the crop
                    // result, then the compressed copy, then the original. The success callback
                    // repeats the same order to find the file it measures.
                    if(media.getPictureType().equals("image/gif")){
                        uploadPath = media.getPath();
                    } else if (media.isCut()) {
                        uploadPath = media.getCutPath();
                    } else if (media.isCompressed()) {
                        uploadPath = media.getCompressPath();
                    } else {
                        uploadPath = media.getPath();
                    }

                    File file = new File(uploadPath);
                    final InputStream originalStream = new FileInputStream(file);
                    byte[] bytes = getBytes(originalStream);

                    // For example, the first image at /x/a.jpg uploads to
                    // <package>/POSTS/<key>/attached_0_image.jpg. The extension is everything from
                    // the last "." of the absolute path, and pictureIndex increases after each
                    // use, so numbers start at 0 and follow list order.
                    StorageReference storageRef = mStorage.getReference(getPackageName() + "/POSTS/" + key + "/attached_" + pictureIndex++ + "_image" + file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")));
                    // 파일명은 attached_추가순서_image 형식
                    UploadTask uploadTask = storageRef.putBytes(bytes);

                    // The shared failed listener handles both a failed upload and a failed URL
                    // request.
                    uploadTask.addOnFailureListener(failed).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            storageRef.getDownloadUrl().addOnFailureListener(failed).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    // Get a URL to the uploaded content
                                    String downloadUrl = uri.toString();

                                    // Counted as each URL arrives, in whatever order the uploads
                                    // finish.
                                    index++;

                                    // Position of the image in the selection, taken from the file name
                                    String ix = downloadUrl.split("attached_")[1].split("_image")[0];
                                    int ixint = 0;
                                    try{
                                        ixint = Integer.parseInt(ix);
                                    } catch(Exception e) {

                                    }
                                    LocalMedia m = selectList.get(ixint);
                                    String filePath;
                                    // Cropped and compressed files are always measured again,
                                    // because their size differs from the picked original. GIFs
                                    // and originals are measured only when the library reported a
                                    // zero width or height.
                                    if(m.getPictureType().equals("image/gif")){
                                        filePath = m.getPath();

                                        if(m.getWidth() == 0 || m.getHeight() == 0) {
                                            int[] size = getBitmapOfSize(filePath);
                                            m.setWidth(size[0]);
                                            m.setHeight(size[1]);
                                        }
                                    } else if (m.isCut()) {
                                        filePath = m.getCutPath();

                                        int[] size = getBitmapOfSize(filePath);
                                        m.setWidth(size[0]);
                                        m.setHeight(size[1]);
                                    } else if (m.isCompressed()) {
                                        filePath = m.getCompressPath();

                                        int[] size = getBitmapOfSize(filePath);
                                        m.setWidth(size[0]);
                                        m.setHeight(size[1]);
                                    } else {
                                        filePath = m.getPath();
                                        if(m.getWidth() == 0 || m.getHeight() == 0) {
                                            int[] size = getBitmapOfSize(filePath);
                                            m.setWidth(size[0]);
                                            m.setHeight(size[1]);
                                        }
                                    }

                                    int orientation;
                                    boolean isVertical = false;
                                    try {
                                        // EXIF orientation of the chosen file. Only a 90-degree
                                        // value marks the image vertical and swaps width and
                                        // height below; 180 and 270 keep them. If the file cannot
                                        // be read, isVertical stays false.
                                        ExifInterface newExif = new ExifInterface(filePath);
                                        orientation = newExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        int angle = exifToDegrees(orientation);
                                        if(angle == 90) {
                                            isVertical = true;
                                        } else {
                                            isVertical = false;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The callback whose arrival brings index up to the list size
                                    // stores its entry and writes the post with all entries. With
                                    // three images, the third URL to arrive does this, then the
                                    // counter is reset.
                                    if(selectList.size() == index){ // 마지막 이미지

                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("imgPath", downloadUrl);
                                            if(isVertical) {
                                                obj.put("height", m.getWidth());
                                                obj.put("width", m.getHeight());
                                            } else {
                                                obj.put("height", m.getHeight());
                                                obj.put("width", m.getWidth());
                                            }

                                            mImgObj.put("" + (ixint + 1), obj);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        writeNewPost(key, ProcessApplication.getUid(), user.username, user.photourl, mImgObj.toString());

                                        index = 0;
                                    } else {
                                        // Shows the next number; for example, after the first of
                                        // three URLs it reads "2/3".
                                        mTvUploadInfo.setText((index+1) + "/" + selectList.size() + "번째 이미지 업로드중");

                                        // Builds the same imgPath, height and width entry as the
                                        // last-image branch, but only stores it.
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("imgPath", downloadUrl);
                                            if(isVertical) {
                                                obj.put("height", m.getWidth());
                                                obj.put("width", m.getHeight());
                                            } else {
                                                obj.put("height", m.getHeight());
                                                obj.put("width", m.getWidth());
                                            }

                                            mImgObj.put("" + (ixint + 1), obj);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });

                } catch (FileNotFoundException e) {
                    mFabCircle.hide();
                    mBlock.setVisibility(View.GONE);
                    mSubmitButton.setEnabled(true);
                } catch (IOException e) {
                    mFabCircle.hide();
                    mBlock.setVisibility(View.GONE);
                    mSubmitButton.setEnabled(true);
                }

            } else { // 이미지를 업로드 하지 않았을때!!
                writeNewPost(key, ProcessApplication.getUid(), user.username, user.photourl, "");
                // Stops the loop so the post is not written once for each remaining item.
                break;
            }
        }
    }

    /**
     * Reads only the image header. With inJustDecodeBounds set, decodeFile allocates no pixels and
     * fills outWidth and outHeight, which are -1 when the file cannot be decoded. Returns {width,
     * height}.
     */
    public int[] getBitmapOfSize(String srcPath) {
        try {

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(srcPath, option);

            int[] sz = new int[2];
            sz[0] = option.outWidth;
            sz[1] = option.outHeight;

            return sz;

        } catch (Exception e) {
            return null;
        }

    }

    // Exif정보를 회전각도로 변환하는 메서드
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
