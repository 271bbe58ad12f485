/*
 * Shows one board post with its images, an ad row and a live comment list, and lets the signed-in
 * user star the post, write text comments or attach one image as a comment. onCreate builds three
 * Realtime Database references from the intent extras (board, post key, user key), bumps the read
 * count on both the post and the user's copy, and wires the star, send and attach buttons. The
 * post listener attached in onStart fills the leading rows once (header, ad, images), creates the
 * adapter and then starts the comment child listener, whose callbacks append, update and remove
 * comment rows by their offset after those leading rows. Text comments and image comments both
 * read the writer's USERS record first, bump reply counts on both post copies, send push messages
 * and push a Comment under the post's comment node. The read, reply and star counters all change
 * inside transactions, on both the POSTS and USER_POSTS copies.
 */
package com.cyrabex.gametools.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.doodle.android.chips.ChipsView;
import com.doodle.android.chips.model.Contact;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.DetailAdapter;
import com.cyrabex.gametools.models.Comment;
import com.cyrabex.gametools.models.DetailItem;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.models.User;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.cyrabex.gametools.utils.SendFcmDevices;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post Detail
 */
public class PostDetailActivity extends BaseActivity
        implements View.OnClickListener {

    private static final String TAG = "PostDetailActivity";
    /**
     * Intent extra holding the post's key; onCreate throws when it is absent, so every caller must
     * set it.
     */
    public static final String EXTRA_POST_KEY = "post_key";

    /**
     * Board name from the "bbs" extra; it is the path segment under APP_NAME that selects which
     * board's POSTS, USER_POSTS and USER_COMMENTS nodes this screen uses.
     */
    private String mBBS = "";
    /**
     * User key from the "key" extra, used only to find the post's copy under USER_POSTS.
     */
    private String mKey = "";

    // Firebase Database
    private String mPostKey;
    /**
     * The post node: read once for the star icon and title, listened to from onStart to build the
     * rows, and changed by the read, reply and star transactions.
     */
    private DatabaseReference mPostReference;
    /**
     * Comment list for this post; it is keyed by the post key, and its child listener drives all
     * comment rows.
     */
    private DatabaseReference mCommentsReference;
    /**
     * The same post as stored under the user's USER_POSTS entry; each counter change made to
     * mPostReference is repeated here so both copies move together.
     */
    private DatabaseReference mUserPostReference;
    /**
     * Kept so onStop can detach the exact listener that onStart attached.
     */
    private ValueEventListener mPostListener;
    private String mPostUser;
    /**
     * Database keys of the displayed comments in arrival order; a key's index here plus the count
     * of leading rows gives that comment's row in the adapter list.
     */
    private ArrayList<String> mCommentIds = new ArrayList<>();
    /**
     * Rows handed to the adapter: header first, then an ad row, then image rows; comment rows are
     * appended after them as they arrive.
     */
    private ArrayList<DetailItem> mDetailItems = new ArrayList<>();
    /**
     * Stays true until the first post callback has built the leading rows, so later post changes,
     * such as counter transactions writing the node, don't add the rows again.
     */
    private boolean isFirstRequest = true;


    // UI
    private DetailAdapter mAdapter;
    private RecyclerView mRv;
    /**
     * Comment input that also holds tagged-user chips; the first chip's contact decides who gets
     * an extra push message.
     */
    private ChipsView mCommentField;
    private BootstrapButton mCommentButton;

    // 사진(상세 이미지)
    private int mImgCount = 0;

    // 코멘트 업로드
    private boolean isPostComment = false;

    // 광고 표시 여부
    private boolean isShowAd = false;

    // 글 작성자에게 알림을 보낼 Token
    private String mAuthorToken = "";

    private int adTest = 0;

    /**
     * Mirrors whether the current uid is in the post's stars map; flipped only after a committed
     * star transaction on the POSTS copy.
     */
    private boolean isFavorite = false;

    private ImageView mIvFavorite;

    // 이미지 선택
    private List<LocalMedia> selectList = new ArrayList<>();

    /**
     * Used to upload comment images under the REPLY_IMAGE folder.
     */
    private FirebaseStorage mStorage;

    /**
     * Looping upload animation shown inside mBlock while an image comment is in flight.
     */
    private LottieAnimationView animationView;


    /**
     * Full-screen overlay shown during image upload; its empty click listener makes it take the
     * taps so the views below can't be used meanwhile.
     */
    private RelativeLayout mBlock;
    /**
     * Set before a comment is posted so that the next added comment scrolls the list to its last
     * row; cleared after that one scroll.
     */
    private boolean isReplyUpload = false;

    /**
     * Reads the extras, builds the database references, bumps read counts and wires the buttons;
     * the rows themselves are built later by the listener attached in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_post_detail);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("상세보기");

        // Get post key from intent
        mPostKey = getIntent().getStringExtra(EXTRA_POST_KEY);
        // Without a post key no database path can be built, so the screen fails at once.
        if (mPostKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_POST_KEY");
        }

        // 게시판
        mBBS = getIntent().getStringExtra("bbs");
        // 유저 key
        mKey = getIntent().getStringExtra("key");

        // Initialize Database
        mPostReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME).child(mBBS).child("POSTS").child(mPostKey);

        mUserPostReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME).child(mBBS).child("USER_POSTS").child(mKey).child(mPostKey);

        mCommentsReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME).child(mBBS).child("USER_COMMENTS").child(mPostKey);

        // Initialize Views
        mCommentField = findViewById(R.id.field_comment_text);
        mCommentButton = findViewById(R.id.button_post_comment);

        mCommentButton.setOnClickListener(this);
        mRv = findViewById(R.id.rv_detail_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Top-to-bottom order, so the header stays first and new comments append at the end.
        linearLayoutManager.setReverseLayout(false);
        mRv.setLayoutManager(linearLayoutManager);
        // No item animator, so rows change through notifyDataSetChanged and notifyItemChanged
        // without change animations.
        mRv.setItemAnimator(null);
        mRv.setHasFixedSize(false);

        // 조회수(readCount 증가)
        upDateReadCount(mPostReference);
        // Both copies of the post count the view, each in its own transaction.
        upDateReadCount(mUserPostReference);

        mIvFavorite = findViewById(R.id.star);
        mIvFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the POSTS copy's result flips the star icon; the USER_POSTS call passes
                // false so the icon isn't flipped twice per tap.
                onStarClicked(mPostReference, true);
                onStarClicked(mUserPostReference, false);
            }
        });

        // (favorite UI 변경)
        mPostReference.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    // One read sets the starting star icon and the title; a null post falls back
                    // to the unstarred icon and the default title.
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Post p = dataSnapshot.getValue(Post.class);

                        if (p != null) {
                            // favorite 버튼 UI 변경
                            if (p.stars.containsKey(ProcessApplication.getUid())) {
                                mIvFavorite.setImageResource(R.drawable.favorite);
                                isFavorite = true;
                            } else {
                                mIvFavorite.setImageResource(R.drawable.unfavorite);
                                isFavorite = false;
                            }

                            if (p.title != null) {
                                tvTitle.setText(p.title);
                            } else {
                                tvTitle.setText("상세보기");
                            }
                        } else {
                            mIvFavorite.setImageResource(R.drawable.unfavorite);
                            isFavorite = false;
                            tvTitle.setText("상세보기");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


        //이미지 업로드 관련
        ImageButton btnAttach = findViewById(R.id.iv_attach);
        btnAttach.setOnClickListener(this);
        mStorage = FirebaseStorage.getInstance();

        animationView = findViewById(R.id.animation_view);
        // Animation loaded from the "upload.json" asset and looped until the upload ends.
        animationView.setAnimation("upload.json");
        animationView.loop(true);

        mBlock = findViewById(R.id.blockLayout);
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Hidden until an image has been picked.
        mBlock.setVisibility(View.GONE);

    }


    /**
     * Adds one to readCount on the given post node inside a transaction, so views counted at the
     * same moment on other devices aren't lost; for example readCount 41 becomes 42 on each copy.
     * When the node reads as null the data is committed unchanged rather than creating a post.
     */
    private void upDateReadCount(DatabaseReference postRef) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Post p = mutableData.getValue(Post.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }

                p.readCount++;

                // Set value and report transaction success
                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    /**
     * Same transaction pattern as upDateReadCount but for replyCount; it is called twice per
     * comment, once for each post copy.
     */
    private void upDateReplyCount(DatabaseReference postRef) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Post p = mutableData.getValue(Post.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }

                p.replyCount++;

                // Set value and report transaction success
                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    /**
     * Attaches a value listener to the post each time the screen starts; onStop removes it, and
     * isFirstRequest keeps a re-attach from adding the leading rows a second time.
     */
    @Override
    public void onStart() {
        super.onStart();

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Every later callback for this post is ignored, so the rows are built from the
                // first snapshot only.
                if (isFirstRequest) {

                    Post post = dataSnapshot.getValue(Post.class);
                    if (post != null) {
                        // 작성글 원본용
                        DetailItem item = new DetailItem();
                        item.setAuthor(post.author);
                        item.setBody(post.body);
                        item.setImgPath(post.userImagePath);
                        item.setDate(post.postTime);
                        item.setDataType(DetailAdapter.VIEW_TYPE_HEADER);
                        item.setMime(post.uid.equals(ProcessApplication.getUid()));
                        mDetailItems.add(item);

                        mPostUser = post.uid;
                        item.setUid(mPostUser);

                        // 광고 데이터 추가
                        DetailItem adData = new DetailItem();
                        adData.setDataType(DetailAdapter.VIEW_TYPE_AD);
                        mDetailItems.add(adData);
                        isShowAd = true;

                        // 상세 이미지 Json 존재시
                        if (post.imagePath != null && !post.imagePath.equals("")) {
                            try {
                                JSONObject imgs = new JSONObject(post.imagePath);

                                JSONObject imgscomm = null;
                                if (post.userImageComment != null && !"".equals(post.userImageComment)) {
                                    // A bad caption JSON only drops the captions; the images are
                                    // still read.
                                    try {
                                        imgscomm = new JSONObject(post.userImageComment);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Example: with keys "1" and "2", the second pass has mImgCount 2
                                // and looks up caption key "1". mImgCount is also the offset used
                                // later to locate comment rows, so it counts one per pass.
                                for (int i = 1; i <= imgs.length(); i++) {
                                    mImgCount++;

                                    // 이미지 정보
                                    JSONObject img = imgs.getJSONObject("" + i);

                                    DetailItem phtoItem = new DetailItem();
                                    phtoItem.setImgPath(img.getString("imgPath"));
                                    phtoItem.setDataType(DetailAdapter.VIEW_TYPE_IMAGE);
                                    phtoItem.setImgHeight(img.getInt("height"));
                                    phtoItem.setImgWidth(img.getInt("width"));
                                    // Captions are optional per image; an image with no matching
                                    // key gets none.
                                    if (imgscomm != null && imgscomm.has("" + (mImgCount - 1))) {
                                        phtoItem.setImgComment(imgscomm.getString("" + (mImgCount - 1)));
                                    }

                                    mDetailItems.add(phtoItem);
                                }

                                //광고 데이터 추가
                                if (!isShowAd) {
                                    DetailItem adData2 = new DetailItem();
                                    adData2.setDataType(DetailAdapter.VIEW_TYPE_AD);
                                    mDetailItems.add(adData2);
                                    isShowAd = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Update UI
                    if (mAdapter == null) {

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;

                        mAdapter = new DetailAdapter(PostDetailActivity.this,
                                mCommentField, mDetailItems, mBBS, mPostKey, mKey);
                        mRv.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }

                    // 이미지가 없는 경우에도 반드시 광고 표시
                    if (!isShowAd) {
                        DetailItem adData2 = new DetailItem();
                        adData2.setDataType(DetailAdapter.VIEW_TYPE_AD);
                        mDetailItems.add(adData2);
                        isShowAd = true;
                    }

                    isFirstRequest = false;

                    // Listen for comments
                    mCommentsReference.addChildEventListener(childEventListener);

                    // Token 값을 구한다.
                    if (post != null) {
                        // Looks up the author's USERS record once to keep their push token in
                        // mAuthorToken; a missing record leaves it empty.
                        FirebaseDatabase.getInstance().getReference()
                                .child(ProcessApplication.APP_NAME).child("USERS").child(post.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                User tu = dataSnapshot.getValue(User.class);
                                if (tu != null) {
                                    mAuthorToken = tu.token;
                                } else {
                                    CToast.debugShow(PostDetailActivity.this, "완전 user 가..." + tu);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                            }
                        });
                    }

                } // isFirstRequest
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                Toast.makeText(PostDetailActivity.this, "Failed to load post.",
                        Toast.LENGTH_SHORT).show();
            }
        };
        mPostReference.addValueEventListener(postListener);

        // Keep copy of post listener so we can remove it when app stops
        mPostListener = postListener;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove post value event listener
        if (mPostListener != null) {
            // Detaching here pairs with the attach in onStart so restarts don't stack post
            // listeners.
            mPostReference.removeEventListener(mPostListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove comments value event listener. It is added once, with the first post callback,
        // so it stays while the screen is stopped (picker, viewer, profile) and the list keeps up.
        if (childEventListener != null) {
            mCommentsReference.removeEventListener(childEventListener);
        }
    }

    /**
     * Dispatches the send button and the attach button; both require a signed-in Firebase user.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.button_post_comment) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                CToast.makeTextAndShowCustom(PostDetailActivity.this, "로그인 후에 댓글쓰기", Toast.LENGTH_SHORT);
            } else if (mCommentField.getEditText().getText().toString().equals("")) {
                CToast.makeTextAndShowCustom(PostDetailActivity.this, "댓글을 입력해 주세요", Toast.LENGTH_SHORT);
            } else {
                // isPostComment stays true from here until postComment's user lookup returns, so
                // repeated taps while waiting send only one comment.
                if (!isPostComment) {
                    isPostComment = true;
                    postComment();
                }
            }
        } else if (i == R.id.iv_attach) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                CToast.makeTextAndShowCustom(PostDetailActivity.this, "로그인이 필요한 서비스 입니다. 로그인 후 진행해주세요.", Toast.LENGTH_LONG);
            } else {
                // 이미지 선택
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .theme(R.style.ImagePicker)
                        .maxSelectNum(1)// 최대 이미지 선택 수량
                        .minSelectNum(0)// 최소 선택 수량
                        .imageSpanCount(3)// 3 per line
                        .selectionMode(2)// 다중 선택 or 단일 선택
                        .previewImage(false)// 이미지 리스트 페이지에서 클릭시 미리보기 기능

                        .enablePreviewAudio(false)// 오디오 미리보기
                        .compressGrade(4)
                        .isCamera(true)// 리스트에 카메라 버튼 표시 보여줄꺼냐고~
                        .isZoomAnim(true) // 이미지 리스트, 페이지에 사진 하나 클릭시 애니메이션 나오면서 확대되는 기능 사용할꺼냐~~
                        .sizeMultiplier(0.5f)// glide 재상 sizeMultiplier
                        .setOutputCameraPath("/" + ProcessApplication.APP_NAME + "")// 카메라 촬영 이미지 저장 경로
                        .compress(true) // 사진 압축
                        .compressMode(1)
                        .withAspectRatio(1, 1)// crop 비율
                        .hideBottomControls(false)// grally 아래 부분 안보이게 하는 기능
                        .isGif(true)
                        .freeStyleCropEnabled(false)// 자유롭게 crop
                        .circleDimmedLayer(false)// 프로필 이미지들과 같은 원형 이미지 사용할 때 사용
                        .showCropFrame(true)// Whether to show a crop frame to a circle picture
                        .showCropGrid(false)// Whether to display the clipping grid to a circular picture
                        .openClickSound(false)// 버튼 누를 때 sound 파일 실행
                        .previewEggs(true)
                        .cropCompressQuality(90)// crop 압축 품질
                        .compressMaxKB(500)// 최대 압축 용량(KB)
                        .rotateEnabled(true)// crop 회전
                        .scaleEnabled(true)// crop 확대 축소 가능
                        .forResult(PictureConfig.CHOOSE_REQUEST); //결과값 가져옴...
            }
        }
    }

    /**
     * Reads the current user's USERS record, then bumps reply counts on both post copies, sends
     * push messages and pushes a text Comment. The comment row is not added here; it appears when
     * the child listener reports the pushed node.
     */
    private void postComment() {

        // Arms the one-time scroll in onChildAdded for this comment.
        isReplyUpload = true;

        final String uid = ProcessApplication.getUid();

        FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME).child("USERS").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                User user = dataSnapshot.getValue(User.class);
                String authorName = user.username;

                // The text is read inside the callback, so it is whatever the box holds when the
                // user record arrives.
                String commentText = mCommentField.getEditText().getText().toString();

                // 댓글 카운트 증가
                upDateReplyCount(mPostReference);
                upDateReplyCount(mUserPostReference);

                // 목록 끝으로 이동
                mRv.smoothScrollToPosition(mAdapter.getItemCount());


                // Sending is unlocked before the push, so a tap after this point can start another
                // comment.
                isPostComment = false;

                // 사용자 태그[이메일을 특정한다.]
                String msg = "";
                if(mCommentField.getChips().size() > 0){
                    Contact email = mCommentField.getChips().get(0).getContact();
                    msg = "[" + email.getEmailAddress() + "]" +  commentText;
                    if(!mAuthorToken.equals(email.getDisplayName())){
                        new SendFcmDevices().execute(new String[] { authorName + "님의 댓글", msg, mCommentField.getChips().get(0).getContact().getDisplayName(), "100410" });
                    }

                    // Removing the chip keeps it from tagging the next comment.
                    mCommentField.removeChipBy(email);
                }else{
                    msg = commentText;
                }

                // 태그와 상관없이 원본 글 작성자에게 메세지를 보낸다.
                new SendFcmDevices().execute(new String[] { authorName + "님의 댓글", msg, mAuthorToken, "100410" });
                // Create new comment object
                Comment comment = new Comment(uid, authorName, msg, user.photourl.toString(), "");

                // DB Push
                mCommentsReference.push().setValue(comment);

                // Clear the field
                mCommentField.clearText();


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Toggles the current uid in the post's stars map and moves starCount by one in a transaction.
     * Example: starCount 3 with the uid absent becomes 4 with the uid added, and a second tap
     * returns it to 3. favoriteUI picks whether this call's outcome flips the icon.
     */
    private void onStarClicked(DatabaseReference postRef, boolean favoriteUI) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                Post p = mutableData.getValue(Post.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }

                if (p.stars.containsKey(ProcessApplication.getUid())) {
                    // Unstar the post and remove self from stars
                    p.starCount = p.starCount - 1;
                    p.stars.remove(ProcessApplication.getUid());
                } else {
                    // Star the post and add self to stars
                    p.starCount = p.starCount + 1;
                    p.stars.put(ProcessApplication.getUid(), true);
                }

                // Set value and report transaction success
                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Transaction completed
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);

                // The icon is flipped rather than read from the snapshot, so it relies on
                // isFavorite matching the stored state.
                if (committed && favoriteUI) {
                    if (isFavorite) {
                        isFavorite = false;
                        mIvFavorite.setImageResource(R.drawable.unfavorite);
                    } else {
                        isFavorite = true;
                        mIvFavorite.setImageResource(R.drawable.favorite);
                    }
                }

                // Any uncommitted result, whatever the error, shows the login message.
                if (!committed) {
                    CToast.makeTextAndShowCustom(PostDetailActivity.this, "로그인이 필요한 서비스 입니다. 로그인 후 진행해주세요.", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Keeps the comment rows in step with the post's comment node: adds append rows, while changes
     * and removals find the row through the key's index in mCommentIds.
     */
    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            Log.d(TAG, "onChildAdded:" + dataSnapshot.getKey());

            // The key is recorded before the value is read, so mCommentIds follows the order in
            // which the node reports children.
            mCommentIds.add(dataSnapshot.getKey());
            // A new comment has been added, add it to the displayed list
            Comment comment = dataSnapshot.getValue(Comment.class);
            if (comment != null) {
                DetailItem item = new DetailItem();
                item.setAuthor(comment.author);
                item.setBody(comment.text);
                item.setImgPath(comment.userimage);
                // An attachImage starting with the Firebase Storage download URL prefix gives an
                // image reply row; an empty or other value gives a text row.
                if (comment.attachImage != null && comment.attachImage.startsWith("https://firebasestorage")) {
                    item.setDataType(DetailAdapter.VIEW_TYPE_REPLY_IMAGE);
                } else {
                    item.setDataType(DetailAdapter.VIEW_TYPE_REPLY);
                }
                item.setReplyId(dataSnapshot.getKey());
                item.setMime(comment.uid.equals(ProcessApplication.getUid()));
                item.setDate(comment.commentTime);
                item.setToken(comment.token);
                item.setUid(comment.uid);
                item.setReplyImg(comment.attachImage);
                // Rows are appended to the adapter's listVOs, after every row already there.
                mAdapter.listVOs.add(item);

                mAdapter.notifyDataSetChanged();

                // Only the first comment to arrive after a send or image pick scrolls to the end;
                // comments loaded on entry leave the position alone.
                if(isReplyUpload){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mRv != null){
                                mRv.scrollToPosition(mAdapter.listVOs.size() - 1);
                            }
                        }
                    });
                    isReplyUpload = false;
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            Log.d(TAG, "onChildChanged:" + dataSnapshot.getKey());

            // A comment has changed, use the key to determine if we are displaying this
            // comment and if so displayed the changed comment.
            Comment newComment = dataSnapshot.getValue(Comment.class);
            String commentKey = dataSnapshot.getKey();

            int commentIndex = mCommentIds.indexOf(commentKey);
            if (commentIndex > -1) {
                // Update the RecyclerView, at the comment's row after the post, image and ad rows
                int position = mImgCount + 1 + (isShowAd ? 1 : 0) + commentIndex;
                // Only body and attached image are refreshed; author, date and other fields keep
                // the values read when the row was added.
                mAdapter.listVOs.get(position).setBody(newComment.text);
                mAdapter.listVOs.get(position).setReplyImg(newComment.attachImage);
                mAdapter.notifyItemChanged(position);

            } else {
                Log.w(TAG, "onChildChanged:unknown_child:" + commentKey);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Log.d(TAG, "onChildRemoved:" + dataSnapshot.getKey());

            // A comment has changed, use the key to determine if we are displaying this
            // comment and if so remove it.
            String commentKey = dataSnapshot.getKey();

            int commentIndex = mCommentIds.indexOf(commentKey);
            if (commentIndex > -1) {
                // Remove data from the list
                mCommentIds.remove(commentIndex);

                // 원본 글, 상세 이미지, 광고 뒤의 위치
                mAdapter.listVOs.remove(mImgCount + 1 + (isShowAd ? 1 : 0) + commentIndex);
                // A full refresh rebinds every row, since the removal shifts the positions of all
                // rows after it.
                mAdapter.notifyDataSetChanged();
            } else {
                Log.w(TAG, "onChildRemoved:unknown_child:" + commentKey);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            // Moves are only logged; rows keep their order.
            Log.d(TAG, "onChildMoved:" + dataSnapshot.getKey());

            Comment movedComment = dataSnapshot.getValue(Comment.class);
            String commentKey = dataSnapshot.getKey();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A comment load failure only shows a toast; rows already shown remain.
            Log.w(TAG, "postComments:onCancelled", databaseError.toException());
            Toast.makeText(PostDetailActivity.this, "Failed to load comments.",
                    Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Handles the picker result: uploads the chosen image to Storage, then posts it as a comment
     * whose attachImage is the download URL. A result other than RESULT_OK, or another request
     * code, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // Arms the scroll for the image comment; the overlay then blocks input until
                    // the upload ends.
                    isReplyUpload = true;
                    selectList = PictureSelector.obtainMultipleResult(data);
                    mBlock.setVisibility(View.VISIBLE);
                    animationView.playAnimation();

                    //로컬 디스크에 저장한 실제 이미지경로
                    try {
                        // maxSelectNum(1) means the first entry is the only one.
                        LocalMedia media = selectList.get(0);
                        String fileAbsolutePath;
                        // GIFs upload from their original path; other images use the compressed
                        // file when the picker produced one.
                        if (media.getPictureType().equals("image/gif")) {
                            //원본(갤러리 실제 경로, gif일 경우에만)
                            fileAbsolutePath = media.getPath();
                        } else if (media.isCompressed()) {
                            // 압축
                            fileAbsolutePath = media.getCompressPath();
                        } else {
                            fileAbsolutePath = media.getPath();
                        }

                        final File image = new File(fileAbsolutePath);
                        String imagePath = image.getAbsolutePath();
                        InputStream is = new FileInputStream(image);

                        // The whole file is read into memory and uploaded with putBytes.
                        final byte[] bytes = GameUtil.getBytes(is);

                        // The name is the package name, then REPLY_IMAGE/attached_image_, the
                        // current millis and the file's extension; for example a path ending
                        // "photo.jpg" gives a name ending in the timestamp plus ".jpg", so each
                        // upload gets a distinct name.
                        final StorageReference storageRef = mStorage.getReference(getPackageName() + "/REPLY_IMAGE" + "/attached_image_" + System.currentTimeMillis() + imagePath.substring(imagePath.lastIndexOf(".")));

                        UploadTask uploadTask = storageRef.putBytes(bytes);
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                animationView.cancelAnimation();
                                mBlock.setVisibility(View.GONE);
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                // 업로드가 성공하면 실행...
                                final String uid = ProcessApplication.getUid();

                                // After the upload, the user record and then the download URL are
                                // fetched; the comment is built only once both exist.
                                FirebaseDatabase.getInstance().getReference()
                                        .child(ProcessApplication.APP_NAME).child("USERS").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        final User user = dataSnapshot.getValue(User.class);
                                        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {

                                                String attachedImgPath = uri.toString();
                                                String authorName = user.username;
                                                // Text stored with every image comment; the image
                                                // itself travels in attachImage.
                                                String commentText = "[IMAGE]앱을 업데이트 해야 볼수있어요!";

                                                upDateReplyCount(mPostReference);
                                                upDateReplyCount(mUserPostReference);

                                                // 목록 끝으로 이동
                                                mRv.smoothScrollToPosition(mAdapter.getItemCount());

                                                isPostComment = false;

                                                // 사용자 태그
                                                if(mCommentField.getChips().size() > 0){
                                                    Contact email = mCommentField.getChips().get(0).getContact();
                                                    commentText = "[" + email.getEmailAddress() + "]" + "[IMAGE]앱을 업데이트 해야 볼수있어요!";
                                                    if(!mAuthorToken.equals(email.getDisplayName())){
                                                        new SendFcmDevices().execute(new String[] { authorName + "님의 댓글", "이미지", mCommentField.getChips().get(0).getContact().getDisplayName(), "100410" });
                                                    }

                                                    mCommentField.removeChipBy(email);
                                                }

                                                // 태그와 상관없이 원본 글 작성자에게 메세지를 보낸다.
                                                new SendFcmDevices().execute(new String[] {authorName + "님의 댓글", "이미지", mAuthorToken, "100410" });

                                                // Create new comment object
                                                Comment comment = new Comment(uid, authorName, commentText, user.photourl.toString(), attachedImgPath);

                                                // DB Push
                                                mCommentsReference.push().setValue(comment);


                                                // Clear the field
                                                mCommentField.clearText();

                                                // The overlay is hidden on this success path, when the
                                                // upload fails or when reading the file fails.
                                                animationView.cancelAnimation();
                                                mBlock.setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                            }

                        });

                    } catch (FileNotFoundException e) {
                        // Nothing is uploaded or posted when the file can't be opened or read.
                        animationView.cancelAnimation();
                        mBlock.setVisibility(View.GONE);

                    } catch (IOException e) {
                        animationView.cancelAnimation();
                        mBlock.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

}
