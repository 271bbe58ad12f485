// Stand-in for the BoomMenu 1.x library (not served here): a round "hamburger" button that, when
// tapped, shows its sub-buttons (icon, text, normal/pressed colour) as a list in a popup above it
// and reports the tapped index to the listener given to Builder.init.
package com.nightonke.boommenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nightonke.boommenu.Types.BoomType;
import com.nightonke.boommenu.Types.ButtonType;
import com.nightonke.boommenu.Types.PlaceType;

public class BoomMenuButton extends View {

    public interface OnSubButtonClickListener {
        void onClick(int buttonIndex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int buttonColor = 0xFF607D8B;
    private PopupWindow popup;
    private LinearLayout list;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    public boolean isOpen() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    private void open() {
        if (popup == null || popup.isShowing()) {
            return;
        }
        list.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The library animates the sub-buttons out over a dimmed screen; here the list simply pops
        // up above the button, raised by both heights.
        popup.showAsDropDown(this, 0, -(getHeight() + list.getMeasuredHeight()));
    }

    private void setUp(Drawable[] drawables, int[][] colors, String[] texts, int shadow,
                       final OnSubButtonClickListener listener) {
        Context context = getContext();
        int pad = Util.getInstance().dp2px(12);
        int icon = Util.getInstance().dp2px(24);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < texts.length; i++) {
            final int index = i;
            TextView item = new TextView(context);
            item.setText(texts[i]);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(pad, pad, pad * 2, pad);
            if (drawables != null && i < drawables.length && drawables[i] != null) {
                Drawable d = drawables[i];
                d.setBounds(0, 0, icon, icon);
                item.setCompoundDrawables(d, null, null, null);
                item.setCompoundDrawablePadding(pad);
            }
            if (colors != null && i < colors.length) {
                StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colors[i][0]));
                bg.addState(new int[]{}, new ColorDrawable(colors[i][1]));
                item.setBackground(bg);
                if (i == 0) {
                    buttonColor = colors[i][1];
                }
            }
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onClick(index);
                    }
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(shadow);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(buttonColor);
        canvas.drawCircle(w / 2f, h / 2f, r, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(Math.max(2f, r / 8f));
        for (int i = -1; i <= 1; i++) {
            float y = h / 2f + i * r / 3f;
            canvas.drawLine(w / 2f - r / 2.2f, y, w / 2f + r / 2.2f, y, paint);
        }
    }

    public static class Builder {
        private Drawable[] drawables;
        private int[][] colors;
        private String[] texts;
        private int shadow;
        private OnSubButtonClickListener listener;

        public Builder subButtons(Drawable[] drawables, int[][] colors, String[] texts) {
            this.drawables = drawables;
            this.colors = colors;
            this.texts = texts;
            return this;
        }

        /**
         * Button, boom and place types change nothing here; the library uses them for the
         * sub-buttons' shape, animation and layout, while this stub always shows one popup list.
         */
        public Builder button(ButtonType type) {
            return this;
        }

        public Builder boom(BoomType type) {
            return this;
        }

        public Builder place(PlaceType type) {
            return this;
        }

        public Builder subButtonsShadow(int xOffset, int yOffset) {
            // The library casts a shadow offset by x and y; here only the larger offset is kept,
            // as the popup's elevation.
            this.shadow = Math.max(xOffset, yOffset);
            return this;
        }

        public Builder onSubButtonClick(OnSubButtonClickListener listener) {
            this.listener = listener;
            return this;
        }

        public void init(BoomMenuButton button) {
            button.setUp(drawables, colors, texts == null ? new String[0] : texts, shadow, listener);
        }
    }
}
