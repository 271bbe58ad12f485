/*
 * Binds the rows of a post detail screen in a RecyclerView: the post header, the post's images,
 * text replies, image replies and a banner ad row, picking each row's layout from the item's data
 * type. The constructor builds three Firebase references (the post, the same post under its
 * author's entries, and the post's comment node), and the delete actions use them. Deleting the
 * post removes all three and closes the activity. Deleting a reply removes one comment and
 * decrements replyCount on both post copies through transactions. Tapping another user's reply
 * puts that user as the single chip in the ChipsView shared with the activity. The isADShow flag,
 * set when the ad row is bound, shifts the index passed to the photo viewer.
 */
package com.cyrabex.gametools.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.doodle.android.chips.ChipsView;
import com.doodle.android.chips.model.Contact;
import com.facebook.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.PhotoViewPagerActivity;
import com.cyrabex.gametools.activity.YourProfileActivity;
import com.cyrabex.gametools.models.DetailItem;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.models.User;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.TimeUtil;
import com.luck.picture.lib.tools.ScreenUtils;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.banner.OnBannerAdListener;
import gun0912.tedadhelper.banner.TedAdBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter keeps the caller's list object itself, so changes the caller makes to it show up
 * here after the usual notify calls; every item's data type must be one of the view type constants
 * below.
 */
public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns DetailItem.getDataType unchanged, so these values must match the
     * data types stored in the items; both onCreateViewHolder and onBindViewHolder switch on them.
     */
    public static final int VIEW_TYPE_HEADER 	 = 0;
    public static final int VIEW_TYPE_IMAGE 	 = 1;
    public static final int VIEW_TYPE_REPLY 	 = 2;
    public static final int VIEW_TYPE_AD 	 = 3;
    public static final int VIEW_TYPE_REPLY_IMAGE = 5;

    /**
     * Replaced by the constructor argument; getItemCount and the image viewer's path list both
     * read it.
     */
    public ArrayList<DetailItem> listVOs = new ArrayList<>();
    private String mPostKey;
    private RequestManager mGlideRequestManager;
    private Activity mContext;
    private DatabaseReference mPostReference;
    private DatabaseReference mUserPostReference;
    private DatabaseReference mCommentsReference;
    private String mBBS;
    /**
     * Set to true the first time an ad row is bound and never set back to false; the image click
     * handler uses it to work out the image index.
     */
    private boolean isADShow = false;
    /**
     * Measured once in the constructor; every image row is drawn at this width with a height
     * scaled to match.
     */
    private int screenWidth;

    /**
     * Owned by the hosting screen; reply taps add the chip for the user being answered.
     */
    private ChipsView mChipsView;
    /**
     * Remembers the chip this adapter added last, so the next reply tap can remove it before
     * adding a new one and keep a single chip.
     */
    private Contact prevContact;

    public DetailAdapter(Activity c, ChipsView chipsView, ArrayList<DetailItem> list, String bbs, String key, String authorUid){
        mContext = c;
        listVOs = list;
        mBBS = bbs;
        mPostKey = key;

        mChipsView = chipsView;

        // Every load made through this manager gets these defaults: loading placeholder, center
        // crop, ARGB_8888 decoding and Glide's automatic disk cache choice.
        mGlideRequestManager = Glide.with(c)
                .setDefaultRequestOptions(
                        new RequestOptions()
                                .placeholder(R.drawable.loading_image)
                                .centerCrop()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                );

        // Reference to the selected post
        mPostReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child(bbs)
                .child("POSTS")
                .child(mPostKey);

        // Reference to the selected post under its author's posts
        mUserPostReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child(bbs)
                .child("USER_POSTS")
                .child(authorUid)
                .child(mPostKey);

        // Comments sit under USER_COMMENTS keyed by the post key, so removing this one node drops
        // every reply of the post at once, and a single reply is its child keyed by the reply id.
        mCommentsReference = FirebaseDatabase.getInstance().getReference()
                .child(ProcessApplication.APP_NAME)
                .child(bbs)
                .child("USER_COMMENTS")
                .child(mPostKey);

        // Read once here, so the image row sizes do not follow later changes in screen width
        // unless the adapter is created again.
        screenWidth = ScreenUtils.getScreenWidth(mContext);

    }

    /**
     * Runs a Firebase transaction that reads the node as a Post, lowers replyCount by one and
     * writes it back; Firebase reruns doTransaction when the stored value changed in between, so
     * the decrement applies to the latest count, e.g. 3 becomes 2.
     */
    private void minusReplyCount(DatabaseReference postRef){
        postRef.runTransaction( new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Post p = mutableData.getValue(Post.class);
                // When no Post can be read from the node, the data is handed back unchanged
                // instead of being decremented.
                if (p == null) {
                    return Transaction.success(mutableData);
                }

                p.replyCount--;

                // Set value and report transaction success
                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            // The result of the transaction is not looked at; nothing in the UI waits for it.
            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {

            }

        });
    }

    /**
     * Header rows and text reply rows use different layouts but the same TextViewHolder class;
     * image rows and image reply rows each get their own holder class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = null;
        RecyclerView.ViewHolder viewHolder = null;

        switch(viewType) {
            case VIEW_TYPE_HEADER:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_list_header, null);
                viewHolder = new TextViewHolder(convertView);
                break;
            case VIEW_TYPE_IMAGE:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_list_img, null);
                viewHolder = new ImageViewHolder(convertView);
                break;
            case VIEW_TYPE_REPLY_IMAGE:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_list_reply_image, null);
                viewHolder = new ReplyImageHolder(convertView);
                break;
            case VIEW_TYPE_REPLY:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_list_reply, null);
                viewHolder = new TextViewHolder(convertView);
                break;
            // The banner is requested here, when the holder is created and not when it is bound,
            // so each ad holder loads its banner into bannerContainer once and keeps it while it
            // is recycled.
            case VIEW_TYPE_AD:

                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

                if(TedAdHelper.AD_NATIVE_FIRST == 1 && ProcessApplication.isFacebookInstalled) {
                    convertView = layoutInflater.inflate(R.layout.adview_native_detail_banner, parent, false);
                }else{
                    convertView = layoutInflater.inflate(R.layout.adview_native_detail_banner, parent, false);
                }

                viewHolder = new ADViewHolder(convertView);

                // The Integer array gives the order in which the two ad sources are tried; the
                // listener callbacks are left empty, so load results and errors are ignored.
                TedAdBanner.showBannerOnly((ViewGroup) convertView.findViewById(R.id.bannerContainer), ProcessApplication.FACEBOOK_KEY_BANNER, ProcessApplication.ADMOB_KEY_BANNER, new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnBannerAdListener() {
                    @Override
                    public void onLoaded(int adType) {
                    }

                    @Override
                    public void onAdClicked(int adType) {

                    }

                    @Override
                    public void onError(String msg) {

                    }

                    @Override
                    public void onFacebookAdCreated(AdView facebookAdView) {

                    }
                });

                break;
        }

        return viewHolder;
    }

    /**
     * The data type doubles as the view type, which is how onCreateViewHolder knows which layout
     * and holder class to build for each position.
     */
    @Override
    public int getItemViewType(int position) {
        return listVOs.get(position).getDataType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Out-of-range positions are ignored, so a bind call that arrives after the list has
        // shrunk leaves the holder as it was.
        if(position < 0 || listVOs.size() <= position) return;

        DetailItem item = listVOs.get(position);

        switch (item.getDataType()) {
            case VIEW_TYPE_HEADER: {
                TextViewHolder textViewHolder = (TextViewHolder) holder;

                textViewHolder.author.setText(item.getAuthor());
                textViewHolder.body.setText(item.getBody());
                textViewHolder.date.setText(TimeUtil.convertDateFormatNoWrap(item.getDate()));

                // The delete button shows for the post's own author, and the next check shows it
                // as well for managers.
                textViewHolder.btDelete.setVisibility(item.isMime() ? View.VISIBLE : View.GONE);

                if(ProcessApplication.isManager()) {
                    textViewHolder.btDelete.setVisibility(View.VISIBLE);
                }

                // Loads the author's avatar; tapping it opens that user's profile for this board.
                mGlideRequestManager.load(item.getImgPath()).into(textViewHolder.img);

                textViewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CToast.debugShow(mContext, item.getUid());
                        Intent newIntent = new Intent(mContext, YourProfileActivity.class);
                        newIntent.putExtra("bbs", mBBS);
                        newIntent.putExtra("uid", item.getUid());
                        mContext.startActivity(newIntent);
                    }
                });

                // Managers first get a one-time read of the author's USERS record so the confirm
                // dialog can show that account's email and username; if no record exists, no
                // dialog appears and nothing is deleted. Other users get a plain confirm dialog.
                // Both confirm buttons remove the post, the author's copy and all comments, then
                // finish the activity.
                textViewHolder.btDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ProcessApplication.isManager()) {
                            FirebaseDatabase.getInstance().getReference()
                                    .child(ProcessApplication.APP_NAME)
                                    .child("USERS")
                                    .child(item.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    User u = dataSnapshot.getValue(User.class);

                                    if(u != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Dialog);
                                        builder.setTitle("관리자");
                                        builder.setMessage("삭제하시겠습니까?\n"+u.email+"\n"+u.username);
                                        builder.setPositiveButton("확인",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The three removals are asynchronous and are not
                                                        // awaited; the activity finishes right after they
                                                        // are issued.
                                                        mPostReference.removeValue();
                                                        mUserPostReference.removeValue();
                                                        mCommentsReference.removeValue();

                                                        mContext.finish();
                                                    }
                                                });
                                        builder.setNegativeButton("취소", null);
                                        builder.create().show();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext, R.style.Dialog);
                            alert.setTitle("알림");
                            alert.setMessage("게시글을 삭제하시겠습니까?");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPostReference.removeValue();
                                    mUserPostReference.removeValue();
                                    mCommentsReference.removeValue();

                                    mContext.finish();
                                }
                            });
                            alert.setNegativeButton("취소", null);
                            alert.create().show();
                        }
                    }
                });

                break;
            }
            case VIEW_TYPE_REPLY: {
                TextViewHolder textViewHolder = (TextViewHolder) holder;
                textViewHolder.author.setText(item.getAuthor());
                // Goes through setTagTextView so that a leading bracketed name in the reply is
                // shown as a colored @mention.
                setTagTextView(item.getBody(), textViewHolder.body);
                textViewHolder.date.setText(TimeUtil.convertDateFormatNoWrap(item.getDate()));

                mGlideRequestManager.load(item.getImgPath()).into(textViewHolder.img);


                // Only the reply's author or a manager gets the delete dialog. The listener
                // returns false, so the long press is not consumed and the row's click listener
                // can still fire when the finger lifts.
                textViewHolder.reply_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {

                        if(item.isMime() || ProcessApplication.isManager()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Dialog);
                            builder.setTitle("알림");
                            builder.setMessage("댓글을 삭제하시겠습니까?");
                            builder.setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Looks up the reply again, using the position
                                            // captured when this holder was bound, and takes its
                                            // reply id to find the child under the comments node.
                                            DetailItem detailItem = listVOs.get(position);
                                            mCommentsReference.child(detailItem.getReplyId()).removeValue();

                                            // Decrease the reply count
                                            minusReplyCount(FirebaseDatabase.getInstance().getReference()
                                                    .child(ProcessApplication.APP_NAME)
                                                    .child(mBBS)
                                                    .child("POSTS").child(mPostKey));

                                            minusReplyCount(mUserPostReference);
                                        }
                                    });
                            builder.setNegativeButton("취소", null);
                            builder.create().show();

                        }
                        return false;
                    }
                });

                textViewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CToast.debugShow(mContext, item.getUid());
                        Intent newIntent = new Intent(mContext, YourProfileActivity.class);
                        newIntent.putExtra("bbs", mBBS);
                        newIntent.putExtra("uid", item.getUid());
                        mContext.startActivity(newIntent);
                    }
                });

                // Tapping someone else's reply sets them as the reply target, and tapping your own
                // reply does nothing. Only one chip is kept: with none present the new one is
                // added; otherwise the remembered chip is removed first. Example: tap A's reply,
                // chip A appears; tap B's reply, A is removed and B added.
                textViewHolder.reply_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(item.isMime() == false) {
                            if(mChipsView.getChips().size() < 1){
                                // The contact holds the reply author's token and name; the two
                                // empty strings and the null are passed as they are.
                                prevContact = new Contact("", "", item.getToken(), item.getAuthor(), null);
                                mChipsView.addChip(item.getAuthor(), item.getImgPath(), prevContact);
                            }else{
                                mChipsView.removeChipBy(prevContact);

                                prevContact = new Contact("", "", item.getToken(), item.getAuthor(), null);
                                mChipsView.addChip(item.getAuthor(), item.getImgPath(), prevContact);
                            }
                        }
                    }
                });

                break;
            }
            // Nothing is bound here because the banner was already set up in onCreateViewHolder;
            // binding only records that an ad row is in the list.
            case VIEW_TYPE_AD: {
                isADShow = true;
                break;
            }
            case VIEW_TYPE_REPLY_IMAGE: {
                ReplyImageHolder replyImageHolder = (ReplyImageHolder) holder;
                replyImageHolder.author.setText(item.getAuthor());
                // In this layout the body is an ImageView, so the attached reply image is loaded
                // into it in place of text.
                mGlideRequestManager.load(item.getReplyImg()).into(replyImageHolder.body);
                replyImageHolder.date.setText(TimeUtil.convertDateFormatNoWrap(item.getDate()));

                mGlideRequestManager.load(item.getImgPath()).into(replyImageHolder.img);

                // Same rules as the text reply: author or manager only, same comment removal and
                // double decrement, and the press is not consumed.
                replyImageHolder.reply_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {

                        if(item.isMime() || ProcessApplication.isManager()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Dialog);
                            builder.setTitle("알림");
                            builder.setMessage("댓글을 삭제하시겠습니까?");
                            builder.setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            DetailItem detailItem = listVOs.get(position);
                                            mCommentsReference.child(detailItem.getReplyId()).removeValue();

                                            // Decrease the reply count
                                            minusReplyCount(FirebaseDatabase.getInstance().getReference()
                                                    .child(ProcessApplication.APP_NAME)
                                                    .child(mBBS)
                                                    .child("POSTS").child(mPostKey));

                                            minusReplyCount(mUserPostReference);
                                        }
                                    });
                            builder.setNegativeButton("취소", null);
                            builder.create().show();

                        }
                        return false;
                    }
                });

                replyImageHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CToast.debugShow(mContext, item.getUid());
                        Intent newIntent = new Intent(mContext, YourProfileActivity.class);
                        newIntent.putExtra("uid", item.getUid());
                        newIntent.putExtra("bbs", mBBS);
                        mContext.startActivity(newIntent);
                    }
                });

                // Opens the photo viewer with a one-element path array at index 0, so only this
                // reply's image can be browsed.
                replyImageHolder.body.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String[] arrImgPath = new String[]{item.getReplyImg()};

                        Intent intent = new Intent(mContext, PhotoViewPagerActivity.class);
                        intent.putExtra("filepath", arrImgPath);
                        intent.putExtra("position", 0);
                        mContext.startActivity(intent);

                    }
                });

                // Same single-chip handling as for text replies: others' replies replace the
                // current chip, and your own do nothing.
                replyImageHolder.reply_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(item.isMime() == false) {
                            if(mChipsView.getChips().size() < 1){
                                prevContact = new Contact("", "", item.getToken(), item.getAuthor(), null);
                                mChipsView.addChip(item.getAuthor(), item.getImgPath(), prevContact);
                            }else{
                                mChipsView.removeChipBy(prevContact);

                                prevContact = new Contact("", "", item.getToken(), item.getAuthor(), null);
                                mChipsView.addChip(item.getAuthor(), item.getImgPath(), prevContact);
                            }
                        }
                    }
                });

                break;
            }
            case VIEW_TYPE_IMAGE: {
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

                // Builds the viewer's image list on each tap from every image row in list order,
                // so the viewer can swipe through all post images. The start index is the adapter
                // position minus the rows above the first image: one header, plus one ad once
                // isADShow is set. Example: header 0, ad 1, images 2 to 4; tapping position 3
                // gives index 1, the second image.
                imageViewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // PhotoView로 이미지를 보여준다.
                        // 슬라이딩을 적용하여 다른 이미지를 본다.
                        // STEP 1
                        int imgCount = 0;
                        List<String> imgList = new ArrayList<>();
                        for(DetailItem itemVo : listVOs) {
                            if(itemVo.getDataType() == VIEW_TYPE_IMAGE) {
                                imgList.add(itemVo.getImgPath());
                                imgCount++;
                            }
                        }

                        // STEP 2
                        String[] arrImgPath = new String[imgCount];
                        int idx = 0;
                        for(String path : imgList) {
                            arrImgPath[idx++] = path;
                        }

                        // STEP 3
                        Intent intent = new Intent(mContext, PhotoViewPagerActivity.class);
                        intent.putExtra("filepath", arrImgPath);

                        if(isADShow){
                            intent.putExtra("position", position-2);
                        }else{
                            intent.putExtra("position", position-1);
                        }

                        mContext.startActivity(intent);
                    }
                });


                // Image Comment
                String imgComment = item.getImgComment();
                // Hidden when null or empty, and set back to visible and filled otherwise, so a
                // recycled row never keeps the caption of another image.
                if(imgComment != null && !"".equals(imgComment)){
                    imageViewHolder.imgComment.setVisibility(View.VISIBLE);
                    imageViewHolder.imgComment.setText(item.getImgComment());
                }else{
                    imageViewHolder.imgComment.setVisibility(View.GONE);
                }



                // Image Size
                float ratio = (float) item.getImgHeight() / item.getImgWidth();

                // The size is set before loading, and requestLayout applies it, so a holder
                // recycled from a differently shaped image takes the new height at once instead of
                // after the image arrives.
                imageViewHolder.img.getLayoutParams().width = screenWidth;
                imageViewHolder.img.getLayoutParams().height = (int) (ratio * screenWidth);
                imageViewHolder.img.requestLayout();


                // Image Load
                mGlideRequestManager.asDrawable().load(item.getImgPath()).into(imageViewHolder.img);

                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return listVOs.size();
    }


    /**
     * Shared by header and text reply rows: header binding uses btDelete and reply binding uses
     * reply_layout. findViewById returns null for any id the inflated layout does not contain.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        LinearLayout reply_layout;
        ImageView img;
        TextView author;
        TextView body;
        TextView date;
        BootstrapButton btDelete;
        public TextViewHolder(View v) {
            super(v);
            reply_layout = (LinearLayout) v.findViewById(R.id.reply_layout);
            img = (ImageView) v.findViewById(R.id.img);
            author = (TextView) v.findViewById(R.id.author);
            body = (TextView) v.findViewById(R.id.body);
            date = (TextView) v.findViewById(R.id.date);
            btDelete = (BootstrapButton) v.findViewById(R.id.bt_delete);
        }
    }

    /**
     * Looks up no views; the ad content is placed into the layout's bannerContainer while the
     * holder is created.
     */
    public class ADViewHolder extends RecyclerView.ViewHolder {
        View cardview;
        public ADViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the same views as TextViewHolder, but with author_layout in place of reply_layout.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout author_layout;
        ImageView img;
        TextView author;
        TextView body;
        TextView date;
        BootstrapButton btDelete;
        public HeaderViewHolder(View v) {
            super(v);
            author_layout = (LinearLayout) v.findViewById(R.id.author_layout);
            img = (ImageView) v.findViewById(R.id.img);
            author = (TextView) v.findViewById(R.id.author);
            body = (TextView) v.findViewById(R.id.body);
            date = (TextView) v.findViewById(R.id.date);
            btDelete = (BootstrapButton) v.findViewById(R.id.bt_delete);
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView imgComment;
        public ImageViewHolder(View v) {
            super(v);
            img = (ImageView) v.findViewById(R.id.img);
            imgComment = (TextView) v.findViewById(R.id.img_comment);
        }
    }

    /**
     * Like TextViewHolder, except that body is an ImageView that holds the attached reply image.
     */
    public class ReplyImageHolder extends RecyclerView.ViewHolder {
        LinearLayout reply_layout;
        ImageView img;
        TextView author;
        ImageView body;
        TextView date;
        BootstrapButton btDelete;
        public ReplyImageHolder(View v) {
            super(v);
            reply_layout = (LinearLayout) v.findViewById(R.id.reply_layout);
            img = (ImageView) v.findViewById(R.id.img);
            author = (TextView) v.findViewById(R.id.author);
            body = (ImageView) v.findViewById(R.id.body);
            date = (TextView) v.findViewById(R.id.date);
            btDelete = (BootstrapButton) v.findViewById(R.id.bt_delete);
        }
    }

    /**
     * Binds the img_comment view under the name body.
     */
    public class ImageCommentHolder extends RecyclerView.ViewHolder {
        TextView body;
        public ImageCommentHolder(View v) {
            super(v);
            body = (TextView) v.findViewById(R.id.img_comment);

        }
    }

    private void setTagTextView(String caption, TextView tv) {

        if (tv == null || caption == null || "".equals(caption)) return;

        int tagPosition = 0;
        // tagPosition stays 0 unless the caption opens with "[", and becomes -1 if it has no "]",
        // so both cases fall through to plain text.
        if(caption.startsWith("[")){
            tagPosition = caption.indexOf("]");
        }

        if(tagPosition > 0) {


            // Every bracket in the caption is replaced, not only the first pair. Each is swapped
            // one character for one character, so the length is unchanged and tagPosition, taken
            // from the original text, still ends the mention.
            String replaceCaption = caption.replace("[", "@");
            replaceCaption = replaceCaption.replace("]", " ");


            SpannableStringBuilder str = new SpannableStringBuilder(replaceCaption);

            // The span covers characters 0 to tagPosition-1, the "@" and the name, and stops
            // before the space that replaced "]".
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#c0392b")), 0, tagPosition, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            tv.setText(str);
        }else{
            tv.setText(caption);
        }

    }

}
