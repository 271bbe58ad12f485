/*
 * Lets the signed-in user edit their profile. onCreate reads the user's node under
 * APP_NAME/USERS/<uid> once to fill the name, game id and comment fields and the photo. A tap on
 * the photo opens a single-image, square-cropping gallery picker, and onActivityResult keeps the
 * picked image in selectList and previews it. Save disables the button and runs submitProfile,
 * which needs a non-empty name and shows the blocking overlay. If an image was picked, it reads
 * the file into memory, uploads it to Firebase Storage and fetches its download URL before calling
 * ChangeProfile. ChangeProfile reads the node again, writes a full User map through updateChildren
 * and finishes the activity.
 */
package com.cyrabex.gametools.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.models.User;
import com.cyrabex.gametools.utils.CToast;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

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

public class ChangeProfileActivity extends BaseActivity {

    private static final String TAG = "ChangeProfileActivity";
    /**
     * Set as the error on the name field when it is empty on save.
     */
    private static final String REQUIRED = "필수입력";


    private String mBBS, mBBSString;
    private RelativeLayout mBlock;
    /**
     * Only assigned when a picked image is about to be uploaded.
     */
    private FirebaseStorage mStorage;
    private DatabaseReference mDatabaseReference;
    private RequestManager mRequestManager;
    private BootstrapButton mBtSave;
    private TextInputEditText mFieldUserName, mGameId,mMyComment;
    private CircleImageView mCircleImageView;
    /**
     * Filled by onActivityResult, and only its first entry is used. A non-empty list is what makes
     * submitProfile upload a new photo; while it is empty the stored photo URL is kept.
     */
    private List<LocalMedia> selectList = new ArrayList<>();
    private LottieAnimationView animationView;
    private TextView mTvUploadInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_profile);

        animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        // The animation file is loaded from assets and looped. It starts playing in submitProfile
        // and is cancelled when the upload fails or the profile is written.
        animationView.setAnimation("lego.json");
        animationView.loop(true);


        // Initialize Glide and the user's Database Reference
        mRequestManager = Glide.with(this);
        // This is the same node that ChangeProfile reads again and overwrites.
        mDatabaseReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child("USERS")
                .child(ProcessApplication.getUid());

        // UI
        mBlock =(RelativeLayout)findViewById(R.id.blockLayout);
        // The overlay stays hidden until a save starts.
        mBlock.setVisibility(View.GONE);
        // The empty listener makes the overlay consume taps, so views under it cannot be touched
        // while a save is running.
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mBBS = getIntent().getStringExtra("bbs");
        mBBSString = getIntent().getStringExtra("bbsString");

        mBtSave = findViewById(R.id.btSave);
        mBtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first blocks a second submit. The empty-name,
                // upload-failure and file-read paths turn it back on, and the success path
                // finishes the activity instead.
                mBtSave.setEnabled(false);
                submitProfile();
            }
        });
        mFieldUserName = findViewById(R.id.field_username);
        // setFilters replaces any filters set in the layout. Names are capped at 15 characters,
        // game ids at 30 and comments at 100.
        mFieldUserName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        mGameId = findViewById(R.id.my_gameid);
        mGameId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        mMyComment = findViewById(R.id.my_comment);
        mMyComment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        mCircleImageView = (CircleImageView)findViewById(R.id.field_image);
        mTvUploadInfo = (TextView)findViewById(R.id.tvUploadInfo);


        // Load the current profile into the fields
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node maps to null, which leaves every field empty and the photo unset.
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    mFieldUserName.setText(user.username);
                    // Puts the cursor after the loaded name, so typing appends to it.
                    mFieldUserName.setSelection(mFieldUserName.length());
                    // Show keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(mFieldUserName, 0);
                    if(user.gameid != null) {
                        mGameId.setText(user.gameid);
                    }
                    if(user.comment != null) {
                        mMyComment.setText(user.comment);
                    }
                    // Glide loads the stored photo URL into the circle view asynchronously.
                    if (mRequestManager != null) {
                        mRequestManager.load(user.photourl).into(mCircleImageView);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        mCircleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker for one image with the camera allowed. Cropping is fixed at 1:1
                // with a visible frame, compression is capped at 500 KB, and the result comes back
                // to onActivityResult under CHOOSE_REQUEST.
                PictureSelector.create(ChangeProfileActivity.this)
                        .openGallery(PictureMimeType.ofImage())
                        .theme(R.style.ImagePicker)
                        .maxSelectNum(1)
                        .minSelectNum(0)
                        .imageSpanCount(3)
                        .selectionMode(PictureConfig.SINGLE)
                        .previewImage(false)
                        .enablePreviewAudio(false)
                        .compressGrade(3)
                        .isCamera(true)
                        .isZoomAnim(true)
                        .sizeMultiplier(0.5f)
                        .setOutputCameraPath("/" + ProcessApplication.APP_NAME)
                        .enableCrop(true)
                        .compress(true)
                        .compressMode(1)
                        .withAspectRatio(1,1)
                        .hideBottomControls(true)
                        .isGif(false)
                        .freeStyleCropEnabled(false)
                        .circleDimmedLayer(false)
                        .showCropFrame(true)
                        .showCropGrid(false)
                        .openClickSound(false)
                        .previewEggs(true)
                        .cropCompressQuality(100)
                        .compressMaxKB(500)
                        .rotateEnabled(true)
                        .scaleEnabled(true)
                        .forResult(PictureConfig.CHOOSE_REQUEST);//결과값 받기
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * This changes visibility only, not enabled state, so the failure paths also call
     * setEnabled(true) to make the button usable again.
     */
    private void setEditingEnabled(boolean enabled) {
        if (enabled) {
            mBtSave.setVisibility(View.VISIBLE);
        } else {
            mBtSave.setVisibility(View.GONE);
        }

    }


    /**
     * Reads the whole stream into memory in 1024-byte chunks until read returns -1, then closes it.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        // The finally block closes the caller's stream even when read throws, so submitProfile
        // never closes it itself.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int buffersize = 1024;
        byte[] buffer = new byte[buffersize];

        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return byteBuffer.toByteArray();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick skips this block, which leaves selectList unchanged, so an earlier
        // choice would still be uploaded.
        if (resultCode == RESULT_OK) {

            if(requestCode == PictureConfig.CHOOSE_REQUEST) {
                //이미지, 영상 선택 결과 얻기
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                this.selectList = selectList;
                if (mRequestManager != null) {
                    // Previews the cropped file locally; nothing is uploaded until save.
                    mRequestManager.load(selectList.get(0).getCutPath()).into(mCircleImageView);
                }
            }
        }
    }

    /**
     * Because inJustDecodeBounds is set, only the image header is read and no pixel memory is
     * allocated. The method returns {outWidth, outHeight}, for example {1080, 1080} for a
     * 1080-pixel square crop.
     */
    public int[] getBitmapOfSize (String imagePath){
        int[] size = new int[2];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            size[0] = options.outWidth;
            size[1] = options.outHeight;
            return size;
        } catch (Exception e) {
            return null;
        }
    }


    private void submitProfile() {

        // Hides the keyboard before validation so the error and overlay are not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mFieldUserName.getWindowToken(), 0);
        // Name is required
        animationView.playAnimation();
        final String userName = mFieldUserName.getText().toString();
        final String gameId = mGameId.getText().toString();

        // An empty name sets the field error, re-enables the button and returns before the overlay
        // or any network call.
        if (TextUtils.isEmpty(userName)) {
            mFieldUserName.setError(REQUIRED);
            mBtSave.setEnabled(true);
            return;
        }
        setEditingEnabled(false);
        mBlock.setVisibility(View.VISIBLE);


        // With a picked image, the upload has to finish first so its URL can go into the profile.
        // Without one, ChangeProfile("") keeps the stored photo URL.
        if(selectList.size() > 0) {
            final LocalMedia media = selectList.get(0);
            mTvUploadInfo.setText("프로필을 변경중입니다..");
            mStorage = FirebaseStorage.getInstance();
            try {
                String mPath;
                // The cropped file is preferred, then the compressed one, then the original. With
                // cropping enforced in the picker, the cut path is normally the one taken.
                if (media.isCut()) {
                    mPath = media.getCutPath();
                } else if (media.isCompressed()) {
                    mPath = media.getCompressPath();
                } else {
                    mPath = media.getPath();
                }

                File file = new File(mPath);
                InputStream inputStream = new FileInputStream(file);
                // The whole image is read into one byte array on the UI thread before the upload
                // starts.
                final byte[] bytes = getBytes(inputStream);

                // The object name ends in the current time in milliseconds, for example
                // profile_image1700000000000. Each save therefore writes a new object under
                // packageName/PROFILE/<uid> instead of overwriting the last one.
                final StorageReference storageRef = mStorage.getReference(getPackageName() + "/PROFILE/" + ProcessApplication.getUid() + "/" + "profile_image" + System.currentTimeMillis());
                storageRef.putBytes(bytes).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Restores the form: stops the animation, hides the overlay, and shows and
                        // re-enables the save button.
                        animationView.cancelAnimation();
                        mBlock.setVisibility(View.GONE);
                        setEditingEnabled(true);
                        mBtSave.setEnabled(true);
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // Only after the upload succeeds is the download URL requested, and that
                        // URL is what gets stored as photourl.
                        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUrl) {
                                String mFileDownloadUrl = downloadUrl.toString();
                                // Records the image's pixel size on the LocalMedia. A cropped file
                                // is always measured, while compressed or original files are
                                // measured only when the picker left width or height at 0.
                                LocalMedia localMedia = selectList.get(0);
                                if (localMedia.isCut()) {
                                    String uri = localMedia.getCutPath();
                                    int[] info = getBitmapOfSize(uri);
                                    localMedia.setWidth(info[0]);
                                    localMedia.setHeight(info[1]);
                                } else if (localMedia.isCompressed()) {
                                    String uri = localMedia.getCompressPath();
                                    if (localMedia.getWidth() == 0 || localMedia.getHeight() == 0) {
                                        int[] info = getBitmapOfSize(uri);
                                        localMedia.setWidth(info[0]);
                                        localMedia.setHeight(info[1]);
                                    }
                                } else {
                                    String uri = localMedia.getPath();
                                    if (localMedia.getWidth() == 0 || localMedia.getHeight() == 0) {
                                        int[] info = getBitmapOfSize(uri);
                                        localMedia.setWidth(info[0]);
                                        localMedia.setHeight(info[1]);
                                    }
                                }

                                ChangeProfile(mFileDownloadUrl);

                            }
                        });
                    }
                });

            } catch (FileNotFoundException e) {
                mBlock.setVisibility(View.GONE);
                mBtSave.setEnabled(true);

            } catch (IOException e) {
                mBlock.setVisibility(View.GONE);
                mBtSave.setEnabled(true);

            }
        } else {
            ChangeProfile("");
        }




    }

    /**
     * Reads the node again to carry over email and, when mFileDownloadUrl is empty, the old
     * photourl. It builds a new User from the current field text and writes it back. For example,
     * ChangeProfile("") keeps the stored photo, while an upload URL replaces it.
     */
    private void ChangeProfile(final String mFileDownloadUrl) {

        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child("USERS")
                .child(ProcessApplication.getUid());

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {

                    String userName = mFieldUserName.getText().toString();
                    String gameId = mGameId.getText().toString();
                    String mComment = mMyComment.getText().toString();

                    DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReference()
                            .child(ProcessApplication.APP_NAME);
                    // Stores the device's current messaging token along with the edited fields.
                    User users = new User(userName, gameId, mComment, user.email, "".equals(mFileDownloadUrl) ? user.photourl : mFileDownloadUrl, FirebaseInstanceId.getInstance().getToken());
                    Map<String, Object> userValues = users.toMap();
                    Map<String, Object> childUpdates = new HashMap<>();
                    // With a path key, updateChildren sets the whole /USERS/<uid> child to
                    // userValues. Any field that toMap leaves out is removed from the node.
                    childUpdates.put("/USERS/" + ProcessApplication.getUid(), userValues);
                    mFirebaseDatabase.updateChildren(childUpdates);

                }
                // Runs whether or not a user was found. finish does not wait for updateChildren to
                // complete, so the success toast appears before the write is confirmed.
                animationView.cancelAnimation();
                CToast.makeTextAndShowCustom(ChangeProfileActivity.this, "변경이 완료 되었습니다.", Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


}
