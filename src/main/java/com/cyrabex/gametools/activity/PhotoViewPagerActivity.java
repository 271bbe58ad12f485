/*
 * Shows a full-screen, swipeable gallery of the image URLs or local paths passed in the "filepath"
 * extra, opening at the "position" extra. Each page is a zoomable PhotoView filled by Glide with
 * disk caching. The save button asks for write-storage permission through TedPermission, and on
 * grant the current page is saved into the public Downloads folder, by DownloadManager for URLs or
 * by a byte copy for files. An interstitial ad may show on opening.
 */
package com.cyrabex.gametools.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.InterstitialAd;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.HackyViewPager;
import com.cyrabex.gametools.utils.CToast;

import gun0912.tedadhelper.TedAdHelper;
import gun0912.tedadhelper.front.OnFrontAdListener;
import gun0912.tedadhelper.front.TedAdFront;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewPagerActivity extends BaseActivity {
	private RequestManager mRequestManager;

	private ViewPager mViewPager;

	/**
	 * Image sources; the adapter's page count and the save handler both index into this array, so
	 * it must be non-null once onCreate has run.
	 */
	private String[] filePathList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove title bar

		setContentView(R.layout.activity_photo_pager);
		filePathList=getIntent().getStringArrayExtra("filepath");
		int position=getIntent().getIntExtra("position",0);
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new ImagePagerAdapter());
		mViewPager.setCurrentItem(position);

		RequestOptions requestOptions=new RequestOptions();
		requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

		// Every page load goes through this manager, so images are cached on disk by the ALL
		// strategy.
		mRequestManager=Glide.with(this).setDefaultRequestOptions(requestOptions);


		// nextInt(100) yields 0..99 and twenty of those (1, 6, ..., 96) leave remainder 1, so the
		// ad is attempted on about 20% of opens.
		if (new Random().nextInt(100)%5 ==    1)
		TedAdFront.showFrontAD(this, ProcessApplication.FACEBOOK_KEY_FRONT, ProcessApplication.ADMOB_KEY_FRONT, new Integer[]{TedAdHelper.AD_FRONT_FIRST, TedAdHelper.AD_FRONT_SECOND}, new OnFrontAdListener() {

			@Override
			public void onLoaded(int adNum) {

			}

			@Override
			public void onError(String errorMsg) {

			}

			@Override
			public void onAdClicked(int adNum) {

			}

			@Override
			public void onDismissed(int adNum) {
			}

			@Override
			public void onFacebookAdCreated(InterstitialAd interstitialAd) {

			}
		});


	}


	/**
	 * Runs only after permission is granted and saves whatever page getCurrentItem() reports at
	 * that moment.
	 */
	PermissionListener permissionlistener =new PermissionListener() {
		@Override
		public void onPermissionGranted() {

			Uri fileUri =Uri.parse(filePathList[mViewPager.getCurrentItem()]);

			// Any string starting with "http" goes to the system DownloadManager; everything else
			// is copied as a file path.
			if (fileUri.toString().startsWith("http"))
			{
				DownloadManager.Request request = new DownloadManager.Request(fileUri);
				// Names the file by the current millisecond count plus a guessed extension, e.g.
				// 123456789.png, so repeated saves get distinct names.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,System.currentTimeMillis()+getFileExt(filePathList[mViewPager.getCurrentItem()]));
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.allowScanningByMediaScanner();
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.enqueue(request);
				CToast.makeTextAndShowCustom(PhotoViewPagerActivity.this,"다운로드 중입니다..",Toast.LENGTH_SHORT);
			}
			else {
				String selectedPath = fileUri.getPath();

				// Keeps the last path segment, e.g. /sdcard/Pictures/a.png gives a.png; since
				// append is false, a same-named file in Downloads is overwritten.
				String fileName=selectedPath.substring(selectedPath.lastIndexOf('/')+1,selectedPath.length());


				String outputFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;


				BufferedInputStream in =null;
				BufferedOutputStream out=null;
				try {
					in = new BufferedInputStream(new FileInputStream(selectedPath));
					out= new BufferedOutputStream(new FileOutputStream(outputFile,false));

					byte[] buf = new byte[1024];
					int len = in.read(buf);

					while (len != -1) {
						out.write(buf, 0, len);
						len = in.read(buf);
					}

					CToast.makeTextAndShowCustom(PhotoViewPagerActivity.this, "다운로드 폴더에 저장되었습니다.", Toast.LENGTH_SHORT);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
		}
	};

	/**
	 * Searches the whole lowercased string, not just its end, checking gif first: ".../gif/a.png"
	 * yields ".gif", and a string matching none falls back to ".jpg".
	 */
	private String getFileExt(String name)
	{
		if(name.toLowerCase().contains("gif"))
			return ".gif";
		else if(name.toLowerCase().contains("jpg") || name.toLowerCase().contains("jpeg"))
			return ".jpg";
		else if(name.toLowerCase().contains("png"))
			return ".png";
		else
			return ".jpg";
	}


	class ImagePagerAdapter extends PagerAdapter {


		@Override
		public int getCount() {
			return filePathList.length;
		}


		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			PhotoView photoView = new PhotoView(container.getContext());

			mRequestManager.load(filePathList[position])
					.into(photoView);

			// Each instantiated page re-sets the same activity-level button listener; since the
			// save reads the current item at grant time, which page set it last does not matter.
			findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TedPermission.with(PhotoViewPagerActivity.this)
							.setPermissionListener(permissionlistener)
							.setDeniedMessage("권한설정을 하지 않으면 해당기능을 이용하실 수 없습니다.\n\n[어플리케이션] > [권한]에서 권한을 ON으로 설정해주세요")
							.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							.check();
				}
			});

			container.addView(photoView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the page key, so identity comparison
			// suffices.
			return view == object;
		}
	}
}
