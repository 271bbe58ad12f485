/*
 * Shows a link preview card inside a RelativeLayout. setLink fetches page metadata through
 * RichPreview, stores it in meta and then builds the card, while setLinkFromMeta builds the card
 * straight from metadata already in hand. Both paths end in an initView overload, which reuses a
 * LinearLayout first child or else inflates the side-link layout, then hides each image or text
 * view whose metadata value is empty. Taps on the card either open the link in a viewing activity
 * or go to a registered RichLinkListener, depending on isDefaultClick. The fetch callback, the
 * card builder and the click handler share meta, main_url and mFullString.
 */
package com.cyrabex.gametools.customview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrabex.gametools.R;
import com.squareup.picasso.Picasso;

import io.github.ponnamkarthik.richlinkpreview.MetaData;
import io.github.ponnamkarthik.richlinkpreview.ResponseListener;
import io.github.ponnamkarthik.richlinkpreview.RichLinkListener;
import io.github.ponnamkarthik.richlinkpreview.RichPreview;
import io.github.ponnamkarthik.richlinkpreview.URLSpanNoUnderline;

public class RichLinkViewTeletobySide extends RelativeLayout {

	/**
	 * When true, taps always open the link, even if a RichLinkListener has been set.
	 */
	private boolean isDefaultClick = true;
	private RichLinkListener richLinkListener;
	/**
	 * main_url is the link last requested and is compared against to discard late fetch results;
	 * mFullString is the text shown in the url line.
	 */
	private String main_url, mFullString = "";
	private MetaData meta;
	private View view;
	Context context;
	LinearLayout linearLayout;
	ImageView imageView;
	TextView textViewTitle, textViewDesp, textViewUrl;

	
	public RichLinkViewTeletobySide(Context context) {
		super(context);
		this.context = context;
	}

	public RichLinkViewTeletobySide(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public RichLinkViewTeletobySide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public RichLinkViewTeletobySide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}

	/**
	 * Builds the card from the field meta, which must be set before this runs, since every value
	 * shown is read from it; setLink's fetch callback calls this once data arrives.
	 */
	public void initView() {
		// Reuses a LinearLayout already placed as the first child, so building the card again
		// after a second fetch does not inflate the layout a second time.
		if (findLinearLayoutChild() != null) {
			view = findLinearLayoutChild();
		} else {
			view = this;
			inflate(context, R.layout.conversation_item_side_link, this);
		}

		linearLayout = findViewById(R.id.rich_link_card);
		imageView = findViewById(R.id.rich_link_image);
		textViewTitle = findViewById(R.id.rich_link_title);
		textViewDesp = findViewById(R.id.rich_link_desp);
		textViewUrl = findViewById(R.id.rich_link_url);

		
		// Each of the four blocks shows its view only when the metadata value is non-empty, and
		// sets it to GONE otherwise, so the card shrinks to what was found.
		if (!meta.getImageurl().equals("") && !meta.getImageurl().isEmpty()) {
			imageView.setVisibility(VISIBLE);
			Picasso.with(context).load(meta.getImageurl()).into(imageView);

		} else {
			imageView.setVisibility(GONE);
		}
		
			if (!meta.getTitle().isEmpty() && !meta.getTitle().equals("")) {
				textViewTitle.setVisibility(VISIBLE);
				textViewTitle.setText(meta.getTitle());
				
			} else {
				textViewTitle.setVisibility(GONE);
			}

		// The favicon field holds the display string passed to setLink rather than an icon, so it
		// fills the url line.
		if (!meta.getFavicon().isEmpty() && !meta.getFavicon().equals("")) {
			textViewUrl.setVisibility(VISIBLE);
			textViewUrl.setText(meta.getFavicon());
		} else {
			textViewUrl.setVisibility(GONE);
		}

		if (!meta.getDescription().isEmpty() && !meta.getDescription().equals("")) {
			textViewDesp.setVisibility(VISIBLE);
			textViewDesp.setText(meta.getDescription());
		} else {
			textViewDesp.setVisibility(GONE);
		}

		// Replaces any earlier listener on the card; with isDefaultClick false and no
		// RichLinkListener set, a tap still opens the link.
		linearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isDefaultClick) {
					richLinkClicked();
				} else {
					if (richLinkListener != null) {
						richLinkListener.onClicked(v, meta);
					} else { // fall back to opening the link
						richLinkClicked();
					}
				}
			}
		});

	}

	/**
	 * Runs the same steps as initView() and reads the field meta; setLinkFromMeta assigns that
	 * field before calling this.
	 */
	public void initView(MetaData data) {
		if (findLinearLayoutChild() != null) {
			view = findLinearLayoutChild();
		} else {
			view = this;
			inflate(context, R.layout.conversation_item_side_link, this);
		}

		linearLayout = (LinearLayout) findViewById(R.id.rich_link_card);
		imageView = (ImageView) findViewById(R.id.rich_link_image);
		textViewTitle = (TextView) findViewById(R.id.rich_link_title);
		textViewDesp = (TextView) findViewById(R.id.rich_link_desp);
		textViewUrl = (TextView) findViewById(R.id.rich_link_url);

		if (!meta.getImageurl().equals("") && !meta.getImageurl().isEmpty()) {
			imageView.setVisibility(VISIBLE);
			Picasso.with(context).load(meta.getImageurl()).into(imageView);
		} else {
			imageView.setVisibility(GONE);
		}

			if (!meta.getTitle().isEmpty() && !meta.getTitle().equals("")) {
				textViewTitle.setVisibility(VISIBLE);
				textViewTitle.setText(meta.getTitle());
			} else {
				textViewTitle.setVisibility(GONE);
			}

		if (!meta.getFavicon().isEmpty() && !meta.getFavicon().equals("")) {
			textViewUrl.setVisibility(VISIBLE);
			textViewUrl.setText(meta.getFavicon());
		} else {
			textViewUrl.setVisibility(GONE);
		}

		if (!meta.getDescription().isEmpty() && !meta.getDescription().equals("")) {
			textViewDesp.setVisibility(VISIBLE);
			textViewDesp.setText(meta.getDescription());
		} else {
			textViewDesp.setVisibility(GONE);
		}

		linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDefaultClick) {
					richLinkClicked();
				} else {
					if (richLinkListener != null) {
						richLinkListener.onClicked(v, meta);
					} else { // fall back to opening the link
						richLinkClicked();
					}
				}
			}
		});

	}

	/**
	 * Reports a finished fetch; failed is true when the page gave no title, yet meta is still
	 * passed and the card is still built.
	 */
	public interface ViewLinkListener {

		void onSuccess(boolean failed, MetaData meta);

		void onError(Exception e);
	}

	/**
	 * Starts an ACTION_VIEW activity from the view's own context for the chosen url.
	 */
	private void richLinkClicked() {

		// main_url, the link last set, takes priority; the metadata url is used only when none is set.
		String url = main_url;

		if (url == null) {
			url = meta.getUrl();
		}

		Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		context.startActivity(intent1);
	}

	/**
	 * Returns the first child when it is a LinearLayout, or null when there are no children or the
	 * first is another view type.
	 */
	protected LinearLayout findLinearLayoutChild() {
		if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
			return (LinearLayout) getChildAt(0);
		}
		return null;
	}

	/**
	 * Skips the network fetch: the url from the given metadata becomes main_url and the card is
	 * built at once.
	 */
	public void setLinkFromMeta(MetaData metaData) {
		this.meta = metaData;
		this.main_url = metaData.getUrl();
		initView(metaData);
	}

	public MetaData getMetaData() {
		return meta;
	}

	public void setDefaultClickListener(boolean isDefaultClick) {
		this.isDefaultClick = isDefaultClick;
	}

	public void setClickListener(RichLinkListener richLinkListener) {
		this.richLinkListener = richLinkListener;
	}

	/**
	 * url is what gets fetched and opened on tap; modified_url is only the text displayed.
	 * Example: setLink(a, ...) followed by setLink(b, ...) leaves main_url at b, so the callback
	 * for a returns early and only b's card is drawn.
	 */
	public void setLink(final String url, String modified_url, final ViewLinkListener viewListener) {
		this.main_url = url;
		this.mFullString = modified_url;
		RichPreview richPreview = new RichPreview(new ResponseListener() {
			@Override
			public void onData(MetaData metaData) {
				// A page asked for before the view was given another link is dropped.
				if (!url.equals(main_url)) return;
				meta = metaData;
				// Overwrites the url and favicon in the fetched metadata, so click handling and
				// the url line use the caller's values rather than the page's.
				meta.setUrl(main_url);
				meta.setFavicon(mFullString);

				// Only the title decides the failed flag passed to the listener.
				if (!meta.getTitle().isEmpty() && !meta.getTitle().equals("")) {
					viewListener.onSuccess(false, meta);
				} else {
					viewListener.onSuccess(true, meta); //failed = true
				}

				initView();
			}

			@Override
			public void onError(Exception e) {
				viewListener.onError(e);
			}
		});
		richPreview.getPreview(url);
	}

	private static void removeUnderlines(Spannable p_Text) {
		URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);
		for(URLSpan span:spans) {
			int start = p_Text.getSpanStart(span);
			int end = p_Text.getSpanEnd(span);
			p_Text.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			p_Text.setSpan(span, start, end, 0);
		}
	}
}
