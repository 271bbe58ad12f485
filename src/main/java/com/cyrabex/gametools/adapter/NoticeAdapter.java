/*
 * Shows a list of NotificationData entries as RecyclerView rows, with one of two row layouts
 * picked from each entry's message type: 0 gives a text row and any other value gives an image
 * row. Both row kinds show an app icon, an unread marker, a title, a time and an avatar, and take
 * their background and text colour from keys in the default SharedPreferences. The app icons are
 * fetched from PackageManager once per package name and kept in a map that all bindings share.
 * Callers fill msgs directly and must notify the adapter after changing it.
 */
package com.cyrabex.gametools.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.notiservice.NotificationData;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Backs the adapter. The adapter position indexes it directly, and the view type, the binding
	 * and the item count all read from it.
	 */
	public ArrayList<NotificationData> msgs = new ArrayList<>();
	/**
	 * App icons keyed by package name. Entries are only added, never removed here. A failed lookup
	 * stores nothing, so that package is tried again on every bind.
	 */
	public HashMap<String, Drawable> cacheAppIcon = new HashMap<>();

	private SharedPreferences sharedPref;
	private Context context;
	private ProcessApplication mApp;
	private RequestManager mRequestManager;

	private int imgSize;

	public NoticeAdapter(Context context, ProcessApplication application, RequestManager requestManager) {
		this.context = context;
		mApp = application;
		// Uses the application context's default preferences, so the settings the rows read are
		// shared app-wide.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		imgSize = mApp.dpToPixel(100);
		mRequestManager = requestManager;
	}

	@Override
	public int getItemViewType(int position) {
		// The message type is used unchanged as the view type, which ties onCreateViewHolder and
		// onBindViewHolder to the same rule.
		return msgs.get(position).getMessageType();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		// Only type 0 gets the text layout. Every other value gets the image layout and its
		// holder.
		if (viewType == 0) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, null);
			viewHolder = new NoticeViewHolder(v);
		} else {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_img_item, null);
			viewHolder = new NoticeImgViewHolder(v);
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		NotificationData m = msgs.get(position);
		// Branches on the same value as the view type, so the cast to the holder class matches the
		// holder created for this row.
		if (m.getMessageType() == 0) {
			NoticeViewHolder h = (NoticeViewHolder) holder;
			// The unread marker is set both ways because holders are recycled and could still show
			// a previous row's state.
			if (true == m.isUnread()) {
				h.tv4.setVisibility(View.VISIBLE);
			} else {
				h.tv4.setVisibility(View.GONE);
			}

			// On a cache miss the icon comes from PackageManager. If the package cannot be
			// resolved, the exception clears the icon rather than leaving a recycled one in place.
			if (cacheAppIcon.get(m.getPackageName()) == null) {
				PackageManager pm = mApp.getPackageManager();
				Drawable icon;
				try {
					icon = pm.getApplicationIcon(m.getPackageName());
					if (icon != null) {
						cacheAppIcon.put(m.getPackageName(), icon);
						h.appIcon.setImageDrawable(icon);
					}
				} catch (Exception e) {
					e.printStackTrace();
					h.appIcon.setImageDrawable(null);
				}
			} else {
				h.appIcon.setImageDrawable(cacheAppIcon.get(m.getPackageName()));
			}

			// From API 24 the title is shown alone when the group is null, the literal text
			// "null", or equal to the title. Otherwise it becomes title-group, so title "Ann" with
			// group "Team" shows "Ann-Team". Below API 24 the group is always appended.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (null == msgs.get(position).getGroup() || "null".equals(m.getGroup()) || msgs.get(position).getTitle().equals(m.getGroup()))) {
				h.tv1.setText(m.getTitle());
			} else {
				h.tv1.setText(m.getTitle() + "-" + m.getGroup());
			}

			h.tv2.setText(m.getContent());
			// Marks web URLs in the content as links, and then the clickable flag is turned off
			// for this view.
			Linkify.addLinks(h.tv2, Linkify.WEB_URLS);
			h.tv2.setLinksClickable(false);
			h.tv3.setText(m.getTime());
			// Stores the bind-time position on the avatar view. The tag is only refreshed when the
			// row is bound again.
			h.iv.setTag(position);

			// With no avatar, the row falls back to the app icon carried in the data, not the
			// cached PackageManager icon.
			if (m.getIcon() != null) {
				h.iv.setImageDrawable(m.getIcon());
			} else {
				//如果沒有大頭照,先鎖定app圖示
				h.iv.setImageDrawable(m.getAppIcon());
			}

			// Unless "transparent" is true, the row uses the "color" preference (default #ebebeb)
			// and a bubble behind the content. The transparent case clears both.
			if (sharedPref.getBoolean("transparent", false) == false) {
				h.layout.setBackgroundColor(sharedPref.getInt("color", Color.parseColor("#ebebeb")));
				h.tv2.setBackgroundResource(R.drawable.bubble_1);

			} else {
				h.layout.setBackgroundColor(Color.TRANSPARENT);
				h.tv2.setBackgroundResource(R.drawable.background_transparent);
			}

			// A "textColor" of 0, which is also the default, selects the black shadow style, and
			// any other value selects white. Below API 23 the Context overload of
			// setTextAppearance is used because the single-argument form needs API 23.
			if (sharedPref.getInt("textColor", 0) == 0) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					h.tv1.setTextAppearance(context, R.style.ShadowTextBlack);
					h.tv3.setTextAppearance(context, R.style.ShadowTextBlack);
				} else {
					h.tv1.setTextAppearance(R.style.ShadowTextBlack);
					h.tv3.setTextAppearance(R.style.ShadowTextBlack);
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					h.tv1.setTextAppearance(context, R.style.ShadowTextWhite);
					h.tv3.setTextAppearance(context, R.style.ShadowTextWhite);
				} else {
					h.tv1.setTextAppearance(R.style.ShadowTextWhite);
					h.tv3.setTextAppearance(R.style.ShadowTextWhite);
				}
			}
		} else {
			// The image row repeats the text-row steps, with tvUser and tvTime in place of tv1 and
			// tv3 and a picture in place of the content text.
			NoticeImgViewHolder h = (NoticeImgViewHolder) holder;
			if (true == m.isUnread()) {
				h.tv4.setVisibility(View.VISIBLE);
			} else {
				h.tv4.setVisibility(View.GONE);
			}

			if (cacheAppIcon.get(m.getPackageName()) == null) {
				PackageManager pm = mApp.getPackageManager();
				Drawable icon;
				try {
					icon = pm.getApplicationIcon(m.getPackageName());
					if (icon != null) {
						cacheAppIcon.put(m.getPackageName(), icon);
						h.appIcon.setImageDrawable(icon);
					}
				} catch (Exception e) {
					e.printStackTrace();
					h.appIcon.setImageDrawable(null);
				}
			} else {
				h.appIcon.setImageDrawable(cacheAppIcon.get(m.getPackageName()));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (null == msgs.get(position).getGroup() || "null".equals(m.getGroup()) || msgs.get(position).getTitle().equals(m.getGroup()))) {
				h.tvUser.setText(m.getTitle());
			} else {
				h.tvUser.setText(m.getTitle() + "-" + m.getGroup());
			}

			// Glide shows a thumbnail at one tenth of the size while the full image at getImgPath
			// loads into iv1.
			mRequestManager
					.load(m.getImgPath())
					.thumbnail(0.1f)
					.into(h.iv1);

			h.tvTime.setText(m.getTime());
			h.iv.setTag(position);

			if (m.getIcon() != null) {
				h.iv.setImageDrawable(m.getIcon());
			} else {
				//如果沒有大頭照,先鎖定app圖示
				h.iv.setImageDrawable(m.getAppIcon());
			}

			// Image rows only change their background colour. They have no content bubble to swap.
			if (sharedPref.getBoolean("transparent", false) == false) {
				h.layout.setBackgroundColor(sharedPref.getInt("color", Color.parseColor("#ebebeb")));
			} else {
				h.layout.setBackgroundColor(Color.TRANSPARENT);
			}

			if (sharedPref.getInt("textColor", 0) == 0) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					h.tvUser.setTextAppearance(context, R.style.ShadowTextBlack);
					h.tvTime.setTextAppearance(context, R.style.ShadowTextBlack);
				} else {
					h.tvUser.setTextAppearance(R.style.ShadowTextBlack);
					h.tvTime.setTextAppearance(R.style.ShadowTextBlack);
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					h.tvUser.setTextAppearance(context, R.style.ShadowTextWhite);
					h.tvTime.setTextAppearance(context, R.style.ShadowTextWhite);
				} else {
					h.tvUser.setTextAppearance(R.style.ShadowTextWhite);
					h.tvTime.setTextAppearance(R.style.ShadowTextWhite);
				}
			}
		}

	}

	@Override
	public int getItemCount() {
		return msgs.size();
	}


	/**
	 * Holder for type-0 rows: tv1 is the title, tv2 the content, tv3 the time and tv4 the unread
	 * marker.
	 */
	protected class NoticeViewHolder extends RecyclerView.ViewHolder {

		public LinearLayout layout;
		public LinearLayout rowBG;
		public ImageView appIcon;
		public CircleImageView iv;
		public TextView tv1, tv2, tv3, tv4;

		public NoticeViewHolder(View v) {
			super(v);
			layout = (LinearLayout) v.findViewById(R.id.list_layout);
			rowBG = (LinearLayout) v.findViewById(R.id.rowBG);
			iv = (CircleImageView) v.findViewById(R.id.iv_image2);
			appIcon = (ImageView) v.findViewById(R.id.tv_app);
			tv1 = (TextView) v.findViewById(R.id.tv_text1);
			tv2 = (TextView) v.findViewById(R.id.tv_text2);
			tv3 = (TextView) v.findViewById(R.id.tv_time);
			tv4 = (TextView) v.findViewById(R.id.tv_new);
		}
	}

	/**
	 * Holder for image rows. It looks up the same view ids as the text holder, so both layouts
	 * must define them, plus iv_receive for the picture.
	 */
	protected class NoticeImgViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout layout;
		public LinearLayout rowBG;
		public ImageView appIcon;
		public CircleImageView iv;
		public TextView tvUser, tvTime, tv4;
		public ImageView iv1;

		public NoticeImgViewHolder(View v) {
			super(v);
			layout = (LinearLayout) v.findViewById(R.id.list_layout);
			rowBG = (LinearLayout) v.findViewById(R.id.rowBG);
			iv = (CircleImageView) v.findViewById(R.id.iv_image2);
			appIcon = (ImageView) v.findViewById(R.id.tv_app);
			tvUser = (TextView) v.findViewById(R.id.tv_text1);
			iv1 = (ImageView) v.findViewById(R.id.iv_receive);
			tvTime = (TextView) v.findViewById(R.id.tv_time);
			tv4 = (TextView) v.findViewById(R.id.tv_new);
		}
	}
}
