/*
 * Fills one post row of a list from a Post: the constructor finds each child view once by id, and
 * bindToPost rewrites them every time the row is reused for another item. The type value drives
 * the thumbnail and its "+N" badge, and the global LAYOUT_TYPE decides how an empty thumbnail slot
 * is hidden. The stored Context and cardview root are not read by bindToPost.
 */
package com.cyrabex.gametools.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.utils.TimeUtil;

public class ADPostViewHolder extends RecyclerView.ViewHolder {

    public TextView postTime;
    public TextView authorView;
    public ImageView starView;
    public TextView numStarsView;
    public TextView numReadView;
    public TextView numReplyView;
    public TextView bodyView;
    public ImageView ivAttach;
    public TextView tvImgCount;
    public ImageView ivUser;
    public View cardview;
    public Context mContext;

    public ADPostViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        postTime = (TextView) itemView.findViewById(R.id.post_time);
        authorView = (TextView) itemView.findViewById(R.id.post_author);
        starView = (ImageView) itemView.findViewById(R.id.star);
        numStarsView = (TextView) itemView.findViewById(R.id.post_num_stars);
        numReadView = (TextView) itemView.findViewById(R.id.read_count);
        numReplyView = (TextView) itemView.findViewById(R.id.reply_count);
        bodyView = (TextView) itemView.findViewById(R.id.post_body);
        ivAttach = (ImageView) itemView.findViewById(R.id.ivThumb);
        tvImgCount = (TextView) itemView.findViewById(R.id.tvCount);
        ivUser = (ImageView) itemView.findViewById(R.id.post_author_photo);
        cardview = itemView.findViewById(R.id.admobAppInstallRootView);
    }

    public void bindToPost(int type, Post post, View.OnClickListener starClickListener) {
        postTime.setText(TimeUtil.convertDateFormatNoWrap(post.postTime));
        authorView.setText(post.author);
        // A null title falls back to the body; any non-null title, even an empty one, is shown
        // instead of the body.
        if (post.title == null) {
            bodyView.setText(post.body);
        } else
            bodyView.setText(post.title);
        numStarsView.setText("좋아요 " + String.valueOf(post.starCount));
        numReadView.setText("조회 " + post.readCount);
        numReplyView.setText("댓글 " + post.replyCount);

        // Both ivAttach and tvImgCount are set in every branch because a recycled row keeps the
        // previous item's visibility; type 3 shows the thumbnail with "+2", type 1 the thumbnail
        // alone, type 0 or less none.
        if (type > 0) {
            ivAttach.setVisibility(View.VISIBLE);
            if (type > 1) {
                tvImgCount.setText("+" + (type - 1));
                tvImgCount.setVisibility(View.VISIBLE);
            } else {
                tvImgCount.setVisibility(View.GONE);
            }
        } else {
            // With "2", INVISIBLE keeps the empty slot's space; otherwise GONE collapses it.
            // Calling equals on the literal keeps a null LAYOUT_TYPE from throwing.
            if("2".equals(ProcessApplication.LAYOUT_TYPE)) {
                ivAttach.setVisibility(View.INVISIBLE);
                tvImgCount.setVisibility(View.INVISIBLE);
            } else {
                ivAttach.setVisibility(View.GONE);
                tvImgCount.setVisibility(View.GONE);
            }
        }

        // The listener is replaced on each bind so that a click acts on the post now shown, not on
        // the post bound before.
        starView.setOnClickListener(starClickListener);
    }


}
