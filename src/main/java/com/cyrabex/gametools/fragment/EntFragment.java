/*
 * Shows pages of EntListData from the Get1Boon Retrofit service in a RecyclerView and asks for the
 * next page as the user scrolls near the end. requestListItem enqueues a request for the current
 * page and advances page at once. The first response creates the adapter, a two-column staggered
 * grid or a vertical list according to isGrid, and a scroll listener, while later responses are
 * appended to the adapter. isLoading keeps the listener from sending a second request while one is
 * pending. setTopic, setGrid and setColor take effect only if called before the requests and the
 * first response that read them.
 */
package com.cyrabex.gametools.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.EntAdapter;
import com.cyrabex.gametools.interfaces.Get1Boon;
import com.cyrabex.gametools.models.EntListData;
import com.cyrabex.gametools.utils.CToast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EntFragment extends BaseFragment {

    private static final String TAG = "EntFragment";
    private View mFragementView;
    private StaggeredGridLayoutManager gridManager;
    private LinearLayoutManager layoutManager;
    private RecyclerView mRecycler;
    /**
     * Prefix of the request path: topic "news" with page 3 gives "news.json?page=3".
     */
    private String mTopic;
    /**
     * Background color for the list, passed to Color.parseColor on the first response; a string it
     * cannot parse makes it throw.
     */
    private String mBgColor = "#ff00ff";
    private int mPos = 0;
    /**
     * Next page to request, starting at 1.
     */
    int page = 1;
    private boolean isGrid = true;
    private EntAdapter adapter;
    public EntFragment() {

    }

    public void setTopic(String topic){
        mTopic = topic;
    }

    public void setGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }

    public void setColor(String color) {
        this.mBgColor = color;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A view inflated earlier is returned as is, keeping mRecycler along with its adapter and
        // scroll listener.
        if (mFragementView != null){
            return mFragementView;
        }
        mFragementView = inflater.inflate(R.layout.fragment_all_posts, container, false);

        mRecycler = (RecyclerView) mFragementView.findViewById(R.id.messages_list);
        mRecycler.setHasFixedSize(true);

        return mFragementView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every onActivityCreated; once the adapter exists, the page this fetches is
        // appended rather than shown alone.
        requestListItem();

    }
    /**
     * True from sending a request until its response or failure, so scrolling in between starts no
     * second request.
     */
    private boolean isLoading = false;
    private void requestListItem() {
        CToast.debugShow(getActivity(),page+"");
        isLoading = true;
        Get1Boon retrofit = Get1Boon.retrofit.create(Get1Boon.class);
        Call<EntListData> callBack = retrofit.getProperties(mTopic+".json?page="+page);
        // The page number advances when the request is sent; a request the network fails takes it
        // back.
        page++;
        callBack.enqueue(new Callback<EntListData>() {
            @Override
            public void onResponse(Call<EntListData> call, Response<EntListData> response) {
                isLoading = false;
                EntListData data = response.body();
                if (adapter == null) {
                    adapter = new EntAdapter(getActivity(), data);
                    if (isGrid) {
                        // Two columns.
                        gridManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                        gridManager.setReverseLayout(false);
                        mRecycler.setLayoutManager(gridManager);
                    } else {
                        layoutManager = new LinearLayoutManager(getActivity());
                        layoutManager.setReverseLayout(false);
                        mRecycler.setLayoutManager(layoutManager);
                    }
                    mRecycler.setAdapter(adapter);

                    // With no item animator, appending a page redraws without animation.
                    mRecycler.setItemAnimator(null);
                    mRecycler.setHasFixedSize(false);
                    mRecycler.setBackgroundColor(Color.parseColor(mBgColor));

                    mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            if(isLoading){
                                // If the request is loading, then return.
                                return;
                            }
                            if (isGrid) {
                                // Sized 2 for the two spans; the manager fills one position per
                                // span, and the check reads the first.
                                int[] pos = new int[2];
                                int[] positions = gridManager.findLastCompletelyVisibleItemPositions(pos);
                                // Fires once the first column's last fully visible item is 12
                                // or fewer from the end; with 40 items, from position 28 on.
                                if (positions[0] >=  adapter.getItemCount()-12){
                                    // Request the next page to load more content.
                                    requestListItem();
                                }
                            }else {
                                int pos = layoutManager.findLastCompletelyVisibleItemPosition();
                                // Same rule with 10: with 40 items, loading starts once position
                                // 30 or a later one is the last fully visible item.
                                if (pos >=  adapter.getItemCount()-10){
                                    // Request the next page to load more content.
                                    requestListItem();
                                }
                            }

                        }
                    });

                } else {
                    adapter.addListItem(data);
                    // Every row is rebound after appending, not only the new ones.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<EntListData> call, Throwable t) {
                isLoading = false;
                // A page that did not arrive (no network) is asked for again on the next scroll; a
                // page that arrived but cannot be read is passed over.
                if (t instanceof IOException) {
                    // Example: sending page 4 left page at 5; an IOException sets it back to 4 for
                    // the next try.
                    page--;
                }
                CToast.debugShow(getActivity(), "" + t.getMessage());
            }
        });

    }

}
