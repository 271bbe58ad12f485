/*
 * Lets the user write a titled post on the board named by the "bbs" extra, optionally attach
 * gallery images with a caption per image, and publish it to Firebase. Tapping submit validates
 * the fields, blocks the screen and reads the user's record once through valueEventListener.
 * onDataChange then pushes a new post key. With nothing selected it calls writeNewPost at once;
 * otherwise upLoadImage sends each file to Firebase Storage, gathers download URLs and sizes in
 * mImgObj, and calls writeNewPost when the count of finished uploads reaches the selection size.
 * writeNewPost stores the post under two database paths, ends the progress arc (whose end listener
 * finishes the activity) and sends a topic push.
 */
package com.cyrabex.gametools.activity;

import android.app.Dialog;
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
import com.cyrabex.gametools.adapter.GridImageAdapter2;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPostV2Activity extends BaseActivity {

    private static final String TAG = "NewPostV2Activity";

    /**
     * Error text set on the title or body field when it is empty.
     */
    private static final String REQUIRED = "필수입력";

    /**
     * Board key: a path segment under the app root for database writes, and also the push topic;
     * taken from the "bbs" extra.
     */
    private String mBBS;
    /**
     * Board label, used only inside the push message text.
     */
    private String mBBSString;

    private EditText mTitleField;
    private EditText mBodyField;

    //인디케이터
    private FABProgressCircle mFabCircle;

    /**
     * Disabled on tap and re-enabled on each validation or loading failure, so that only one
     * submit runs at a time.
     */
    private FloatingActionButton mSubmitButton;

    // lottie
    private LottieAnimationView animationView;

    // block
    private RelativeLayout mBlock;

    // image
    private RecyclerView recyclerView;
    private GridImageAdapter2 adapter;
    /**
     * Shared by the adapter, which displays it, and by upLoadImage, which uploads it;
     * onActivityResult replaces it with a new list.
     */
    private List<LocalMedia> selectList = new ArrayList<>();
    private final boolean isOriginal = false;
    /**
     * Called by the adapter's add cell; opens the picker, whose selection comes back to
     * onActivityResult under CHOOSE_REQUEST.
     */
    private GridImageAdapter2.onAddPicClickListener onAddPicClickListener = new GridImageAdapter2.onAddPicClickListener() {
        @Override
        public void onAddPicClick() {
            //start picture selector
            int minSelectNum = 0;// 최소 선택 수
            int selectionMode = 2;// 다중 선택 모드

            PictureSelector.create(NewPostV2Activity.this)
                    .openGallery(PictureMimeType.ofImage())// 이미지만 선택
                    .theme(com.cyrabex.gametools.R.style.ImagePicker)// 선택 화면 스타일
                    .maxSelectNum(20)// 최대 선택 수
                    .minSelectNum(minSelectNum)// 최소 선택 수
                    .imageSpanCount(3)// 한 행의 이미지 수
                    .selectionMode(selectionMode)// 선택 모드

                    .previewImage(false)// 이미지 미리보기 끄기
                    .enablePreviewAudio(false) // 오디오 미리보기 끄기
                    .compressGrade(4)// luban 압축 등급
                    .isCamera(true)// 카메라 버튼 표시
                    .isZoomAnim(true) // 선택 시 확대 애니메이션
                    .sizeMultiplier(0.5f) // glide 이미지 로드 배율
                    .setOutputCameraPath("/" + ProcessApplication.APP_NAME)// 촬영 사진 저장 경로
                    .enableCrop(false)// 자르기 끄기
                    .compress(true)// 압축 켜기
                    .compressMode(1)// luban 압축 모드
                    .withAspectRatio(16, 9)// 자르기 비율
                    .hideBottomControls(false)// 하단 제어 표시
                    .isGif(true)// gif 선택 가능
                    .freeStyleCropEnabled(false)// 자르기 틀 크기 조절 끄기
                    .circleDimmedLayer(false)// 원형 자르기 끄기
                    .showCropFrame(false)// 자르기 외곽선 숨기기
                    .showCropGrid(false)// 자르기 격자 숨기기
                    .openClickSound(false)// 클릭음 끄기
                    .previewEggs(true)// 미리보기 페이지 효과
                    .cropCompressQuality(90)// 자르기 압축 품질
                    .compressMaxKB(500)// 압축 최대 크기(KB)
                    .rotateEnabled(true) // 자르기 시 회전 허용
                    .scaleEnabled(false)// 자르기 시 확대축소 끄기
                    .forResult(PictureConfig.CHOOSE_REQUEST);// onActivityResult()로 결과 반환
        }
    };

    /**
     * index counts uploads whose download URL has arrived; pictureIndex numbers storage file names
     * in selection order so that each callback can map its URL back to a position in selectList.
     */
    int index = 0;
    int pictureIndex = 0;
    /**
     * Keyed by 1-based selection position, each value holding imgPath, height and width, e.g.
     * {"1":{"imgPath":...,"height":...,"width":...}}.
     */
    JSONObject mImgObj = new JSONObject();// 최종 객체가 넘어갈 것
    private FirebaseStorage mStorage;

    // [START declare_database_ref]
    private DatabaseReference mDatabase;
    /**
     * Current user's record under USERS; read once per submit, and its listener is removed in
     * onDestroy.
     */
    private DatabaseReference mDatabaseReference;

    /**
     * Status line for upload progress and completion.
     */
    private TextView mTvUploadInfo;
    // [END declare_database_ref]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post_v2);
        setTitle(R.string.new_post);

        // The animation is loaded and set to loop here but only starts playing in upLoadImage.
        animationView = (LottieAnimationView) findViewById(R.id.animation_view);

        // Load the animation from an asset JSON file
        animationView.setAnimation("upload.json");
        animationView.loop(true);

        // Every database path built later is relative to this app root node.
        mDatabase = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME);
        mDatabaseReference = mDatabase.child("USERS").child(ProcessApplication.getUid());

        mBlock = (RelativeLayout) findViewById(R.id.blockLayout);
        // The empty handler makes the overlay consume taps, so nothing underneath it can be
        // touched while a post is being sent; submitPost shows it and the failure paths hide it.
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mBlock.setVisibility(View.GONE);

        Intent intent = getIntent();
        mBBS = intent.getStringExtra("bbs");
        mBBSString = intent.getStringExtra("bbsString");

        mTitleField = (EditText) findViewById(R.id.field_title);
        mBodyField = (EditText) findViewById(R.id.field_body);

        mSubmitButton = (FloatingActionButton) findViewById(R.id.fab_submit_post);
        // Disabled before submitPost so a second tap cannot start another submit; submitPost turns
        // it back on when validation fails.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubmitButton.setEnabled(false);
                submitPost();
            }
        });

        mFabCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);
        // 사진 미리보기
        recyclerView = findViewById(R.id.rv_image_list);


        // When the "isImageEnable" extra is missing or false, the grid, and with it the add cell,
        // is hidden, so selectList stays empty.
        boolean isImgEnable = false;
        isImgEnable = intent.getBooleanExtra("isImageEnable", false);
        if(isImgEnable){
            recyclerView.setVisibility(View.VISIBLE);
        }else{
            recyclerView.setVisibility(View.GONE);
        }
        // A single column, vertical grid.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(NewPostV2Activity.this,
                1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new GridImageAdapter2(NewPostV2Activity.this, onAddPicClickListener);
        recyclerView.setAdapter(adapter);
        // The adapter gets the same list object; onActivityResult passes it the replacement list.
        adapter.setList(selectList);
        adapter.setSelectMax(10);
        adapter.setOnItemClickListener(new GridImageAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Images (type 1) open a caption dialog, videos (2) and audio (3) open the
                // picker's external player; captions are kept in the adapter by position and read
                // back by writeNewPost.
                if (selectList.size() > 0) {
                    LocalMedia media = selectList.get(position);
                        int mediaType = PictureMimeType.pictureToVideo(media.getPictureType());
                        switch (mediaType) {
                            case 1:
                                String originText = adapter.getText(position);// 원래 텍스트
                                // A null caption becomes "" so the dialog opens empty.
                                if(originText==null || "".equals(originText)){
                                    originText = "";
                                }
                                //글 입력 달기
                                new CInputDialog.Builder(NewPostV2Activity.this)
                                        .setTitle("아래에 내용 입력하기")
                                        .setInputDefaultText("")
                                        .setInputMaxWords(200)
                                        .setInputDefaultText(originText)
                                        .setInputHint("내용")
                                        .setPositiveButton("확인", new CInputDialog.ButtonActionListener() {
                                            @Override
                                            public void onClick(CharSequence input) {
                                                // An empty input removes the caption instead of
                                                // storing an empty string.
                                                if (input.length() > 0) {
                                                    adapter.setText(position, input.toString());
                                                } else {
                                                    adapter.removeText(position);
                                                }
                                                adapter.notifyDataSetChanged();
                                            }
                                        })
                                        .setNegativeButton("삭제", new CInputDialog.ButtonActionListener() {
                                            @Override
                                            public void onClick(CharSequence input) {
                                                adapter.removeText(position);
                                                adapter.notifyDataSetChanged();
                                            }
                                        })
                                        .setOnCancelListener(new CInputDialog.OnCancelListener() {
                                            @Override
                                            public void onCancel(CharSequence input) {

                                            }
                                        })
                                        .interceptButtonAction(new CInputDialog.ButtonActionIntercepter() {
                                            @Override
                                            public boolean onInterceptButtonAction(int which, CharSequence outputText) {
                                                // Returns true only for the positive button with an
                                                // empty String output; every other button or text
                                                // returns false.
                                                if ("".equals(outputText) && which == Dialog.BUTTON_POSITIVE) {
                                                    return true;
                                                }
                                                return false;
                                            }
                                        })
                                        .show();
                                break;

                            case 2:
                                // 미리보기 클릭 영상
                                PictureSelector.create(NewPostV2Activity.this).externalPictureVideo(media.getPath());
                                break;
                            case 3:
                                // 미리보기 클릭 오디오
                                PictureSelector.create(NewPostV2Activity.this).externalPictureAudio(media.getPath());
                                break;
                    }
                }
            }
        });

        // Reached after writeNewPost calls onArcAnimationComplete: stops the animation, sleeps 200
        // ms on the main thread and then closes the activity.
        mFabCircle.attachListener(new FABProgressListener() {
            @Override
            public void onFABProgressAnimationEnd() {
                // do something when the animation ends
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

        // 하단 글자
        mTvUploadInfo = (TextView) findViewById(R.id.tvUploadInfo);
    }



    @Override
    protected void onDestroy() {
        // Remove post value event listener
        if (mDatabaseReference != null) {
            // Detaches the listener so a single-value read still in flight does not call back into
            // a destroyed activity.
            mDatabaseReference.removeEventListener(valueEventListener);
        }

        super.onDestroy();
    }

    /**
     * The title is checked first, so when both fields are empty only the title shows an error.
     * After validation, editing is turned off, progress and the overlay are shown, and the user
     * record is read once.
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

        // [START single_value_read]
        mDatabaseReference.addListenerForSingleValueEvent(valueEventListener);
        // [END single_value_read]
    }

    /**
     * The same instance is passed to the single read in submitPost and removed in onDestroy.
     */
    ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            final String uid = ProcessApplication.getUid();
            // Get user information
            User user = dataSnapshot.getValue(User.class);
            // Without a user record nothing is written; the progress, overlay and button are
            // restored so the user can try again.
            if (user == null) {
                // User is null, error out
                Log.e(TAG, "User " + uid + " is unexpectedly null");
                Toast.makeText(NewPostV2Activity.this,
                        "Error: could not fetch user.",
                        Toast.LENGTH_SHORT).show();
                mFabCircle.hide();
                mBlock.setVisibility(View.GONE);
                mSubmitButton.setEnabled(true);
            } else {
                // Write new post
                String key = "";
                // push() creates a new unique key on the client; the same key names the post in
                // both database paths and its folder in Storage.
                key = mDatabase.child(mBBS).child("POSTS").push().getKey();
                // With a selection the post is written only after the uploads finish; with none it
                // is written at once with an empty image string.
                if (selectList != null && selectList.size() > 0) {
                    // 선택한 사진 또는 동영상이 있습니다.
                    upLoadImage(key, user);
                } else {
                    // 아무것도 없습니다. 바로 포스팅하세요
                    writeNewPost(key, uid, user.username, user.photourl, "");
                }
            }

            // This runs right after the uploads are started, not when they finish; the overlay
            // stays visible and still covers the fields.
            setEditingEnabled(true);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A cancelled read restores the same controls as a missing user.
            Log.w(TAG, "getUser:onCancelled", databaseError.toException());
            // [START_EXCLUDE]
            setEditingEnabled(true);
            mFabCircle.hide();
            mBlock.setVisibility(View.GONE);
            mSubmitButton.setEnabled(true);
            // [END_EXCLUDE]
        }
    };

    /**
     * When disabled, the submit button is hidden rather than greyed out, and it is shown again
     * when enabled.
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

    // [START write_fan_out]
    private void writeNewPost(String key, String userId, String username, String photourl, String img) {

        // Captions come from the adapter as an Integer position to text map and are keyed by
        // 0-based position, e.g. captions on the first and third image give {"0":"a","2":"b"},
        // while mImgObj uses 1-based keys.
        mTvUploadInfo.setText("완료 되었습니다!!");
        // 이미지별 입력 텍스트를 JSON으로 모으기
        HashMap hash = adapter.getHash();
        Object caption = null;
        Set set = hash.keySet();
        JSONObject captionObj = new JSONObject();
        boolean filled = false;
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Integer key_hash = (Integer) iterator.next();
            caption = hash.get(key_hash);
            try {
                captionObj.put("" + key_hash, caption);
                filled = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Stays "" when no caption was set, so the post then carries an empty caption field.
        String textFilled = "";// 이미지 텍스트 값중에 하나만 있어도 채움
        if (filled) {
            textFilled = captionObj.toString();
        }

        // The fields are read again here rather than reusing the values validated in submitPost.
        String title = mTitleField.getText().toString();
        String body = mBodyField.getText().toString();
        Post post = new Post(userId, username, title, body, img, photourl,
                textFilled, false);
        Map<String, Object> postValues = post.toMap();

        // Fan-out: the same values go to POSTS/key and USER_POSTS/uid/key in one updateChildren
        // call, which the Realtime Database applies as a single multi-path update; the result is
        // not awaited.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/" + mBBS + "/POSTS/" + key, postValues);
        childUpdates.put("/" + mBBS + "/USER_POSTS/" + userId + "/" + key, postValues);

        mDatabase.updateChildren(childUpdates);

        // Starts the arc's completion animation; its end listener in onCreate finishes the
        // activity.
        mFabCircle.onArcAnimationComplete();   // manual animation stop

        // 푸시 보내기
        String msg = "[" + mBBSString + "]" + username + "님의 새글";
        String desc = title;
        String topic = mBBS;
        String gubun = "100401";
        new SendFcmTopic().execute(msg, desc, topic, gubun);
    }
    // [END write_fan_out]

    //輸入流轉換爲字節數組
    public byte[] getBytes(InputStream is) throws IOException {

        // Reads the stream in 1024-byte chunks until read returns -1, so the whole file is held in
        // memory; the stream is closed in finally even when a read throws.
        int len;
        byte[] buf = new byte[1024];

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            while ((len = is.read(buf)) != -1)
                bos.write(buf, 0, len);
        } finally {
            is.close();
        }

        return bos.toByteArray();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so cancelling the picker keeps the previous selection.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 사진 선택 결과 반환
                    selectList = PictureSelector.obtainMultipleResult(data);
                    adapter.setList(selectList);
                    adapter.notifyDataSetChanged();
                    DebugUtil.i(TAG, "onActivityResult:" + selectList.size());


                    break;
            }
        }
    }

    /**
     * Every upload in the loop is started at once, and their callbacks run later in completion
     * order, not selection order; each completion records its image, and the one that brings index
     * up to the selection size writes the post.
     */
    private void upLoadImage(String key, User user) {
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

        for (LocalMedia localMedia : selectList) {
            // An item with an empty MIME type goes to the else branch, which writes the post
            // without images and leaves the loop.
            if (!"".equals(localMedia.getMimeType())) { // 사진 파일이 있습니다

                // Always shows "1/N" while starting; later counts are set by the completion
                // callbacks.
                mTvUploadInfo.setText("1/" + selectList.size() + "번째 이미지 업로드중");
                mStorage = FirebaseStorage.getInstance();

                String path = "";
                try {
                    // Managers upload the original file. Others upload GIFs as they are, and
                    // otherwise the cropped file, then the compressed file, then the original, in
                    // that order.
                    if (ProcessApplication.isManager()) {
                        path = localMedia.getPath();
                    } else {
                        // gif는 압축하지 않고 원본 경로를 사용합니다.
                        if (localMedia.getPictureType().equals("image/gif")) {
                            // gif
                            path = localMedia.getPath();
                        } else {
                            if (localMedia.isCut()) {
                                path = localMedia.getCutPath();
                            } else if (localMedia.isCompressed()) {
                                path = localMedia.getCompressPath();
                            } else {
                                path = localMedia.getPath();
                            }
                        }
                    }
                    File file = new File(path);
                    FileInputStream inputstream = new FileInputStream(file);
                    byte[] fileToByte = getBytes(inputstream);
                    // The extension is taken from the last '.' of the path, e.g. key K,
                    // pictureIndex 2 and "/a/b.jpg" give "<package>/POSTS/K/attached_2_image.jpg";
                    // pictureIndex rises once per file read, in loop order.
                    StorageReference storageRef = mStorage.getReference(getPackageName() + "/POSTS/" +
                            key + "/attached_" + (pictureIndex++) + "_image" + file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")));

                    // The upload is followed by a download-URL request; a failure in either step
                    // goes to the shared failure listener.
                    storageRef.putBytes(fileToByte).addOnFailureListener(failed).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            storageRef.getDownloadUrl().addOnFailureListener(failed).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    String downloadUrl = uri.toString();

                                    // Incremented before the check below, so the last completion
                                    // sees index equal to the selection size.
                                    index++;
                                    // 파일 이름의 번호로 어떤 사진인지 찾습니다.
                                    String imagefile = downloadUrl.split("attached_")[1];
                                    imagefile = imagefile.split("_image")[0];

                                    int idx = 0;
                                    try {
                                        idx = Integer.parseInt(imagefile);
                                    } catch (Exception e) {
                                    }

                                    // This local shadows the loop variable; the path picked below
                                    // follows the same rules as the upload, so the size is read
                                    // from the file that was sent.
                                    LocalMedia localMedia = selectList.get(idx);
                                    String path = "";
                                    if (ProcessApplication.isManager()) {
                                        path = localMedia.getPath();
                                        // The picker's size is kept when it is set and the file is
                                        // decoded only when a side is 0; cropped and compressed
                                        // files are always measured again.
                                        if (localMedia.getWidth() == 0 || localMedia.getHeight() == 0) {
                                            int[] imageSize = getBitmapOfSize(path);
                                            localMedia.setWidth(imageSize[0]);
                                            localMedia.setHeight(imageSize[1]);
                                        }
                                    } else {
                                        // gif는 압축하지 않고 원본 경로를 사용합니다.
                                        if (localMedia.getPictureType().equals("image/gif")) {
                                            // gif
                                            path = localMedia.getPath();
                                            if (localMedia.getWidth() == 0 || localMedia.getHeight() == 0) {
                                                int[] imageSize = getBitmapOfSize(path);
                                                localMedia.setWidth(imageSize[0]);
                                                localMedia.setHeight(imageSize[1]);
                                            }
                                        } else {
                                            if (localMedia.isCut()) {
                                                path = localMedia.getCutPath();
                                                int[] imageSize = getBitmapOfSize(path);
                                                localMedia.setWidth(imageSize[0]);
                                                localMedia.setHeight(imageSize[1]);
                                            } else if (localMedia.isCompressed()) {
                                                path = localMedia.getCompressPath();
                                                int[] imageSize = getBitmapOfSize(path);
                                                localMedia.setWidth(imageSize[0]);
                                                localMedia.setHeight(imageSize[1]);
                                            } else {
                                                path = localMedia.getPath();
                                                if (localMedia.getWidth() == 0 || localMedia.getHeight() == 0) {
                                                    int[] imageSize = getBitmapOfSize(path);
                                                    localMedia.setWidth(imageSize[0]);
                                                    localMedia.setHeight(imageSize[1]);
                                                }
                                            }
                                        }
                                    }

                                    // If the EXIF data cannot be read, orientation stays 0, which
                                    // exifToDegrees maps to 0.
                                    ExifInterface ei = null;
                                    int orientation = 0;
                                    try {
                                        ei = new ExifInterface(path);
                                        // 사진의 회전 방향을 읽습니다
                                        orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    int angle = 0;
                                    boolean isRotated = false;
                                    angle = exifToDegrees(orientation);
                                    // Only 90 degrees sets isRotated; 180 and 270 keep the stored
                                    // width and height.
                                    if (angle == 90) {
                                        // 90도 회전된 사진은 너비와 높이를 바꿔서 저장합니다
                                        isRotated = true;
                                    }



                                    // On the last completion the image entry is added and the post
                                    // is written with mImgObj as JSON, e.g. the third of three
                                    // uploads has index 3. Earlier completions only add their
                                    // entry and advance the status text.
                                    if (selectList.size() == index) {
                                        JSONObject img = new JSONObject();
                                        try {
                                            img.put("imgPath", downloadUrl);
                                            if (isRotated) {
                                                img.put("height", localMedia.getWidth());
                                                img.put("width", localMedia.getHeight());
                                            } else {
                                                img.put("height", localMedia.getHeight());
                                                img.put("width", localMedia.getWidth());
                                            }
                                            // idx + 1 makes the key 1-based, so selection position
                                            // 0 is stored under "1".
                                            mImgObj.put(""+(idx + 1), img);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                        writeNewPost(key, ProcessApplication.getUid(), user.username,
                                                user.photourl, (mImgObj.toString()));

                                        // Resets the counter once the post has been written.
                                        index = 0;
                                    } else {
                                        // Shows the next number, e.g. after the first of three
                                        // completions it reads "2/3".
                                        mTvUploadInfo.setText((index + 1)+"/" + selectList.size() + "번째 이미지 업로드중");
                                        JSONObject img = new JSONObject();
                                        try {
                                            img.put("imgPath", downloadUrl);
                                            if (isRotated) {
                                                img.put("height", localMedia.getWidth());
                                                img.put("width", localMedia.getHeight());
                                            } else {
                                                img.put("height", localMedia.getHeight());
                                                img.put("width", localMedia.getWidth());
                                            }
                                            mImgObj.put(""+(idx + 1), img);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            });

                        }
                    });

                } catch (FileNotFoundException e) {
                    // A file that cannot be opened or read restores the controls in the same way
                    // as the failure listener, and the loop goes on to the next item.
                    mFabCircle.hide();
                    mBlock.setVisibility(View.GONE);
                    mSubmitButton.setEnabled(true);
                } catch (IOException e) {
                    mFabCircle.hide();
                    mBlock.setVisibility(View.GONE);
                    mSubmitButton.setEnabled(true);
                }
            } else {
                writeNewPost(key, ProcessApplication.getUid(), user.username, user.photourl, "");
                break;
            }
        }
    }

    /**
     * 이미지의 너비와 높이를 구합니다.
     *
     * @param path 이미지 파일 경로
     * @return int[width, height]：넓이/높이
     */
    public int[] getBitmapOfSize(String path) {
        // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth and
        // outHeight without decoding pixels; BitmapFactory sets both to -1 when the file cannot be
        // decoded.
        int[] result = new int[2];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            result[0] = options.outWidth;
            result[1] = options.outHeight;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the three rotate tags map to a non-zero angle; every other orientation value, including
     * normal and the flip values, returns 0.
     */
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
