/*
 * Shows a paged list of forum posts from an InfiniteFireArray as a RecyclerView with a loading row
 * at the top, one at the bottom, and post rows between them, some of which also carry a banner ad.
 * The array's loading-status listener drives the two flags that decide which spinner is visible.
 * onBindViewHolder fills each post row from the item at position minus indexOffset and wires taps
 * to the detail and profile screens. Tapping the star runs onStarClicked as a Firebase transaction
 * on both database paths that hold the post.
 */
package com.cyrabex.gametools.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.PostDetailActivity;
import com.cyrabex.gametools.activity.YourProfileActivity;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.viewholder.ADPostViewHolder;
import com.cyrabex.gametools.viewholder.PostViewHolder;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.banner.OnBannerAdListener;
import gun0912.tedadhelper.banner.TedAdBanner;

import org.json.JSONException;
import org.json.JSONObject;

public class PostListAdapter extends InfiniteFireRecyclerViewAdapter<Post> {

    private static final String TAG = "PostListAdapter";

    /**
     * These constants double as positions: the header is always at position 0, which is why
     * notifyItemChanged(VIEW_TYPE_HEADER) refreshes the header row.
     */
    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_CONTENT = 1;
    private final int VIEW_TYPE_FOOTER = 2;
    private final int VIEW_TYPE_CONTENT_AD = 3;

    private Activity mContext;
    /**
     * Held both here and by the superclass; binding and the loading listener read from this copy.
     */
    private InfiniteFireArray<Post> mArray;
    /**
     * Board name: the first child under mDatabase for every path this adapter writes, and passed
     * as the "bbs" extra to the screens opened from a row.
     */
    private String mBBS;

    private DatabaseReference mDatabase;
    /**
     * Header spinner flag. It starts true so the first frame shows the top spinner before the
     * array reports anything.
     */
    private boolean initiallyLoading = true;
    /**
     * Footer spinner flag. The two setters keep it and initiallyLoading from both being true.
     */
    private boolean loadingMore = false;

    private RequestManager mRequestManager;

    public PostListAdapter(Activity context, InfiniteFireArray<Post> array, DatabaseReference mDatabase, String mBBS) {
        super(array, 1, 1);

        this.mContext = context;
        this.mArray = array;

        this.mDatabase = mDatabase;
        this.mBBS = mBBS;

        mArray.addOnLoadingStatusListener(new InfiniteFireArray.OnLoadingStatusListener() {
            @Override
            public void onChanged(EventType type) {
                // Maps each array state to one spinner: LoadingContent shows the footer spinner
                // while more posts load below existing ones, LoadingNoContent shows the header
                // spinner, and Done hides both.
                switch (type) {
                    case LoadingContent:
                        setInitiallyLoading(false);
                        setLoadingMore(true);
                        break;
                    case LoadingNoContent:
                        setInitiallyLoading(true);
                        setLoadingMore(false);
                        break;
                    case Done:
                        setInitiallyLoading(false);
                        setLoadingMore(false);
                        break;
                }
            }
        });

        // Default options for every image load made through mRequestManager: placeholder while
        // loading, full ARGB_8888 colour, no fade, centre crop and Glide's automatic disk caching.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.loading_image)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .dontAnimate()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                ;

        mRequestManager = Glide.with(mContext)
                .setDefaultRequestOptions(options);
    }

    public boolean isInitiallyLoading() {
        return initiallyLoading;
    }

    /**
     * Setting the same value returns early, so no redundant row refresh happens and the call from
     * setLoadingMore cannot bounce back and forth.
     */
    public void setInitiallyLoading(boolean initiallyLoading) {
        if (initiallyLoading == this.initiallyLoading) {
            return;
        }
        // Turning the header spinner on first turns the footer one off. For example, with
        // loadingMore true, setInitiallyLoading(true) calls setLoadingMore(false), which refreshes
        // the footer, and then this method refreshes the header.
        if (initiallyLoading && isLoadingMore()) {
            setLoadingMore(false);
        }

        this.initiallyLoading = initiallyLoading;
        notifyItemChanged(VIEW_TYPE_HEADER);
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Mirror of setInitiallyLoading: turning the footer spinner on first clears the header flag,
     * so at most one spinner is shown.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore == this.isLoadingMore()) {
            return;
        }
        if (loadingMore && isInitiallyLoading()) {
            setInitiallyLoading(false);
        }
        this.loadingMore = loadingMore;

        // The footer is always the last row, so its position is the current item count minus one.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == VIEW_TYPE_HEADER) {
            // Header
            return VIEW_TYPE_HEADER;
        } else if( position == (getItemCount() - 1)) {
            // Footer
            return VIEW_TYPE_FOOTER;
        } else {
            // Any row other than the first and last whose position is a multiple of AD_INTERVAL
            // becomes an ad row. With an interval of 5 and ten posts, positions 5 and 10 are ad
            // rows. Ad rows still show a post; they only add a banner.
            if(position % ProcessApplication.AD_INTERVAL == 0) {
                return VIEW_TYPE_CONTENT_AD;
            } else {
                // Normal post
                return VIEW_TYPE_CONTENT;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One view holder is created per view type. The layout for post rows is chosen by the
        // LAYOUT_TYPE string: "1" large, "2" small, and any other value the grid layout.
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_HEADER:
            case VIEW_TYPE_FOOTER:
                view = inflater.inflate(R.layout.list_item_loading, parent, false);
                viewHolder = new LoadingHolder(view);
                break;
            case VIEW_TYPE_CONTENT:
                if("1".equals(ProcessApplication.LAYOUT_TYPE)) {
                    view = inflater.inflate(R.layout.item_post_large, parent, false);
                    viewHolder = new PostViewHolder(view);
                } else if("2".equals(ProcessApplication.LAYOUT_TYPE)){
                    view = inflater.inflate(R.layout.item_post_small, parent, false);
                    viewHolder = new PostViewHolder(view);
                } else {
                    view = inflater.inflate(R.layout.item_post_grid, parent, false);
                    viewHolder = new PostViewHolder(view);
                }
                break;
            case VIEW_TYPE_CONTENT_AD:
                // When Facebook is installed and AD_NATIVE_FIRST is 1, the large banner layout is
                // used whatever LAYOUT_TYPE says. Otherwise the ad layout follows the same
                // three-way choice as plain post rows.
                if(TedAdHelper.AD_NATIVE_FIRST == 1 && ProcessApplication.isFacebookInstalled) {
                    view = inflater.inflate(R.layout.item_post_ad_banner, parent, false);
                } else {
                    if("1".equals(ProcessApplication.LAYOUT_TYPE)) {
                        view = inflater.inflate(R.layout.item_post_ad_banner, parent, false);
                    } else if("2".equals(ProcessApplication.LAYOUT_TYPE)){
                        view = inflater.inflate(R.layout.item_post_ad_banner_small, parent, false);
                    } else {
                        view = inflater.inflate(R.layout.item_post_grid, parent, false);
                    }
                }

                viewHolder = new ADPostViewHolder(mContext, view);

                // The banner is requested once, when the holder is created, into the layout's
                // bannerContainer. A recycled ad holder keeps the banner it already loaded and is
                // not asked for a new one on rebind. The Integer array passes the two AD_FRONT
                // values in the order TedAdHelper is to try them. All callbacks are empty, so load
                // errors are ignored here.
                TedAdBanner.showBannerOnly((ViewGroup)view.findViewById(R.id.bannerContainer), ProcessApplication.FACEBOOK_KEY_BANNER, ProcessApplication.ADMOB_KEY_BANNER,
                        new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnBannerAdListener() {
                            @Override
                            public void onLoaded(int typeAd) {
                            }

                            @Override
                            public void onError(String typeAd) {
                            }

                            @Override
                            public void onAdClicked(int typeAd) {
                            }

                            @Override
                            public void onFacebookAdCreated(AdView adView) {
                            }
                        });
                break;
            default:
                throw new IllegalArgumentException("Unknown type");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_HEADER:
                ( (LoadingHolder) holder ).progressBar.setVisibility( isInitiallyLoading() ? View.VISIBLE : View.GONE );
                break;
            case VIEW_TYPE_CONTENT:
                PostViewHolder viewHolder = ( (PostViewHolder) holder );

                // The adapter position is shifted by indexOffset to skip the header row. When the
                // array holds no item there, nothing in the holder is rebound.
                if(mArray.getItem(position - indexOffset) != null) {
                    final Post model = mArray.getItem(position - indexOffset).getValue();
                    final String postKey = mArray.getItem(position - indexOffset).getKey();

                    // The listener is set again on every bind because holders are reused for other
                    // posts. The captured model and postKey belong to this bind only. The detail
                    // screen receives the author's uid as "key" and the post's database key as
                    // "post_key".
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, PostDetailActivity.class);
                            intent.putExtra("bbs", mBBS);
                            intent.putExtra("key", model.uid);
                            intent.putExtra("post_key", postKey);
                            mContext.startActivity(intent);
                        }
                    });

                    viewHolder.ivUser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CToast.debugShow(mContext, model.uid);
                            Intent intent = new Intent(mContext, YourProfileActivity.class);
                            intent.putExtra("bbs", mBBS);
                            intent.putExtra("uid", model.uid);
                            mContext.startActivity(intent);
                        }
                    });

                    // Determine if the current user has liked this post and set UI accordingly
                    if (model.stars.containsKey(ProcessApplication.getUid())) {
                        viewHolder.starView.setImageResource(R.drawable.favorite);
                    } else {
                        viewHolder.starView.setImageResource(R.drawable.unfavorite);
                    }

                    // User Picture
                    if(model.userImagePath != null && model.userImagePath.equals("")) {
                        viewHolder.ivUser.setVisibility(View.GONE);
                    } else {
                        viewHolder.ivUser.setVisibility(View.VISIBLE);
                        mRequestManager.load(model.userImagePath).into(viewHolder.ivUser);
                    }

                    // count stays 0 when the post has no attachments or when parsing fails before
                    // it is set. bindToPost receives it as well.
                    int count = 0;
                    // Attach Image
                    if(model.imagePath == null || model.imagePath.equals("")) {
                        viewHolder.ivAttach.setVisibility(View.GONE);
                        viewHolder.tvImgCount.setVisibility(View.GONE);
                    } else {
                        try {
                            // imagePath holds a JSON object whose keys are image numbers. The
                            // thumbnail comes from the "imgPath" of key "1", and the label shows
                            // the number of keys. For example, {"1":{...},"2":{...},"3":{...}}
                            // loads image 1 and shows "+3".
                            JSONObject jsonObject = new JSONObject(model.imagePath);
                            viewHolder.ivAttach.setVisibility(View.VISIBLE);
                            viewHolder.tvImgCount.setVisibility(View.VISIBLE);
                            mRequestManager.load(jsonObject.getJSONObject("1").getString("imgPath")).into(viewHolder.ivAttach);
                            count = jsonObject.length();
                            viewHolder.tvImgCount.setText("+" + count);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    viewHolder.bindToPost(count, model, new View.OnClickListener() {
                        @Override
                        public void onClick(View starView) {
                            // Need to write to both places the post is stored
                            DatabaseReference globalPostRef = mDatabase.child(mBBS).child("POSTS").child(postKey);
                            DatabaseReference userPostRef = mDatabase.child(mBBS).child("USER_POSTS").child(model.uid).child(postKey);

                            // Run two transactions
                            onStarClicked(globalPostRef);
                            onStarClicked(userPostRef);
                        }
                    });
                }
                break;
            case VIEW_TYPE_FOOTER:
                ( (LoadingHolder) holder ).progressBar.setVisibility( isLoadingMore() ? View.VISIBLE : View.GONE );
                break;
            case VIEW_TYPE_CONTENT_AD:
                ADPostViewHolder adViewHolder = ( (ADPostViewHolder) holder );

                // Same binding as the plain post row above, applied to the ADPostViewHolder's
                // views. A change to one branch must be copied to the other to keep ad rows and
                // post rows matching.
                if(mArray.getItem(position - indexOffset) != null) {
                    final Post model = mArray.getItem(position - indexOffset).getValue();
                    final String postKey = mArray.getItem(position - indexOffset).getKey();

                    adViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, PostDetailActivity.class);
                            intent.putExtra("bbs", mBBS);
                            intent.putExtra("key", model.uid);
                            intent.putExtra("post_key", postKey);
                            mContext.startActivity(intent);
                        }
                    });

                    // Determine if the current user has liked this post and set UI accordingly
                    if (model.stars.containsKey(ProcessApplication.getUid())) {
                        adViewHolder.starView.setImageResource(R.drawable.favorite);
                    } else {
                        adViewHolder.starView.setImageResource(R.drawable.unfavorite);
                    }

                    // User Picture
                    if(model.userImagePath != null && model.userImagePath.equals("")) {
                        adViewHolder.ivUser.setVisibility(View.GONE);
                    } else {
                        adViewHolder.ivUser.setVisibility(View.VISIBLE);
                        mRequestManager.load(model.userImagePath).into(adViewHolder.ivUser);
                    }
                    adViewHolder.ivUser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CToast.debugShow(mContext, model.uid);
                            Intent intent = new Intent(mContext, YourProfileActivity.class);
                            intent.putExtra("bbs", mBBS);
                            intent.putExtra("uid", model.uid);
                            mContext.startActivity(intent);
                        }
                    });

                    int count = 0;
                    // Attach Image
                    if(model.imagePath == null || model.imagePath.equals("")) {
                        adViewHolder.ivAttach.setVisibility(View.GONE);
                        adViewHolder.tvImgCount.setVisibility(View.GONE);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(model.imagePath);
                            adViewHolder.ivAttach.setVisibility(View.VISIBLE);
                            adViewHolder.tvImgCount.setVisibility(View.VISIBLE);
                            mRequestManager.load(jsonObject.getJSONObject("1").getString("imgPath")).into(adViewHolder.ivAttach);
                            count = jsonObject.length();
                            adViewHolder.tvImgCount.setText("+" + count);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    adViewHolder.bindToPost(count, model, new View.OnClickListener() {
                        @Override
                        public void onClick(View starView) {
                            // Need to write to both places the post is stored
                            DatabaseReference globalPostRef = mDatabase.child(mBBS).child("POSTS").child(postKey);
                            DatabaseReference userPostRef = mDatabase.child(mBBS).child("USER_POSTS").child(model.uid).child(postKey);

                            // Run two transactions
                            onStarClicked(globalPostRef);
                            onStarClicked(userPostRef);
                        }
                    });
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown type");
        }
    }

    /**
     * Toggles the current user's star on the post at postRef, using the uid from
     * ProcessApplication.getUid() both as the map key and as the test for a star already given.
     */
    private void onStarClicked(DatabaseReference postRef) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Firebase may first call this with null or stale local data. Committing the null
                // unchanged lets it run the handler again once the server value arrives.
                Post p = mutableData.getValue(Post.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }

                // A star present for this uid is removed and the count goes down by one; otherwise
                // one is added. For example, starCount 4 with no entry becomes 5 with stars[uid] =
                // true, and a second tap brings it back to 4.
                if (p.stars.containsKey(ProcessApplication.getUid())) {
                    // Unstar the post and remove self from stars
                    p.starCount = p.starCount - 1;
                    p.stars.remove(ProcessApplication.getUid());
                } else {
                    // Star the post and add self to stars
                    p.starCount = p.starCount + 1;
                    p.stars.put(ProcessApplication.getUid(), true);
                }

                try {
                    // Set value and report transaction success
                    mutableData.setValue(p);
                } catch (Exception e) {
                    // Returning null here hands no Transaction.Result back to Firebase when the
                    // Post cannot be written back.
                    return null;
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
                // b is Firebase's committed flag. When the transaction did not commit, a long
                // custom toast is shown to the user, whatever the cause in databaseError.
                if(!b) {
                    CToast.makeTextAndShowCustom(mContext, "로그인이 필요한 서비스 입니다. 로그인 후 진행해주세요.", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Holder for both the header and the footer rows. Binding only toggles progressBar visibility
     * from the matching loading flag.
     */
    public class LoadingHolder
            extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super( itemView );

            progressBar = itemView.findViewById( R.id.progress_bar );
        }

    }

}
