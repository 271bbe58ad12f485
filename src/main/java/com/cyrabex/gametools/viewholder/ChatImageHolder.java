/*
 * Holds the views of one chat row with an image body, found once by id in the constructor.
 * bindToPost sets only the author name and the time formatted by TimeUtil. bodyView and ivUser
 * stay public and are not set here.
 */
package com.cyrabex.gametools.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.models.ChatItem;
import com.cyrabex.gametools.utils.KevinReadImageView;
import com.cyrabex.gametools.utils.TimeUtil;

public class ChatImageHolder extends RecyclerView.ViewHolder {

    public TextView authorView;
    public TextView timeView;
    public KevinReadImageView bodyView;
    public CircleImageView ivUser;

    public ChatImageHolder(View itemView) {
        super(itemView);

        authorView = (TextView) itemView.findViewById(R.id.post_author);
        bodyView = (KevinReadImageView) itemView.findViewById(R.id.post_body);
        ivUser = (CircleImageView) itemView.findViewById(R.id.post_author_photo);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
    }

    /**
     * The caller must supply the image and avatar separately, because a reused row keeps whatever
     * the last item drew there.
     */
    public void bindToPost(int type, ChatItem chat) {
        authorView.setText(chat.author);
        timeView.setText(TimeUtil.convertDateFormat(chat.time));
    }
}
