// Stand-in for the ChipsView library (not served here): a text field that shows its chips as small
// rounded labels in front of an EditText. Tapping a chip removes it.
package com.doodle.android.chips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doodle.android.chips.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChipsView extends LinearLayout {
    private final List<Chip> chips = new ArrayList<>();
    private final EditText editText;

    public ChipsView(Context context) {
        this(context, null);
    }

    public ChipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setBackground(null);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public EditText getEditText() {
        return editText;
    }

    public List<Chip> getChips() {
        return Collections.unmodifiableList(chips);
    }

    public void clearText() {
        editText.setText("");
    }

    /**
     * avatarUrl is ignored in this stub, unlike ChipsView, which shows the avatar in the chip.
     */
    public void addChip(String displayName, String avatarUrl, Contact contact) {
        final Chip chip = new Chip(contact);
        int pad = dp(6);
        TextView label = new TextView(getContext());
        label.setText(displayName + "  \u00d7");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setSingleLine(true);
        label.setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE0E0E0);
        bg.setCornerRadius(dp(12));
        label.setBackground(bg);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(chip);
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = pad;
        chip.view = label;
        chips.add(chip);
        addView(label, indexOfChild(editText), lp);
    }

    public void removeChipBy(Contact contact) {
        for (Chip chip : new ArrayList<>(chips)) {
            if (chip.contact == contact || (chip.contact != null && chip.contact.equals(contact))) {
                remove(chip);
            }
        }
    }

    private void remove(Chip chip) {
        chips.remove(chip);
        removeView(chip.view);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Chip {
        private final Contact contact;
        private View view;

        Chip(Contact contact) {
            this.contact = contact;
        }

        public Contact getContact() {
            return contact;
        }
    }
}
