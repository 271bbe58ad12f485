/*
 * Binds a list of conversation messages to a RecyclerView, picking one of six message layouts from
 * each item's message type, or an ad layout for any other type. getItemViewType reports the item's
 * type, onCreateViewHolder inflates the matching layout into a holder, and onBindViewHolder
 * switches on the same type again to cast and fill that holder, so the type-to-holder mapping in
 * both switches must stay in step. Sender icons come from the shared cacheIcon map and text
 * styling from the "textColor" preference. Images load through Glide. Link previews come either
 * from a network fetch or from metadata stored with the item.
 */
package com.cyrabex.gametools.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.RichLinkViewTeletobySide;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.models.DataListVO;
import com.cyrabex.gametools.utils.GameUtil;

import io.github.ponnamkarthik.richlinkpreview.MetaData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// 대화 메시지 목록을 RecyclerView에 보여주는 Adapter
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sender icons, filled from outside this class and keyed by the title directly followed by the
     * package name, for example title "Team" and package "x.y" give "Teamx.y". A missing key
     * yields null, which clears the icon view instead of leaving a recycled row's old icon.
     */
    public HashMap<String, Drawable> cacheIcon = new HashMap<>();
    /**
     * Messages in display order; the list size is the item count and each entry's message type
     * picks its layout.
     */
    public ArrayList<DataListVO> mList = new ArrayList<>();

    /**
     * Values returned by DataListVO.getMessageType; onCreateViewHolder and onBindViewHolder both
     * switch on them, and any other value is treated as an ad row.
     */
    private static final int SEND_MSG = 0;
    private static final int RECEIVE_MSG = 1;
    private static final int RECEIVE_IMG = 2;
    private static final int RECEIVE_SAME = 3;
    private static final int RECEIVE_IMG_SAME = 4;
    private static final int RECEIVE_LINK = 5;

    private Context context;

    private SharedPreferences sharedPref;

    private int imgWidth = 0;
    private int imgHeight = 0;

    /**
     * Glide request manager supplied by the caller and used by both image message types.
     */
    public RequestManager mGlideRequestManager;

    private ProcessApplication mApp;
    public ConversationAdapter(Context context, ProcessApplication mApp, RequestManager glideRequestManager) {
        this.context = context;
        this.mApp = mApp;
        // Read again on every bind for the "textColor" key, so a changed preference shows up as
        // rows are rebound.
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Both set to 150 dp converted to pixels by mApp.dpToPixel.
        this.imgWidth = this.mApp.dpToPixel(150);
        this.imgHeight = this.mApp.dpToPixel(150);

        this.mGlideRequestManager = glideRequestManager;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the raw message type makes RecyclerView keep a separate recycle pool per type.
        // Visibility changes made for one type, such as hiding the title in the two "same"
        // layouts, therefore never reach a holder bound for another type.
        return mList.get(position).getMessageType();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 메시지 타입에 맞는 레이아웃으로 ViewHolder 생성
        RecyclerView.ViewHolder vh = null;
        // Text and link types share ViewHolder and the two image types share ImgViewHolder.
        // RECEIVE_LINK reuses the receive layout, whose link preview view both it and RECEIVE_MSG
        // bind.
        switch (viewType) {
            case SEND_MSG:
                // Inflating with a null root drops the layout_ attributes of the item's root
                // element, so the row gets the layout params RecyclerView's layout manager
                // generates.
                View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_item_send, null);
                vh = new ViewHolder(v1);
                break;
            case RECEIVE_MSG:
                View v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_item_receive, null);
                vh = new ViewHolder(v2);
                break;
            case RECEIVE_IMG:
                View v3 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_item_receive_img, null);
                vh = new ImgViewHolder(v3);
                break;
            case RECEIVE_SAME:
                View v4 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_item_receive_same, null);
                vh = new ViewHolder(v4);
                break;
            case RECEIVE_IMG_SAME:
                View v5 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_item_receive_img_same, null);
                vh = new ImgViewHolder(v5);
                break;
            case RECEIVE_LINK:
                View v6 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_item_receive, null);
                vh = new ViewHolder(v6);
                break;
            default:
                View v7 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_layout, null);
                vh = new ADViewHolder(v7);
                break;
        }


        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // The switch repeats the type check from getItemViewType, so each cast matches the holder
        // created for that type; an ad item falls into the default branch and is left unbound.
        final DataListVO item = mList.get(position);

        switch (item.getMessageType()) {
            case SEND_MSG:
                ViewHolder viewHolder0 = (ViewHolder) viewHolder;
                viewHolder0.tv3.setText(item.getTime());
                viewHolder0.icon.setImageDrawable(cacheIcon.get(item.getTitle() + item.getPackageName()));
                viewHolder0.tv1.setText(item.getTitle());
                // A stored 0, which is also the default when the key is absent, selects the black
                // shadow style and any other value selects white. Before API 23 only the
                // Context-taking setTextAppearance exists, hence the version split.
                if (sharedPref.getInt("textColor", 0) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder0.tv1.setTextAppearance(context, R.style.ShadowTextBlack);
                        viewHolder0.tv3.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        viewHolder0.tv1.setTextAppearance(R.style.ShadowTextBlack);
                        viewHolder0.tv3.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder0.tv1.setTextAppearance(context, R.style.ShadowTextWhite);
                        viewHolder0.tv3.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        viewHolder0.tv1.setTextAppearance(R.style.ShadowTextWhite);
                        viewHolder0.tv3.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }
                viewHolder0.tv2.setText(item.getContent());
                viewHolder0.tv2.setVisibility(View.VISIBLE);
                break;
            case RECEIVE_MSG:
                final ViewHolder viewHolder1 = (ViewHolder) viewHolder;
                viewHolder1.tv3.setText(item.getTime());
                viewHolder1.icon.setImageDrawable(cacheIcon.get(item.getTitle() + item.getPackageName()));
                viewHolder1.tv1.setText(item.getTitle());
                if (sharedPref.getInt("textColor", 0) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder1.tv1.setTextAppearance(context, R.style.ShadowTextBlack);
                        viewHolder1.tv3.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        viewHolder1.tv1.setTextAppearance(R.style.ShadowTextBlack);
                        viewHolder1.tv3.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder1.tv1.setTextAppearance(context, R.style.ShadowTextWhite);
                        viewHolder1.tv3.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        viewHolder1.tv1.setTextAppearance(R.style.ShadowTextWhite);
                        viewHolder1.tv3.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }
                // Hiding the preview first clears whatever a recycled holder showed before, and
                // the tag records which message this holder now belongs to.
                viewHolder1.linkPreview.setVisibility(View.GONE);
                viewHolder1.linkPreview.setTag(item);

                viewHolder1.tv2.setText(item.getContent());
                viewHolder1.tv2.setVisibility(View.VISIBLE);
                // url is rewritten by GameUtil.UrlHtml before the fetch, while html keeps the
                // untouched message text; setLink receives both.
                String url = item.getContent();
                final String html = item.getContent();
                // 메시지가 URL이면 링크 미리보기를 보여줌
                if (GameUtil.checkURL(url)) {
                    url = GameUtil.UrlHtml(url);
                    // The fetch runs only while the item has no metadata. After a successful fetch
                    // the metadata is kept on the item and written through DatabaseManager, so
                    // later binds take the else branch and show it without a new request.
                    if (item.getMetaData() == null) {
                        viewHolder1.linkPreview.setLink(url, html, new RichLinkViewTeletobySide.ViewLinkListener() {
                            @Override
                            public void onSuccess(boolean status, MetaData meta) {
                                // A holder rebound to another message meanwhile keeps showing it;
                                // this item fetches again when it is bound next.
                                if (viewHolder1.linkPreview.getTag() != item) return;
                                viewHolder1.linkPreview.setVisibility(View.VISIBLE);
                                item.setMetaData(meta);
                                viewHolder1.tv2.setVisibility(View.GONE);
                                DatabaseManager.getInstance().updateLink(item, meta);

                            }

                            // On failure the plain text stays visible and the item's metadata
                            // stays null, so the next bind of this item fetches again.
                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    } else {
                        viewHolder1.linkPreview.setVisibility(View.VISIBLE);
                        viewHolder1.linkPreview.setLinkFromMeta(item.getMetaData());
                        viewHolder1.tv2.setVisibility(View.GONE);
                    }
                } else {
                    // Non-URL content drops any metadata on the item, so what the item holds
                    // matches the plain text shown.
                    viewHolder1.linkPreview.setVisibility(View.GONE);
                    viewHolder1.tv2.setText(item.getContent());
                    viewHolder1.tv2.setVisibility(View.VISIBLE);

                    item.setMetaData(null);
                }
                break;
            case RECEIVE_IMG:
                ImgViewHolder imgViewHolder2 = (ImgViewHolder) viewHolder;

                // Glide cancels an earlier load into the same ImageView when a new one starts, so
                // a recycled holder does not end up showing the previous row's image.
                mGlideRequestManager
                        .load(item.getImgFilePath())
                        .into(imgViewHolder2.ivReceive);

                imgViewHolder2.tv3.setText(item.getTime());
                imgViewHolder2.icon.setImageDrawable(cacheIcon.get(item.getTitle() + item.getPackageName()));
                imgViewHolder2.tv1.setText(item.getTitle());
                if (sharedPref.getInt("textColor", 0) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imgViewHolder2.tv1.setTextAppearance(context, R.style.ShadowTextBlack);
                        imgViewHolder2.tv3.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        imgViewHolder2.tv1.setTextAppearance(R.style.ShadowTextBlack);
                        imgViewHolder2.tv3.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imgViewHolder2.tv1.setTextAppearance(context, R.style.ShadowTextWhite);
                        imgViewHolder2.tv3.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        imgViewHolder2.tv1.setTextAppearance(R.style.ShadowTextWhite);
                        imgViewHolder2.tv3.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }
                break;

            case RECEIVE_SAME:
                ViewHolder viewHolder3 = (ViewHolder) viewHolder;
                // Title and icon are hidden and never made visible again here; this relies on
                // holders of this type being recycled only for this type. Only the time view gets
                // the color style.
                viewHolder3.tv1.setVisibility(View.GONE);
                viewHolder3.icon.setVisibility(View.GONE);
                viewHolder3.tv2.setText(item.getContent());
                viewHolder3.tv3.setText(item.getTime());
                if (sharedPref.getInt("textColor", 0) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder3.tv3.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        viewHolder3.tv3.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder3.tv3.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        viewHolder3.tv3.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }
                break;

            case RECEIVE_IMG_SAME:
                ImgViewHolder imgViewHolder4 = (ImgViewHolder) viewHolder;

                mGlideRequestManager
                        .load(item.getImgFilePath())
                        .into(imgViewHolder4.ivReceive);

                imgViewHolder4.tv3.setText(item.getTime());
                imgViewHolder4.icon.setImageDrawable(cacheIcon.get(item.getTitle() + item.getPackageName()));
                imgViewHolder4.tv1.setText(item.getTitle());
                if (sharedPref.getInt("textColor", 0) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imgViewHolder4.tv1.setTextAppearance(context, R.style.ShadowTextBlack);
                        imgViewHolder4.tv3.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        imgViewHolder4.tv1.setTextAppearance(R.style.ShadowTextBlack);
                        imgViewHolder4.tv3.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imgViewHolder4.tv1.setTextAppearance(context, R.style.ShadowTextWhite);
                        imgViewHolder4.tv3.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        imgViewHolder4.tv1.setTextAppearance(R.style.ShadowTextWhite);
                        imgViewHolder4.tv3.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }
                // Title and icon are filled and styled above and then hidden, so only the image
                // and the time remain visible in this layout.
                imgViewHolder4.tv1.setVisibility(View.GONE);
                imgViewHolder4.icon.setVisibility(View.GONE);

                break;

            case RECEIVE_LINK:
                ViewHolder viewHolder5 = (ViewHolder) viewHolder;
                viewHolder5.tv3.setText(item.getTime());
                viewHolder5.icon.setImageDrawable(cacheIcon.get(item.getTitle() + item.getPackageName()));
                viewHolder5.tv1.setText(item.getTitle());


                if (sharedPref.getInt("textColor", 0) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder5.tv1.setTextAppearance(context, R.style.ShadowTextBlack);
                        viewHolder5.tv3.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        viewHolder5.tv1.setTextAppearance(R.style.ShadowTextBlack);
                        viewHolder5.tv3.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        viewHolder5.tv1.setTextAppearance(context, R.style.ShadowTextWhite);
                        viewHolder5.tv3.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        viewHolder5.tv1.setTextAppearance(R.style.ShadowTextWhite);
                        viewHolder5.tv3.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }

                // 저장된 링크 정보(JSON)로 MetaData 복원
                if (item.getMetaData() == null) {
                    // For link items the image path field carries a JSON object with the keys
                    // title, url, description, favicon, imageurl, mediatype and sitename.
                    // getString throws if any key is missing, so a partly filled MetaData is
                    // discarded, the item keeps null metadata, and the next bind parses again.
                    MetaData metaData = new MetaData();
                    JSONObject object = null;
                    try {
                        object = new JSONObject(item.getImgFilePath());
                        metaData.setTitle(object.getString("title"));
                        metaData.setUrl(object.getString("url"));
                        metaData.setDescription(object.getString("description"));
                        metaData.setFavicon(object.getString("favicon"));
                        metaData.setImageurl(object.getString("imageurl"));
                        metaData.setMediatype(object.getString("mediatype"));
                        metaData.setSitename(object.getString("sitename"));
                        item.setMetaData(metaData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // The preview is always shown with whatever metadata the item holds, and the
                // message text view is hidden for this type.
                viewHolder5.linkPreview.setLinkFromMeta(item.getMetaData());
                viewHolder5.linkPreview.setVisibility(View.VISIBLE);
                viewHolder5.tv2.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holder for the send, receive, same-sender and link layouts. linkPreview is looked up for
     * every layout but bound only for RECEIVE_MSG and RECEIVE_LINK; findViewById returns null
     * where a layout lacks that id.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView icon;
        TextView tv1;
        TextView tv2;
        TextView tv3;

        RichLinkViewTeletobySide linkPreview;

        public ViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.list_layout);
            icon = (ImageView) v.findViewById(R.id.iv_image2);
            tv1 = (TextView) v.findViewById(R.id.tv_text1);
            tv2 = (TextView) v.findViewById(R.id.tv_text2);
            tv3 = (TextView) v.findViewById(R.id.tv_time);

            linkPreview = (RichLinkViewTeletobySide) v.findViewById(R.id.richLinkView);
        }
    }

    /**
     * Holder for the two image layouts; it has no message text view, only ivReceive for the
     * picture.
     */
    protected class ImgViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView icon;
        TextView tv1;
        TextView tv3;
        ImageView ivReceive;

        public ImgViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.list_layout);
            icon = (ImageView) v.findViewById(R.id.iv_image2);
            tv1 = (TextView) v.findViewById(R.id.tv_text1);
            tv3 = (TextView) v.findViewById(R.id.tv_time);
            ivReceive = (ImageView)  v.findViewById(R.id.ivReceive);
        }
    }

    /**
     * Holder for the ad layout used for any unrecognized type; onBindViewHolder does not fill it.
     */
    protected class ADViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adLayout;

        public ADViewHolder(View v) {
            super(v);
            adLayout = (FrameLayout) v.findViewById(R.id.ad_native_banner_layout);
        }
    }
}
