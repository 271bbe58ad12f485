/*
 * Binds rows of an Android Cursor to a RecyclerView in the manner of SimpleCursorAdapter: each
 * entry of mFrom names a column whose string value goes into the view whose id is at the same
 * index of mTo. When auto-requery is on, a ContentObserver registered on the cursor calls
 * notifyDataSetChanged whenever the cursor reports a change. changeCursor swaps in a new cursor,
 * moves the observer to it and closes the old one.
 */
package com.cyrabex.gametools.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewSimpleCursorAdapter extends RecyclerView.Adapter {
    private ContentObserver mContentObserver;
    private Cursor mCursor;
    private int mLayout;
    private String[] mFrom;
    private int[] mTo;
    private boolean mAutoRequery;

    /**
     * With autoRequery true, the observer is registered on the given cursor at once, so that
     * cursor must not be null then.
     */
    public RecyclerViewSimpleCursorAdapter(int layout, Cursor cursor, String[] from, int[] to, boolean autoRequery) {
        mLayout = layout;
        mCursor = cursor;
        mFrom = from;
        mTo = to;
        mAutoRequery = autoRequery;

        if(autoRequery) {
            initializeContentObserver();
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);

        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created. Views
        // are looked up by id on each bind instead of being cached.
        return new RecyclerView.ViewHolder(v) {
        };
    }

    /**
     * Every row uses the superclass's type, so all rows share one layout and one holder type.
     */
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cursor is repositioned on every bind, so its position tracks the last row bound, not
        // any row the caller chose.
        mCursor.moveToPosition(position);

        if(mFrom != null && mTo != null) {
            // The two arrays are paired by index up to the shorter one. With three columns and two
            // view ids, only the first two pairs are bound.
            for(int i = 0; i < mFrom.length && i < mTo.length; ++i) {
                String from = mFrom[i];
                int index = mCursor.getColumnIndex(from);
                String data = mCursor.getString(index);
                View v = holder.itemView.findViewById(mTo[i]);
                if(v instanceof TextView) {
                    ((TextView)v).setText(data);
                } else {
                    if(!(v instanceof ImageView)) {
                        // Only TextView and ImageView, including their subclasses, can be bound.
                        // Any other view type in mTo fails the bind with this exception.
                        throw new IllegalStateException(v.getClass().getName() + " is not a view that can be bound by this RecyclerViewSimpleCursorAdapter");
                    }

                    // A numeric value is treated as a drawable resource id. Anything else is
                    // parsed as a URI, and a null value clears the image.
                    try {
                        ((ImageView)v).setImageResource(Integer.parseInt(data));
                    } catch (NumberFormatException e) {
                        ((ImageView)v).setImageURI(data != null ? Uri.parse(data) : null);
                    }
                }
            }
        }

    }

    public int getItemCount() {
        // A null cursor gives an empty list rather than an error.
        return mCursor != null?mCursor.getCount():0;
    }

    private void initializeContentObserver() {
        // new Handler() binds to the looper of the calling thread, so notifyDataSetChanged runs on
        // that thread. deliverSelfNotifications returning true means changes the cursor reports
        // about itself also refresh the list.
        mContentObserver = new ContentObserver(new Handler()) {
            public boolean deliverSelfNotifications() {
                return true;
            }

            public void onChange(boolean selfChange) {
                notifyDataSetChanged();
            }
        };
        mCursor.registerContentObserver(mContentObserver);
    }

    /**
     * The old observer is unregistered before the swap so the replaced cursor stops refreshing
     * this adapter. A new observer is built even when the incoming cursor is null.
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = mCursor;
        if(mAutoRequery) {
            if(oldCursor != null) {
                oldCursor.unregisterContentObserver(mContentObserver);
            }

            mContentObserver = new ContentObserver(new Handler()) {
                public boolean deliverSelfNotifications() {
                    return true;
                }

                public void onChange(boolean selfChange) {
                    notifyDataSetChanged();
                }
            };
            if(cursor != null) {
                cursor.registerContentObserver(mContentObserver);
            }
        }
        mCursor = cursor;

        // The list is notified before the old cursor is closed. Passing in the same cursor again
        // skips the close. Otherwise the adapter closes the old cursor, so callers must not use it
        // afterwards.
        notifyDataSetChanged();
        if(oldCursor != null && oldCursor != mCursor) {
            oldCursor.close();
        }

    }

    /**
     * The new column mapping is stored before changeCursor, so the rebind it triggers already uses
     * the new from/to pairs.
     */
    public void changeCursorAndColumns(Cursor cursor, String[] from, int[] to) {
        mFrom = from;
        mTo = to;
        changeCursor(cursor);
    }

    public Cursor getCursor() {
        return mCursor;
    }
}
