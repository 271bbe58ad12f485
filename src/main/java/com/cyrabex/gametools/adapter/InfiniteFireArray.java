/*
 * Each load() moves the child listener onto the query limited to mLimit children, then waits for a
 * single value read of that same window. The arrival of that read ends the page and prunes items
 * that left the window. Child events keep mItems ordered through insertIndex and report each
 * change by index to the OnChangedListener. mLoading keeps more() from starting a second page
 * while one is loading, and callbacks from a replaced window are ignored by comparing it with
 * mWindow.
 */
package com.cyrabex.gametools.adapter;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A paged, live list of the children of a database query. It listens to the first or last
 * "limit" children of the query and keeps them in order: with limitToFirst false the query's last
 * child (for a node of push keys, the newest) is at index 0. more() grows the window by one page.
 * Loading-status listeners hear when a page starts loading and when it is in; the adapter hears
 * every added, changed, removed and moved item.
 */
public class InfiniteFireArray<T> {

    public interface OnLoadingStatusListener {
        enum EventType {LoadingNoContent, LoadingContent, Done}

        void onChanged(EventType type);
    }

    /** Told of every change by index, for InfiniteFireRecyclerViewAdapter. */
    interface OnChangedListener {
        void onInserted(int index);

        void onChanged(int index);

        void onRemoved(int index);

        void onMoved(int fromIndex, int toIndex);
    }

    /** One child: its key and its value read as T. */
    public static class Snapshot<T> {
        private final String key;
        private final T value;

        Snapshot(String key, T value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public T getValue() {
            return value;
        }
    }

    private final Class<T> mClass;
    private final Query mQuery;
    private final int mPageSize;
    private final boolean mLimitToFirst;
    private final boolean mFixedItemPositions;

    /**
     * The current window size. It grows by mPageSize on each more() and never shrinks.
     */
    private int mLimit;
    private Query mWindow;
    /**
     * True from load() until the value read of the current window arrives or fails.
     */
    private boolean mLoading = false;

    private final List<Snapshot<T>> mItems = new ArrayList<>();
    private final List<OnLoadingStatusListener> mLoadingListeners = new ArrayList<>();
    private OnChangedListener mOnChangedListener;

    /**
     * fixedItemPositions true keeps an item where it is when its place in the query order changes
     * (it is only updated); false moves it.
     */
    public InfiniteFireArray(Class<T> cls, Query query, int initialSize, int pageSize, boolean limitToFirst, boolean fixedItemPositions) {
        mClass = cls;
        mQuery = query;
        mPageSize = pageSize;
        mLimitToFirst = limitToFirst;
        mFixedItemPositions = fixedItemPositions;
        mLimit = initialSize;
        load();
    }

    public int getCount() {
        return mItems.size();
    }

    /** The item at index, or null outside the list. */
    public Snapshot<T> getItem(int index) {
        if (index < 0 || index >= mItems.size()) {
            return null;
        }
        return mItems.get(index);
    }

    public void addOnLoadingStatusListener(OnLoadingStatusListener listener) {
        mLoadingListeners.add(listener);
    }

    void setOnChangedListener(OnChangedListener listener) {
        mOnChangedListener = listener;
    }

    /** Loads one more page, unless a page is loading or the window already holds every child. */
    public void more() {
        // Holding fewer items than the limit means the query has no more children to give.
        // Example: with a limit of 20, 15 items make more() do nothing, and 20 items raise the
        // limit to 20 + pageSize.
        if (mLoading || mItems.size() < mLimit) {
            return;
        }
        mLimit += mPageSize;
        load();
    }

    private void load() {
        mLoading = true;
        // LoadingNoContent when nothing is held yet, LoadingContent when items are already shown.
        notifyLoading(mItems.isEmpty() ? OnLoadingStatusListener.EventType.LoadingNoContent
                : OnLoadingStatusListener.EventType.LoadingContent);
        if (mWindow != null) {
            // The old listener is removed first so that two windows never feed the same list.
            // Items already held are kept and matched by key when the new window replays them.
            mWindow.removeEventListener(mChildListener);
        }
        final Query window = mLimitToFirst ? mQuery.limitToFirst(mLimit) : mQuery.limitToLast(mLimit);
        mWindow = window;
        window.addChildEventListener(mChildListener);
        // The value of a query comes after the child events of the same data, so the page is in.
        window.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A later load() has replaced this window, and that window's own value listener
                // will end the page.
                if (window != mWindow) {
                    return;
                }
                // Drops what left the window while the listener was swapped.
                Set<String> keys = new HashSet<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    keys.add(child.getKey());
                }
                // Walked backwards so that removing index i does not shift the items still to be
                // checked.
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    if (!keys.contains(mItems.get(i).getKey())) {
                        remove(i);
                    }
                }
                loaded();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read still ends loading, so more() is not blocked for good.
                if (window == mWindow) {
                    loaded();
                }
            }
        });
    }

    private void loaded() {
        mLoading = false;
        notifyLoading(OnLoadingStatusListener.EventType.Done);
    }

    private void notifyLoading(OnLoadingStatusListener.EventType type) {
        // Iterates over a copy, so a listener that adds another listener during the callback
        // causes no ConcurrentModificationException.
        for (OnLoadingStatusListener listener : new ArrayList<>(mLoadingListeners)) {
            listener.onChanged(type);
        }
    }

    private final ChildEventListener mChildListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            int index = indexOf(dataSnapshot.getKey());
            if (index >= 0) {
                // Already here from the smaller window before more().
                update(index, dataSnapshot);
                return;
            }
            // insertIndex is computed before the add, against the list as it stands.
            index = insertIndex(previousChildName);
            mItems.add(index, snapshot(dataSnapshot));
            if (mOnChangedListener != null) mOnChangedListener.onInserted(index);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            int index = indexOf(dataSnapshot.getKey());
            if (index >= 0) {
                update(index, dataSnapshot);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            int index = indexOf(dataSnapshot.getKey());
            if (index >= 0) {
                remove(index);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            int from = indexOf(dataSnapshot.getKey());
            if (from < 0) {
                return;
            }
            if (mFixedItemPositions) {
                update(from, dataSnapshot);
                return;
            }
            // The item is removed before insertIndex runs, so the index it computes does not count
            // the item's old place.
            mItems.remove(from);
            int to = insertIndex(previousChildName);
            mItems.add(to, snapshot(dataSnapshot));
            if (mOnChangedListener != null) {
                mOnChangedListener.onMoved(from, to);
                // onChanged follows because the moved child's value may have changed as well.
                mOnChangedListener.onChanged(to);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    private Snapshot<T> snapshot(DataSnapshot dataSnapshot) {
        return new Snapshot<>(dataSnapshot.getKey(), dataSnapshot.getValue(mClass));
    }

    private void update(int index, DataSnapshot dataSnapshot) {
        mItems.set(index, snapshot(dataSnapshot));
        if (mOnChangedListener != null) mOnChangedListener.onChanged(index);
    }

    private void remove(int index) {
        mItems.remove(index);
        if (mOnChangedListener != null) mOnChangedListener.onRemoved(index);
    }

    /**
     * A linear scan by key, so every child event costs time in proportion to the list size.
     */
    private int indexOf(String key) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where a child that comes right after previousChildName in the query order goes: after it in
     * query order, before it in the reversed (limitToFirst false) list.
     */
    private int insertIndex(String previousChildName) {
        // previous is -1 both when there is no previous child and when the previous child is not
        // held.
        int previous = previousChildName == null ? -1 : indexOf(previousChildName);
        if (mLimitToFirst) {
            // Example with items [a,b,c]: previous b gives 2, before c; previous null gives 0; a
            // previous child that is not held appends at the end.
            return previousChildName == null ? 0 : (previous < 0 ? mItems.size() : previous + 1);
        }
        // Example with the reversed list [c,b,a]: a child after b in query order is newer, so it
        // takes b's index 1 and pushes b down. Previous null means it comes first in query order,
        // so it goes last. A previous child that is not held gives 0.
        return previousChildName == null ? mItems.size() : Math.max(previous, 0);
    }
}
