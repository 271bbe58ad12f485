/*
 * Holds a text chat row: the constructor caches the author, body, avatar and time views by id.
 * bindToPost copies author, body and formatted time from a ChatItem into them.
 */
package com.cyrabex.gametools.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.models.ChatItem;
import com.cyrabex.gametools.utils.TimeUtil;

public class ChatViewHolder extends RecyclerView.ViewHolder {

    public TextView authorView;
    public TextView bodyView;
    public TextView timeView;
    public CircleImageView ivUser;

    public ChatViewHolder(View itemView) {
        super(itemView);

        authorView = (TextView) itemView.findViewById(R.id.post_author);
        bodyView = (TextView) itemView.findViewById(R.id.post_body);
        ivUser = (CircleImageView) itemView.findViewById(R.id.post_author_photo);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
    }

    /**
     * Every text field is overwritten on each bind, so a recycled row never shows the previous
     * message; the avatar is left to the caller.
     */
    public void bindToPost(int type, ChatItem chat) {
        authorView.setText(chat.author);
        bodyView.setText(chat.body);
        timeView.setText(TimeUtil.convertDateFormat(chat.time));
    }
}
