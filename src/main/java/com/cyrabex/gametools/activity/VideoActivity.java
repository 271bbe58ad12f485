/*
 * Screen titled "녹화영상" that puts a single VideosListFragment into a ViewPager and then moves to
 * the start tab index held in ProcessApplication.
 */
package com.cyrabex.gametools.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.fragment.VideosListFragment;

public class VideoActivity extends BaseActivity {

    private static final String TAG = "VideoActivity";

    private FragmentPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("녹화영상");

        // getCount is 1, so the pager holds one page, and the adapter asks getItem for a new
        // fragment only when the fragment manager has none for that position.
        mPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()){
            @Override
            public Fragment getItem(int position) {
                return new VideosListFragment();
            }

            @Override
            public int getCount() {
                return 1;
            }
        };

        mViewPager = (ViewPager) findViewById(R.id.container);
        // ViewPager clamps setCurrentItem to 0 through getCount() minus 1, so any START_TAB_INDEX,
        // for example 2, lands on page 0 here.
        mViewPager.setAdapter(mPagerAdapter);
        // 시작 탭 설정
        mViewPager.setCurrentItem( ProcessApplication.START_TAB_INDEX );
    }
}
