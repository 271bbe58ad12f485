/*
 * Shows one board post with its images and a live list of comments. It lets the signed-in user
 * star the post and reply with text or one picked image. onCreate builds three database references
 * from the intent extras, bumps the read count and reads the star state. The first post callback
 * in onStart builds the post, spacer and image rows, then attaches the comment listener. That
 * listener appends one row per comment and records comment keys in mCommentIds, so later change
 * and remove events can be mapped back to rows. Posting a reply reads the user record, bumps both
 * reply counts, sends push messages and pushes a Comment, which then arrives through the same
 * listener.
 */
package com.cyrabex.gametools.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the comment button and the attach icon, both dispatched by
 * view id in onClick.
 */
public class PostDetailV2Activity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PostDetailV2Activity";
    public static final String EXTRA_POST_KEY = "post_key";
    /**
     * Board name from the "bbs" intent extra; it is the path segment under the app node for posts,
     * user posts and comments.
     */
    private String mBBS = "";
    /**
     * Value of the "key" intent extra, used as the child under USER_POSTS that holds this post's
     * per-user copy.
     */
    private String mKey = "";
    /**
     * Backing rows handed to the DetailAdapter; the first post callback fills it in order: post,
     * spacer, then one row per image.
     */
    private ArrayList<DetailItem> mDetailItems = new ArrayList<>();
    /**
     * Makes the post listener build rows and attach the comment listener only once, even though
     * onStart re-registers the listener each time the screen starts.
     */
    private boolean isFirstRequest = true;
    private DatabaseReference mPostReference;
    private DatabaseReference mUserPostReference;
    private DatabaseReference mCommentsReference;
    private ValueEventListener mPostListener;
    private DetailAdapter mAdapter;
    private FirebaseStorage mStorage;
    private String mPostKey;
    private BootstrapButton mCommentButton;
    private ChipsView mCommentField;
    private ImageView mIvFavorite;
    /**
     * Number of image rows after the post and spacer rows; it is part of the offset from a comment
     * index to its adapter position.
     */
    private int mImgCount = 0;
    /**
     * Set while a text comment's user lookup is pending, so repeated taps on the button start only
     * one postComment call.
     */
    private boolean isPostComment = false;
    private RecyclerView mRv;
    private LottieAnimationView animationView;
    /**
     * True once the spacer row has been added; it adds one to the comment row offset.
     */
    private boolean isShowAd = false;
    private String mPostUser;
    /**
     * Push target for the post author, read from USERS/<author uid>; it stays empty until that
     * lookup returns.
     */
    private String mAuthorToken = "";
    private int adTest = 0;
    private boolean isFavorite = false;
    private List<LocalMedia> selectList = new ArrayList<>();
    private RelativeLayout mBlock;
    /**
     * Set before a reply is written; the next added comment then scrolls the list to the last row
     * and clears the flag.
     */
    private boolean isReplyUpload = false;

    /**
     * Mirrors USER_COMMENTS/<post key> into the adapter, where each comment becomes a row after
     * the post, spacer and image rows.
     */
    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            Log.d(TAG, "onChildAdded:" + dataSnapshot.getKey());
            // The key is recorded even when the value cannot be read as a Comment, so indexes here
            // may count keys that have no row.
            mCommentIds.add(dataSnapshot.getKey());
            Comment comment = dataSnapshot.getValue(Comment.class);

            if (comment != null) {
                DetailItem item = new DetailItem();
                item.setAuthor(comment.author);
                item.setBody(comment.text);
                item.setImgPath(comment.userimage);

                // The attachment URL is tested by prefix: a Firebase Storage download URL selects
                // the image reply row, and anything else, including null or "", selects the text
                // reply row.
                if (comment.attachImage != null && comment.attachImage.startsWith("https://firebasestorage")){
                    item.setDataType(DetailAdapter.VIEW_TYPE_REPLY_IMAGE);
                }else item.setDataType(DetailAdapter.VIEW_TYPE_REPLY);

                item.setReplyId(dataSnapshot.getKey());
                // Marks the row as the current user's own comment when the comment uid matches the
                // signed-in uid.
                item.setMime(comment.uid.equals(ProcessApplication.getUid()));
                item.setDate(comment.commentTime);
                item.setToken(comment.token);
                item.setUid(comment.uid);
                item.setReplyImg(comment.attachImage);
                mAdapter.listVOs.add(item);
                mAdapter.notifyDataSetChanged();
                if(isReplyUpload){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mRv != null){
                                mRv.scrollToPosition(mAdapter.listVOs.size() - 1);
                            }

                        }
                    });
                    // Cleared after the scroll is posted, so only the first comment that arrives
                    // after a send moves the list.
                    isReplyUpload = false;
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            Log.d(TAG, "onChildChanged:" + dataSnapshot.getKey());
            Comment comment = dataSnapshot.getValue(Comment.class);
            String commentKey = dataSnapshot.getKey();
            int commentIndex = mCommentIds.indexOf(commentKey);
            // Only keys seen in onChildAdded are updated. Only the body and attachment URL are
            // refreshed, not the author or date.
            if (commentIndex > -1) {
                // The comment's row follows the post, image and spacer rows, as in onChildRemoved.
                int position = mImgCount + 1 + (isShowAd ? 1 : 0) + commentIndex;
                mAdapter.listVOs.get(position).setBody(comment.text);
                mAdapter.listVOs.get(position).setReplyImg(comment.attachImage);
                mAdapter.notifyItemChanged(position);
            }else {
                Log.w(TAG, "onChildChanged:unknown_child:" + commentKey);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Log.d(TAG, "onChildRemoved:" + dataSnapshot.getKey());

            // A comment has been removed, remove it from the list
            String commentKey = dataSnapshot.getKey();
            int commentIndex = mCommentIds.indexOf(commentKey);
            // Example: with 2 images and the spacer, comment index 0 sits at 2 + 1 + 1 + 0 = 4,
            // after the post at 0, the spacer at 1 and the images at 2 and 3.
            if (commentIndex > -1) {
                // Remove data from the list
                mCommentIds.remove(commentIndex);
                mAdapter.listVOs.remove(mImgCount + 1 + (isShowAd ? 1 : 0) + commentIndex);
                // Update the RecyclerView
                mAdapter.notifyDataSetChanged();
            } else {
                Log.w(TAG, "onChildRemoved:unknown_child:" + commentKey);
            }
        }
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            Log.d(TAG, "onChildMoved:" + dataSnapshot.getKey());

            Comment movedComment = dataSnapshot.getValue(Comment.class);
            String commentKey = dataSnapshot.getKey();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.w(TAG, "postComments:onCancelled", databaseError.toException());
            // Shown when the comment query is cancelled, for example when database rules deny the
            // read.
            Toast.makeText(PostDetailV2Activity.this, "Failed to load comments.",
                    Toast.LENGTH_SHORT).show();
        }
    };
     /**
      * Comment keys in arrival order; a key's index here plus the header, spacer and image offset
      * gives its adapter position.
      */
     private ArrayList<String> mCommentIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_post_detail);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("상세보기");
        // Get post key from intent
        mPostKey = getIntent().getStringExtra(EXTRA_POST_KEY);
        // The post key is required; without it every reference below would be built on a null
        // child, so the screen fails at once.
        if (mPostKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_POST_KEY");
        }

        mBBS = getIntent().getStringExtra("bbs");
        mKey = getIntent().getStringExtra("key");

        // Post node at <app>/<bbs>/POSTS/<post key>; the read count, reply count and stars are
        // changed here and in the user copy.
        mPostReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child(mBBS)
                .child("POSTS")
                .child(mPostKey);

        // Per-user copy of the same post; the counters are kept in step by running each
        // transaction on both references.
        mUserPostReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                        .child(mBBS)
                        .child("USER_POSTS")
                        .child(mKey)
                        .child(mPostKey);
        // Comments are stored under USER_COMMENTS/<post key> as pushed children, and the child
        // listener reads them in push-key order.
        mCommentsReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child(mBBS)
                .child("USER_COMMENTS")
                .child(mPostKey);
        mCommentField = findViewById(R.id.field_comment_text);
        mCommentButton = findViewById(R.id.button_post_comment);
        mCommentButton.setOnClickListener(this);
        mRv = findViewById(R.id.rv_detail_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setReverseLayout(false);
        mRv.setLayoutManager(llm);
        // With no item animator, notifyDataSetChanged and notifyItemChanged redraw rows without
        // change animations.
        mRv.setItemAnimator(null);
        mRv.setHasFixedSize(false);

        // The read count goes up each time the activity is created, on both copies of the post.
        upDateReadCount(mPostReference);
        upDateReadCount(mUserPostReference);
        mIvFavorite = findViewById(R.id.star);
        mIvFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the POSTS transaction flips the star icon; the USER_POSTS one changes data
                // only, so the icon is toggled once per tap.
                onStarClicked(mPostReference, true);
                onStarClicked(mUserPostReference, false);
            }
        });

        // One-time read that sets the initial star icon and flag from whether the current uid is
        // in post.stars, and sets the title from the post or a fixed fallback.
        mPostReference.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Post post = snapshot.getValue(Post.class);
                        if (post!=null) {
                            // Assumes stars is a non-null map whenever a Post is read.
                            if (post.stars.containsKey(ProcessApplication.getUid())) {
                                mIvFavorite.setImageResource(R.drawable.favorite);
                                isFavorite = true;
                            } else {
                                mIvFavorite.setImageResource(R.drawable.unfavorite);
                                isFavorite = false;
                            }
                            if (post.title != null) tvTitle.setText(post.title);
                            else tvTitle.setText("상세보기");
                        }else{
                            mIvFavorite.setImageResource(R.drawable.unfavorite);
                            isFavorite = false;
                            tvTitle.setText("상세보기");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

        // The attach icon opens the image picker; its result arrives in onActivityResult with
        // PictureConfig.CHOOSE_REQUEST.
        findViewById(R.id.iv_attach).setOnClickListener(this);

        //Firebase Storage 개시
        mStorage = FirebaseStorage.getInstance();
        // The looping upload animation and the blocking overlay are shown together while a reply
        // image uploads and hidden together when it ends.
        animationView = findViewById(R.id.animation_view);
        animationView.setAnimation("upload.json");
        animationView.loop(true);
        mBlock = findViewById(R.id.blockLayout);
        // Swallow touches while the upload overlay is shown
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Hidden at start, and shown only in onActivityResult during an upload.
        mBlock.setVisibility(View.GONE);
    }

    /**
     * Adds one to readCount inside a database transaction, so concurrent viewers do not overwrite
     * each other's increments.
     */
    private void upDateReadCount(DatabaseReference postRef) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Post p = mutableData.getValue(Post.class);
                // Firebase may call the handler first with a null local value and call it again
                // with the server value, so null is committed unchanged instead of creating a
                // Post.
                if (p == null) {
                    return Transaction.success(mutableData);
                }
                p.readCount = p.readCount+1;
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
     * Adds one to replyCount in a transaction, in the same way as upDateReadCount; it is called
     * once per reference for each comment sent.
     */
    private void upDateReplyCount(DatabaseReference postRef) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Post p = mutableData.getValue(Post.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }
                p.replyCount = p.replyCount + 1;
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

    @Override
    public void onStart() {
        super.onStart();
        // Add value event listener to the post
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                 // The listener stays registered and fires on every change to the post, but rows
                 // are built only on the first call, so star or count updates do not duplicate the
                 // list.
                 if(isFirstRequest) {
                     // Builds the row list in this order: post row, spacer row, image rows. The
                     // comment offset in onChildChanged and onChildRemoved depends on this order.
                     Post post = dataSnapshot.getValue(Post.class);
                     if (post != null) {
                         DetailItem detailItem = new DetailItem();
                         detailItem.setAuthor(post.author);
                         detailItem.setBody(post.body);
                         detailItem.setImgPath(post.userImagePath);
                         detailItem.setDate(post.postTime);
                         // Row types set on this screen: 0 post, 1 image (with its caption), 2 text
                         // comment, 3 spacer, 5 image comment.
                         detailItem.setDataType(DetailAdapter.VIEW_TYPE_HEADER);
                         detailItem.setMime(post.uid.equals(ProcessApplication.getUid()));
                         mDetailItems.add(detailItem);
                         mPostUser = post.uid;
                         detailItem.setUid(mPostUser);
                         DetailItem detailItemSpace = new DetailItem();
                         detailItemSpace.setDataType(DetailAdapter.VIEW_TYPE_AD);
                         mDetailItems.add(detailItemSpace);
                         isShowAd = true;
                         // imagePath is a JSON object keyed "1", "2" and so on, each entry holding
                         // imgPath, height and width. userImageComment is an optional JSON object
                         // of captions keyed from "0".
                         if (!(post.imagePath == null || post.imagePath.equals(""))) {// has image
                             try {
                                 JSONObject obj = new JSONObject(post.imagePath);
                                 JSONObject comment = null;
                                 // A caption string that is not valid JSON is only logged, and the
                                 // images are still shown without captions.
                                 if (post.userImageComment != null) {
                                     if (!"".equals(post.userImageComment)) {
                                         try {
                                             comment = new JSONObject(post.userImageComment);
                                         } catch (JSONException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                 }
                                 // Example: imagePath {"1":{...},"2":{...}} has length 2, so keys
                                 // "1" and "2" are read, mImgCount ends at 2, and two image rows
                                 // follow the spacer.
                                 for (int i = 1; i <= obj.length(); i++) {
                                     mImgCount++;
                                     JSONObject imgObj = obj.getJSONObject("" + i);

                                     DetailItem detailItemImg = new DetailItem();
                                     detailItemImg.setImgPath(imgObj.getString("imgPath"));
                                     detailItemImg.setDataType(DetailAdapter.VIEW_TYPE_IMAGE);
                                     detailItemImg.setImgHeight(imgObj.getInt("height"));
                                     detailItemImg.setImgWidth(imgObj.getInt("width"));

                                     if (comment != null) {
                                         // Captions are keyed from 0 while images are keyed from 1, so
                                         // image "1" takes caption "0". mImgCount starts at 0 and is
                                         // incremented first, so mImgCount - 1 equals i - 1 here. The
                                         // caption is shown under its image, in the image row.
                                         if(comment.has(""+(mImgCount - 1))){
                                             detailItemImg.setImgComment(comment.getString("" + (mImgCount - 1)));
                                         }
                                     }
                                     mDetailItems.add(detailItemImg);

                                 }

                                 if (!isShowAd) {
                                     DetailItem detailItemSpace1 = new DetailItem();
                                     detailItemSpace1.setDataType(DetailAdapter.VIEW_TYPE_AD);
                                     mDetailItems.add(detailItemSpace1);
                                     isShowAd = true;
                                 }
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                         }
                     }

                     // The adapter is created after the first rows are in place and is given the
                     // comment field, board, post key and user key along with the list.
                     if (mAdapter == null) {
                         DisplayMetrics dm = new DisplayMetrics();
                         getWindowManager().getDefaultDisplay().getMetrics(dm);
                         int width = dm.widthPixels;
                         mAdapter = new DetailAdapter(PostDetailV2Activity.this,mCommentField, mDetailItems,mBBS,mPostKey,mKey);
                         mRv.setAdapter(mAdapter);
                         mAdapter.notifyDataSetChanged();
                     }
                     if (!isShowAd) {
                         DetailItem detailItemSpace1 = new DetailItem();
                         detailItemSpace1.setDataType(DetailAdapter.VIEW_TYPE_AD);
                         mDetailItems.add(detailItemSpace1);
                         isShowAd = true;
                     }

                     // The comment listener is attached only after the post rows exist, so comment
                     // rows land after them and the position offsets hold.
                     isFirstRequest = false;
                     mCommentsReference.addChildEventListener(childEventListener);
                // Loads the author's push token for reply notifications; until this returns,
                // messages addressed to the author go to an empty token.
                if (post != null)
                    FirebaseDatabase.getInstance().getReference()
                            .child(ProcessApplication.APP_NAME)
                            .child("USERS")
                            .child(post.uid)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    User user = snapshot.getValue(User.class);
                                    if(user!=null) {
                                        mAuthorToken = user.token;
                                    }else {
                                        CToast.debugShow(PostDetailV2Activity.this,"완전 user 가..."+user);
                                    }
                                }
    
                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
    
                                }
                            });
            }

        }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                Toast.makeText(PostDetailV2Activity.this, "Failed to load post.",
                        Toast.LENGTH_SHORT).show();
            }
        };
        // Registered on each start and removed on each stop; isFirstRequest keeps later
        // registrations from rebuilding rows.
        mPostReference.addValueEventListener(postListener);
        // Keep copy of post listener so we can remove it when app stops
        mPostListener = postListener;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remove post value event listener
        if (mPostListener != null) {
            // The post listener is removed in onStop so no post callbacks reach a stopped activity.
            mPostReference.removeEventListener(mPostListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up comments listener. It is added once, with the first post callback, so it stays
        // while the screen is stopped and the list keeps up.
        if (childEventListener != null) {
            mCommentsReference.removeEventListener(childEventListener);
        }
    }

    /**
     * Both actions need a signed-in Firebase user and show a message otherwise; an empty comment
     * text is refused before any database work.
     */
    @Override
    public void onClick(View v) {
       int id = v.getId();
        if (id == R.id.button_post_comment) {

            if(FirebaseAuth.getInstance().getCurrentUser()==null){
                CToast.makeTextAndShowCustom(this,"로그인 후에 댓글쓰기", Toast.LENGTH_SHORT);
            }else if (mCommentField.getEditText().getText().toString().equals("")){
                CToast.makeTextAndShowCustom(this,"댓글을 입력해 주세요", Toast.LENGTH_SHORT);
            }else {
                if (!isPostComment) {
                    isPostComment = true;
                    postComment();
                }
            }
        }else if (id == R.id.iv_attach){
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                CToast.makeTextAndShowCustom(this, "로그인이 필요한 서비스 입니다. 로그인 후 진행해주세요.", Toast.LENGTH_LONG);
            } else {
                // Opens the gallery for one image, with camera capture, a square crop and
                // compression limited to about 500 KB.
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .theme(R.style.ImagePicker)
                        .maxSelectNum(1)// 최대 선택수
                        .minSelectNum(0)// 최소한 선택수
                        .imageSpanCount(3)// 1행 3개의 표시  보여짐
                        .selectionMode(2)// 단일 단일 선택 or 멀티 다중 선택
                        .previewImage(false)// 선택한 그림을 미리보기
                        .enablePreviewAudio(false) // 오디오 미리보기
                        .compressGrade(4)// 압축된 경우 설정
                        .isCamera(true)
                        .isZoomAnim(true) // 이미지 목록 효과 오른쪽 슬라이드 애니메이션
                        .sizeMultiplier(0.5f) // glide 배율 하는 로딩 이미지의 0 ~ 1
                        .setOutputCameraPath("/"+ ProcessApplication.APP_NAME)// 사진촬영경로설정
                        .compress(true) // 압축 여부
                        .compressMode(1)
                        .withAspectRatio(1,1)// 안정된 비율, int 형 aspect_ ratio_x, int aspect_ ratio_y
                        .hideBottomControls(false)// false true 표시할 경우 맨 아래에 하단 탭 컨트롤이 선택 이미지
                        .isGif(true)// false true 그림은 gif를 표시
                        .freeStyleCropEnabled(false)// 표준 또는 경작 선택
                        .circleDimmedLayer(false)// 경작 모양
                        .showCropFrame(true)
                        .showCropGrid(false)// 경작 그리드 선을 표시여부
                        .openClickSound(false)// 카메라 셔터 소리 여부
                        .previewEggs(true)
                        .cropCompressQuality(90)// 경작 압축 품질
                        .compressMaxKB(500)
                        .rotateEnabled(true) // false true 경작의 그림은 회전하는 ~
                        .scaleEnabled(true)// false true 그리고 편집할 수있는 그림
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        }
    }

    /**
     * Reads the current user's record first, because the comment needs the user name and photo
     * URL. The counters, push messages and the write all happen inside that callback.
     */
    private void postComment() {
        // Set before the write so that, when onChildAdded receives the new comment, the list
        // scrolls to it.
        isReplyUpload = true;
        final String uid = ProcessApplication.getUid();
        FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child("USERS").child(uid)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Get user information
                                User user = dataSnapshot.getValue(User.class);
                                // Assumes a USERS record exists for the uid; the comment text is
                                // read when the callback runs, not when the button was pressed.
                                String authorName = user.username;
                                String commentBody = mCommentField.getEditText().getText().toString();
                                // Reply counts are bumped before the comment is pushed, and
                                // independently of it, on both copies of the post.
                                upDateReplyCount(mPostReference);
                                upDateReplyCount(mUserPostReference);
                                mRv.smoothScrollToPosition(mAdapter.getItemCount());

                                isPostComment = false;

                                // The first chip in the comment field marks a reply to a user. Its
                                // email address is prefixed to the body in brackets, and its
                                // display name is used as that user's push target.
                                if(mCommentField.getChips().size() > 0) {
                                    Contact contact = mCommentField.getChips().get(0).getContact();
                                    commentBody = "["+ contact.getEmailAddress()+"]" + commentBody;
                                    // Skips the extra message when the chip's target equals the
                                    // author token, so the author is not notified twice; the chip
                                    // is then removed from the field.
                                    if(!mAuthorToken.equals(contact.getDisplayName()))
                                    new SendFcmDevices().execute(new String[]{authorName + "님의 댓글", commentBody, mCommentField.getChips().get(0).getContact().getDisplayName(),"100410"});
                                    mCommentField.removeChipBy(contact);
                                }

                                // The post author is notified of every reply, with the commenter's
                                // name in the title and the comment text as the body.
                                new SendFcmDevices().execute(new String[]{authorName+"님의 댓글",commentBody,mAuthorToken,"100410"});

                                // Create new comment object
                                Comment comment = new Comment(uid, authorName, commentBody, user.photourl.toString(),"");

                                // Push the comment, it will appear in the list
                                mCommentsReference.push().setValue(comment);
                                // Clear the field
                                mCommentField.clearText();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
    }

    /**
     * Toggles the current uid in the post's stars map and moves starCount by one in a transaction.
     * isSetUI chooses whether this call also flips the local icon.
     */
    private void onStarClicked(DatabaseReference postRef, final boolean isSetUI) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Post p = mutableData.getValue(Post.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }
                // The toggle is decided on the value inside the transaction, not on the local
                // isFavorite flag, so each reference flips from its own stored state.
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
            public void onComplete(DatabaseError databaseError, boolean committed
                    , DataSnapshot currentData) {
                // Transaction completed
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
                // The icon is flipped from isFavorite only after a commit, so a failed transaction
                // leaves the icon unchanged.
                if(committed){
                    if(isSetUI) {
                        if (isFavorite) {
                            isFavorite = false;
                            mIvFavorite.setImageResource(R.drawable.unfavorite);
                        } else {
                            isFavorite = true;
                            mIvFavorite.setImageResource(R.drawable.favorite);
                        }
                    }
                }
                // Any uncommitted result, including a database error, shows the login-needed
                // message.
                if(!committed){
                    CToast.makeTextAndShowCustom(PostDetailV2Activity.this,"로그인이 필요한 서비스 입니다. 로그인 후 진행해주세요.",Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    isReplyUpload = true;
                    // Only the first selected item is used, since the picker allows one image.
                    selectList = PictureSelector.obtainMultipleResult(data);
                    mBlock.setVisibility(View.VISIBLE);
                    animationView.playAnimation();
                    FileInputStream imageFile;
                    try {
                        // GIFs upload their original file, so the compressor does not replace
                        // them; other images use the compressed path when one exists.
                        LocalMedia localMedia = selectList.get(0);
                        String fileUrl = "";
                        if (localMedia.getPictureType().equals("image/gif")) {
                            // 원본 이미지
                            fileUrl = localMedia.getPath();
                        } else {
                            // 압축된 이미지
                            if (localMedia.isCompressed()) {
                                fileUrl = localMedia.getCompressPath();
                            } else {
                                fileUrl = localMedia.getPath();
                            }
                        }
                        File file = new File(fileUrl);
                        imageFile = new FileInputStream(file);
                        byte[] bytes = new byte[0];


                        // The whole file is read into memory and uploaded with putBytes.
                        bytes = GameUtil.getBytes(imageFile);


                                // The object name is built from the package name, REPLY_IMAGE, the
                                // current time in milliseconds and the source file's extension.
                                // Example: /sdcard/a/pic.jpg at time T becomes
                                // <package>/REPLY_IMAGE/attached_image_T.jpg.
                                StorageReference storageRef = mStorage.getReference(getPackageName() + "/REPLY_IMAGE/attached_image_"+System.currentTimeMillis()+file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")));
                                UploadTask uploadTask = storageRef.putBytes(bytes);
                                // A failed upload only hides the overlay; no comment is written
                                // and the reply counts stay unchanged.
                                uploadTask.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        // Handle unsuccessful uploads
                                        animationView.cancelAnimation();
                                        mBlock.setVisibility(View.GONE);
                                    }
                                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // After the upload succeeds, the user record is read and
                                        // then the download URL is fetched. The comment is written
                                        // only when both succeed.
                                        final String uid = ProcessApplication.getUid();
                                        FirebaseDatabase.getInstance().getReference()
                                                .child(ProcessApplication.APP_NAME)
                                                .child("USERS").child(uid)
                                                .addListenerForSingleValueEvent(
                                                        new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                // Get user information
                                                                User user = dataSnapshot.getValue(User.class);

                                                                storageRef.getDownloadUrl()
                                                                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                                            @Override
                                                                            public void onSuccess(Uri uri) {
                                                                                String imgDownloadUrl = uri.toString();

                                                                                String authorName = user.username;
                                                                                // Placeholder text stored as the body of an image
                                                                                // reply; the image URL goes in attachImage, which
                                                                                // onChildAdded uses to choose the image row.
                                                                                String commentBody = "[IMAGE]앱을 업데이트 해야 볼수있어요!";
                                                                                upDateReplyCount(mPostReference);
                                                                                upDateReplyCount(mUserPostReference);
                                                                                mRv.smoothScrollToPosition(mAdapter.getItemCount());

                                                                                isPostComment = false;

                                                                                // Handles a reply chip as postComment does: email
                                                                                // prefix in the body, an extra push to the chip
                                                                                // target unless it equals the author token, then
                                                                                // chip removal. The push body here is a fixed label
                                                                                // instead of the comment text.
                                                                                if(mCommentField.getChips().size() > 0) {
                                                                                    Contact contact = mCommentField.getChips().get(0).getContact();
                                                                                    commentBody = "["+ contact.getEmailAddress()+"]" +"[IMAGE]앱을 업데이트 해야 볼수있어요!";
                                                                                    if(!mAuthorToken.equals(contact.getDisplayName()))
                                                                                    new SendFcmDevices().execute(new String[]{authorName + "님의 댓글", "이미지", mCommentField.getChips().get(0).getContact().getDisplayName(),"100410"});
                                                                                    mCommentField.removeChipBy(contact);
                                                                                }

                                                                                // The author's push message for an image reply
                                                                                // carries a fixed label as its body, not the
                                                                                // placeholder text.
                                                                                new SendFcmDevices().execute(new String[]{authorName+"님의 댓글","이미지",mAuthorToken,"100410"});

                                                                                // Create new comment object
                                                                                Comment comment = new Comment(uid, authorName, commentBody, user.photourl.toString(),imgDownloadUrl);

                                                                                // Push the comment, it will appear in the list
                                                                                mCommentsReference.push().setValue(comment);
                                                                                // Clear the field
                                                                                mCommentField.clearText();

                                                                                // The overlay is hidden only after the comment has
                                                                                // been pushed, so the screen stays blocked through
                                                                                // the user lookup and URL fetch.
                                                                                animationView.cancelAnimation();
                                                                                mBlock.setVisibility(View.GONE);
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                            }
                                                        });
                                    }
                                });

                    }catch (FileNotFoundException e){
                        // A file that cannot be opened or read ends the attempt by hiding the
                        // overlay; nothing is uploaded.
                        animationView.cancelAnimation();
                        mBlock.setVisibility(View.GONE);
                    }catch (IOException e){
                        animationView.cancelAnimation();
                        mBlock.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

}
