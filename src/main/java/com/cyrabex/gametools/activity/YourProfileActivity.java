/*
 * Shows another user's profile and that user's posts on one board. onCreate reads the "uid" and
 * "bbs" extras and fills the header once, asynchronously, from the user's node under the app-name
 * root's USERS child. It also lets the viewer copy the shown game id to the clipboard, sometimes
 * shows a front ad, and builds a paged post list. The RecyclerView's layout manager depends on
 * ProcessApplication.LAYOUT_TYPE, and the scroll listener repeats that same test, so each branch
 * reads only the manager that was actually created.
 */
package com.cyrabex.gametools.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.InfiniteFireArray;
import com.cyrabex.gametools.adapter.PostListAdapter;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.models.User;
import com.cyrabex.gametools.utils.CToast;
import com.luck.picture.lib.entity.LocalMedia;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.front.OnFrontAdListener;
import gun0912.tedadhelper.front.TedAdFront;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class YourProfileActivity extends BaseActivity {

    private static final String REQUIRED = "필수입력";
    private static final String TAG = "ChangeProfileActivity";
    private DatabaseReference mDatabase;
    private RecyclerView mRecycler;
    private PostListAdapter adapter;
    private RequestManager mRequestManager;
    private FirebaseStorage mStorage;
    private TextView mUserName;
    private TextView mGameId;
    private TextView mMyComment;
    private TextView mTvUploadInfo;
    private DatabaseReference mDatabaseReference;
    private ImageView mCircleImageView;
    private LinearLayoutManager layoutManager;
    private List<LocalMedia> selectList = new ArrayList<>();
    private StaggeredGridLayoutManager gridManager;
    /**
     * Parsed with Color.parseColor when the list is set up, so it must stay a colour string that
     * method accepts.
     */
    private String mBgColor = "#ffffff";
    /**
     * Shared by the adapter, which displays it, and the scroll listener, whose check against its
     * count decides when to request another page.
     */
    private InfiniteFireArray<Post> mArray;
    /**
     * Overwritten in onCreate from the "bbs" extra, and falls back to "FREE" when that extra is
     * missing or empty; getQuery reads it to build the posts path.
     */
    private String mBBS="FREE";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_your_profile);

        // The intent must carry this extra, because both the profile reference and the posts query
        // are built from it.
        String uid = getIntent().getStringExtra("uid");
        mBBS = getIntent().getStringExtra("bbs");

        if(mBBS==null||"".equals(mBBS)){
            mBBS="FREE";
        }
        mRequestManager = Glide.with(this);
        // Initialize Database
        mDatabase = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME);

        mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME)
                .child("USERS").child(uid);

        mUserName = (TextView) findViewById(R.id.field_username);
        mGameId = (TextView) findViewById(R.id.my_id);
        mMyComment = (TextView) findViewById(R.id.my_comment);

        mCircleImageView = (ImageView) findViewById(R.id.field_image);
        mTvUploadInfo = (TextView) findViewById(R.id.tvUploadInfo);
        //프로필정보 보여주기
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user != null) {
                    if (user.username != null) {
                        TextView tv_profile_name = (TextView) findViewById(R.id.tv_profile_name);
                        tv_profile_name.setText(user.username + "님의 프로필");
                    }

                    if (user.gameid != null) {
                        mGameId.setText(user.gameid);
                    }

                    if (user.comment != null) {
                        mMyComment.setText(user.comment);
                    }

                    if (mRequestManager != null) {

                        mRequestManager.load(user.photourl).into(mCircleImageView);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        //Copy 1 버튼
        BootstrapButton btCopy1 = findViewById(R.id.btCopy);
        btCopy1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The id is copied only when the game-id view holds text, for example after the
                // profile read has set a non-null gameid.
                if (!mGameId.getText().toString().equals("")) {
                    copyToClipboard(YourProfileActivity.this, mGameId.getText().toString());
                    CToast.makeTextAndShowCustom(YourProfileActivity.this, mGameId.getText().toString() + "가 복사되었습니다.", Toast.LENGTH_SHORT);
                } else {
                    CToast.makeTextAndShowCustom(YourProfileActivity.this, "입력된 아이디가 없습니다.", Toast.LENGTH_SHORT);
                }
            }
        });


       //int랜덤으로 1/3 번에 1번 100 퍼센트 보장안됨.
        int nRand0 =0;
        Random rand0 = new Random();
        // nextInt(100) returns 0..99, and remainder 1 occurs for 1, 4, …, 97, which is 33 of the
        // 100 values, so the ad is requested on about a third of openings.
        nRand0 = rand0.nextInt(100);
        if(1==nRand0%3){
            // Both ad networks are passed with their keys and the first/second order; every
            // listener callback is empty, so ad outcomes do not affect this screen.
            TedAdFront.showFrontAD(this, ProcessApplication.FACEBOOK_KEY_FRONT, ProcessApplication.ADMOB_KEY_FRONT, new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnFrontAdListener() {
                @Override
                public void onError(String message) {

                }

                @Override
                public void onLoaded(int adIndex) {

                }

                @Override
                public void onDismissed(int adIndex) {

                }

                @Override
                public void onFacebookAdCreated(InterstitialAd facebookInterstitialAd) {

                }

                @Override
                public void onAdClicked(int adIndex) {

                }
            });
        }
        /*
        랜덤광고
         */

        mRecycler = (RecyclerView) findViewById(R.id.messages_list);
        // Overridden by setHasFixedSize(false) further down, which is the value in effect.
        mRecycler.setHasFixedSize(true);
        // Set up the paged post list with the query
        Query postsQuery = getQuery(mDatabase,uid);
        // LIST_REQUEST_COUNT is passed here and also used by the scroll listener as its prefetch
        // margin.
        mArray = new InfiniteFireArray<Post>(
                Post.class, postsQuery, ProcessApplication.LIST_REQUEST_COUNT,
                ProcessApplication.LIST_REQUEST_COUNT, false, false);
        adapter = new PostListAdapter(this, mArray, mDatabase,mBBS);
        // "1" or "2" selects a plain vertical list. Any other value selects a two-column staggered
        // grid in reverse layout. Only the matching manager field is assigned, and the other stays
        // null.
        if("1".equals(ProcessApplication.LAYOUT_TYPE)|| "2".equals(ProcessApplication.LAYOUT_TYPE)) {
            layoutManager = new LinearLayoutManager(this);
            layoutManager.setReverseLayout(false);

            mRecycler.setLayoutManager(layoutManager);
        }else{
            gridManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
            gridManager.setReverseLayout(true);

            mRecycler.setLayoutManager(gridManager);
        }

        mRecycler.setAdapter(adapter);
        mRecycler.setItemAnimator(null);
        mRecycler.setHasFixedSize(false);
        mRecycler.setBackgroundColor(Color.parseColor(mBgColor));
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only upward scrolls are skipped; dy of 0 still runs the check.
                if (dy < 0)
                    return;//up scroll
                if("1".equals(ProcessApplication.LAYOUT_TYPE)|| "2".equals(ProcessApplication.LAYOUT_TYPE)) {
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    // More is requested once the last visible position is within
                    // LIST_REQUEST_COUNT of the loaded count. With 40 loaded items and a count of
                    // 20, any position of 20 or higher calls more(). The call repeats on every
                    // downward scroll event past that point.
                    if (lastVisible >= mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                        mArray.more();
                    }
                }else{
                    int[] lastVisibleItems = gridManager.findLastVisibleItemPositions(null);
                    // Only the first span's last visible position is compared against the
                    // threshold.
                    int lastVisible = lastVisibleItems[0];
                    if (lastVisible >= mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                        mArray.more();
                    }
                }
            }
        });
    }

    /**
     * Builds the path root/bbs/USER_POSTS/userid from the mBBS field, so it must run after
     * onCreate has settled mBBS.
     */
    public Query getQuery(DatabaseReference databaseReference,String userid) {
        // All posts of the user
        Query myTopPostsQuery = databaseReference.child(mBBS).child("USER_POSTS").child(userid);

        return myTopPostsQuery;
    }

    @SuppressWarnings("deprecation")
    // 클립보드에 복사하기
    public boolean copyToClipboard(Context context, String text) {
        try {
            // Devices below Honeycomb use the older android.text clipboard, which is why the
            // method suppresses deprecation warnings. Newer ones set a plain-text ClipData as the
            // primary clip.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("아이디", text);
                clipboard.setPrimaryClip(clip);
            }
            return true;
        } catch (Exception e) {
            // Any failure in reaching or writing the clipboard is reported as false rather than
            // thrown.
            return false;
        }
    }


    @Override
    public void onDestroy() {
        // The null check skips the call when mDatabase was never assigned. Clearing the field
        // afterwards keeps the destroyed activity from using it again.
        if (mDatabase != null) {
            mDatabase.onDisconnect();
            mDatabase = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1 and returns all the bytes
     * collected; an empty stream yields an empty array. The stream is not closed here, so the
     * caller owns it.
     */
    public byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        while ((len = is.read(buf, 0, size)) != -1)
            bos.write(buf, 0, len);
        buf = bos.toByteArray();
        return buf;
    }
}
