/*
 * Shows one board's posts from the Firebase Realtime Database in a RecyclerView that loads more
 * posts as the user scrolls down. onCreateView inflates the view once, gets the board key and
 * background color from MainActivity for the position given to setPosition, and registers on the
 * event bus. onActivityCreated then builds the paging array, adapter, layout manager and scroll
 * listener. A SortChangeEvent rebuilds the array and adapter with a new query and may change the
 * shared LAYOUT_TYPE: "1" or "2" gives a single-column list, any other value a two-column
 * staggered grid. setPosition has to be called before the view is created, because mPos is read
 * there.
 */
package com.cyrabex.gametools.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.adapter.InfiniteFireArray;
import com.cyrabex.gametools.adapter.PostListAdapter;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.SortChangeEvent;
import com.cyrabex.gametools.models.Post;
import com.squareup.otto.Subscribe;

public class PostListFragment extends BaseFragment {

    private static final String TAG = "PostListFragment";

    /**
     * Board key from MainActivity; getQuery uses it as the first child under the app root node, so
     * it must be set before any query is built.
     */
    private String mBBS = "";
    /**
     * Position handed to MainActivity to look up the board key and color; it stays 0 unless
     * setPosition runs before onCreateView.
     */
    private int mPos = 0;
    /**
     * Color string passed to Color.parseColor, which throws IllegalArgumentException for a string
     * it cannot parse.
     */
    private String mBgColor = "#000000";

    // 포지션 일단 메인 액티비티에서 받음..
    public PostListFragment() {}
    public void setPosition(int position){
        mPos = position;
    }

    /**
     * Paging source behind the adapter; each sort change replaces it, and the scroll listeners
     * read whichever array this field holds when they fire.
     */
    private InfiniteFireArray<Post> mArray = null;
    private DatabaseReference mDatabase;

    private PostListAdapter adapter;

    private RecyclerView mRecycler;
    /**
     * Kept so that a later onCreateView returns the same view and skips the database, board and
     * bus setup below.
     */
    private View mFragementView;
    /**
     * Only the manager that matches LAYOUT_TYPE at setup time is created; the scroll listener
     * reads LAYOUT_TYPE again on each scroll to choose between the two.
     */
    private StaggeredGridLayoutManager gridManager;
    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With a cached view the early return means the reference, board key, color and bus
        // registration all come from the first call.
        if (mFragementView != null) {
            return mFragementView;
        } else {
            mFragementView = inflater.inflate(R.layout.fragment_all_posts, container, false);
        }

        // Initialize Database
        mDatabase = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME);

        mRecycler = mFragementView.findViewById(R.id.messages_list);
        mRecycler.setHasFixedSize(true);

        // bbs String 만들기
        mBBS = ((MainActivity)getActivity()).getBBSString(mPos);
        mBgColor = ((MainActivity)getActivity()).getBgColor(mPos);

        // Paired with the unregister in onDestroy; from here on, posted SortChangeEvents reach
        // ReceiveEvent.
        MainThreadBusProvider.getInstance().register(this);

        return mFragementView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Mode 0 falls through to getQuery's default branch, so the first load reads every post
        // under the board's POSTS node.
        mArray = new InfiniteFireArray<>(Post.class, getQuery(mDatabase, 0), ProcessApplication.LIST_REQUEST_COUNT, ProcessApplication.LIST_REQUEST_COUNT, false, false);

        adapter = new PostListAdapter(getActivity(), mArray, mDatabase, mBBS);

        // LAYOUT_TYPE "1" or "2" gives a single top-down column; any other value gives a
        // two-column grid in reverse layout, so it fills from the bottom.
        if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
            layoutManager =  new LinearLayoutManager(getActivity());
            layoutManager.setReverseLayout(false);
            mRecycler.setLayoutManager(layoutManager);
        } else {
            gridManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            gridManager.setReverseLayout(true);
            mRecycler.setLayoutManager(gridManager);
        }

        mRecycler.setAdapter(adapter);

        // 이거해주면 업데이트 애니메이션 없어짐...
        mRecycler.setItemAnimator(null);
        // Reverses the earlier setHasFixedSize(true), so the RecyclerView measures itself again as
        // paged items change its content.
        mRecycler.setHasFixedSize(false);
        mRecycler.setBackgroundColor(Color.parseColor(mBgColor));

        // Asks for the next page when the last visible position is within LIST_REQUEST_COUNT items
        // of the end. For example, with 40 items loaded and a request count of 20, a position of
        // 20 or more calls more(), while 0 to 19 returns early.
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // 아래로 스크롤하는 경우만…
                if (dy < 0) {
                    return;
                }

                //Bottom Of Grid
                if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
                    if (layoutManager.findLastVisibleItemPosition() < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                        return;
                    }
                } else {
                    // The grid checks only the first span's last visible position; passing null
                    // makes the manager allocate the result array.
                    if (gridManager.findLastVisibleItemPositions(null)[0] < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                        return;
                    }
                }
                mArray.more();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the reference after use means this block runs at most once.
        if(mDatabase != null) {
            mDatabase.onDisconnect();
            mDatabase = null;
        }
        // Otto's unregister throws when the object was never registered, for example when
        // onCreateView did not run.
        try {
            MainThreadBusProvider.getInstance().unregister(this);
        } catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Handles each posted SortChangeEvent. Modes 10 and 11 set the shared LAYOUT_TYPE to "1" or
     * "2" and reload all board posts as a single column. Any other mode goes to getQuery unchanged
     * and keeps the current layout type. Every branch builds a new array, adapter and layout
     * manager and adds another scroll listener. Listeners from earlier calls stay attached and
     * read the same current fields.
     */
    @Subscribe
    public void ReceiveEvent(SortChangeEvent sortChangeEvent){

        if(sortChangeEvent.getSortMode() == 10){
            // Set before the layout check below, so this branch always takes the
            // LinearLayoutManager path.
            ProcessApplication.LAYOUT_TYPE = "1";

            mArray = new InfiniteFireArray<>(Post.class, getQuery(mDatabase, 1), ProcessApplication.LIST_REQUEST_COUNT, ProcessApplication.LIST_REQUEST_COUNT, false, false);
            adapter = new PostListAdapter(getActivity(), mArray, mDatabase, mBBS);
            mRecycler.setAdapter(adapter);

            if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
                layoutManager =  new LinearLayoutManager(getActivity());
                layoutManager.setReverseLayout(false);
                mRecycler.setLayoutManager(layoutManager);
            } else {
                gridManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                gridManager.setReverseLayout(true);
                mRecycler.setLayoutManager(gridManager);
            }

            mRecycler.setAdapter(adapter);

            // 이거해주면 업데이트 애니메이션 없어짐...
            mRecycler.setItemAnimator(null);
            mRecycler.setHasFixedSize(false);
            mRecycler.setBackgroundColor(Color.parseColor(mBgColor));

            mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // 아래로 스크롤하는 경우만…
                    if (dy < 0) {
                        return;
                    }

                    //Bottom Of Grid
                    if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
                        if (layoutManager.findLastVisibleItemPosition() < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                            return;
                        }
                    } else {
                        if (gridManager.findLastVisibleItemPositions(null)[0] < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                            return;
                        }
                    }
                    mArray.more();
                }
            });
        } else if(sortChangeEvent.getSortMode() == 11){

            // Same as mode 10 except that it records "2"; this fragment treats "1" and "2" the
            // same way.
            ProcessApplication.LAYOUT_TYPE = "2";

            mArray = new InfiniteFireArray<>(Post.class, getQuery(mDatabase, 1), ProcessApplication.LIST_REQUEST_COUNT, ProcessApplication.LIST_REQUEST_COUNT, false, false);
            adapter = new PostListAdapter(getActivity(), mArray, mDatabase, mBBS);
            mRecycler.setAdapter(adapter);

            if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
                layoutManager =  new LinearLayoutManager(getActivity());
                layoutManager.setReverseLayout(false);
                mRecycler.setLayoutManager(layoutManager);
            } else {
                gridManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                gridManager.setReverseLayout(true);
                mRecycler.setLayoutManager(gridManager);
            }

            mRecycler.setAdapter(adapter);

            // 이거해주면 업데이트 애니메이션 없어짐...
            mRecycler.setItemAnimator(null);
            mRecycler.setHasFixedSize(false);
            mRecycler.setBackgroundColor(Color.parseColor(mBgColor));

            mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // 아래로 스크롤하는 경우만…
                    if (dy < 0) {
                        return;
                    }

                    //Bottom Of Grid
                    if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
                        if (layoutManager.findLastVisibleItemPosition() < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                            return;
                        }
                    } else {
                        if (gridManager.findLastVisibleItemPositions(null)[0] < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                            return;
                        }
                    }
                    mArray.more();
                }
            });
        } else {
            // Modes 2 to 4 choose starCount ordering and/or the current user's posts; 0, 1 and
            // unknown modes read all board posts. For example, mode 4 reads USER_POSTS/<uid>
            // ordered by starCount.
            mArray = new InfiniteFireArray<>(Post.class, getQuery(mDatabase, sortChangeEvent.getSortMode()), ProcessApplication.LIST_REQUEST_COUNT, ProcessApplication.LIST_REQUEST_COUNT, false, false);
            adapter = new PostListAdapter(getActivity(), mArray, mDatabase, mBBS);
            mRecycler.setAdapter(adapter);

            // LAYOUT_TYPE is not changed here, so the layout follows whatever value an earlier
            // event or other code left in it.
            if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
                layoutManager =  new LinearLayoutManager(getActivity());
                layoutManager.setReverseLayout(false);
                mRecycler.setLayoutManager(layoutManager);
            } else {
                gridManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                gridManager.setReverseLayout(true);
                mRecycler.setLayoutManager(gridManager);
            }

            mRecycler.setAdapter(adapter);

            // 이거해주면 업데이트 애니메이션 없어짐...
            mRecycler.setItemAnimator(null);
            mRecycler.setHasFixedSize(false);
            mRecycler.setBackgroundColor(Color.parseColor(mBgColor));

            mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // 아래로 스크롤하는 경우만…
                    if (dy < 0) {
                        return;
                    }

                    //Bottom Of Grid
                    if("1".equals(ProcessApplication.LAYOUT_TYPE) || "2".equals(ProcessApplication.LAYOUT_TYPE)){
                        if (layoutManager.findLastVisibleItemPosition() < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                            return;
                        }
                    } else {
                        if (gridManager.findLastVisibleItemPositions(null)[0] < mArray.getCount() - ProcessApplication.LIST_REQUEST_COUNT) {
                            return;
                        }
                    }
                    mArray.more();
                }
            });
        }
    }

    /**
     * Builds <app root>/<mBBS>/POSTS for posts across the whole board, or <app
     * root>/<mBBS>/USER_POSTS/<uid> for the current user. Modes 2 and 4 add
     * orderByChild("starCount"), which Firebase sorts ascending. Modes 0, 1 and any other value
     * give the unordered POSTS node. Needs mBBS to be set, and modes 3 and 4 also use
     * ProcessApplication.getUid().
     */
    public Query getQuery(DatabaseReference databaseReference, int mode) {
        Query postsQuery = null;
        switch (mode){
            case 1 :
                postsQuery = databaseReference.child(mBBS).child("POSTS");
                break;
            case 2 :
                postsQuery = databaseReference.child(mBBS).child("POSTS").orderByChild("starCount");
                break;
            case 3 :
                postsQuery = databaseReference.child(mBBS).child("USER_POSTS").child(ProcessApplication.getUid());
                break;
            case 4 :
                postsQuery = databaseReference.child(mBBS).child("USER_POSTS").child(ProcessApplication.getUid()).orderByChild("starCount");
                break;
            default :
                postsQuery = databaseReference.child(mBBS).child("POSTS");
                break;
        }
        return postsQuery;
    }
}
