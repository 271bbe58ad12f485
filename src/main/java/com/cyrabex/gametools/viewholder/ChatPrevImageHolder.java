/*
 * Holds the views of a chat row whose body is a plain ImageView, looked up by id once when the
 * holder is built. bindToPost writes only the author and the converted time.
 */
package com.cyrabex.gametools.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.models.ChatItem;
import com.cyrabex.gametools.utils.TimeUtil;

public class ChatPrevImageHolder extends RecyclerView.ViewHolder {

    public TextView authorView;
    public TextView timeView;
    public ImageView bodyView;
    public CircleImageView ivUser;

    public ChatPrevImageHolder(View itemView) {
        super(itemView);

        authorView = (TextView) itemView.findViewById(R.id.post_author);
        bodyView = (ImageView) itemView.findViewById(R.id.post_body);
        ivUser = (CircleImageView) itemView.findViewById(R.id.post_author_photo);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
    }

    /**
     * The image and avatar views are not touched here, so a recycled row shows its old pictures
     * until other code replaces them.
     */
    public void bindToPost(int type, ChatItem chat) {
        authorView.setText(chat.author);
        timeView.setText(TimeUtil.convertDateFormat(chat.time));
    }
}
