/*
 * Binds a Post to a list row whose child views are cached once by id in the constructor.
 * bindToPost sets the time, author, text and counters, then uses type to show the thumbnail and a
 * "+N" badge. The global LAYOUT_TYPE picks how an empty thumbnail slot is hidden.
 */
package com.cyrabex.gametools.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.utils.TimeUtil;

public class PostViewHolder extends RecyclerView.ViewHolder {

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

    public PostViewHolder(View itemView) {
        super(itemView);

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
    }

    public void bindToPost(int type, Post post, View.OnClickListener starClickListener) {
        postTime.setText(TimeUtil.convertDateFormatNoWrap(post.postTime));
        authorView.setText(post.author);
        // If the title is null, the body is shown instead; otherwise the title replaces the body
        // entirely.
        if (post.title == null) {
            bodyView.setText(post.body);
        } else
            bodyView.setText(post.title);
        numStarsView.setText("좋아요 " + String.valueOf(post.starCount));
        numReadView.setText("조회 " + post.readCount);
        numReplyView.setText("댓글 " + post.replyCount);

        // Both views get an explicit visibility in each branch so that recycled rows don't keep
        // stale state; type 2 gives the thumbnail with "+1", type 1 no badge.
        if (type > 0) {
            ivAttach.setVisibility(View.VISIBLE);
            if (type > 1) {
                tvImgCount.setText("+" + (type - 1));
                tvImgCount.setVisibility(View.VISIBLE);
            } else {
                tvImgCount.setVisibility(View.GONE);
            }
        } else {
            // "2" keeps hidden views INVISIBLE so they still take up their space; any other value,
            // null included, uses GONE and the row shrinks.
            if("2".equals(ProcessApplication.LAYOUT_TYPE)) {
                ivAttach.setVisibility(View.INVISIBLE);
                tvImgCount.setVisibility(View.INVISIBLE);
            } else {
                ivAttach.setVisibility(View.GONE);
                tvImgCount.setVisibility(View.GONE);
            }

        }

        // Set on every bind so that a reused holder's star points at the current post.
        starView.setOnClickListener(starClickListener);
    }


}
