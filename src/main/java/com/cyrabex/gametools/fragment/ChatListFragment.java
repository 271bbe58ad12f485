/*
 * Runs a public group chat screen backed by a Firebase Realtime Database node. Messages are paged
 * into a reversed RecyclerView through an InfiniteFireArray and drawn by the inner
 * ChatViewAdapter, which picks a row layout for each message from its sender and image fields.
 * Text is sent from the input field through postComment. A picked image arrives as a
 * PageChangeEvent on the Otto bus, is uploaded to Firebase Storage, and is then written as a
 * message holding its download URL. Posting relies on the current user's name and photo, which
 * load asynchronously into mAuthorName and mUserImage and set isPostComment; both kinds of send
 * update prevSendTime and fire an FCM topic notification.
 */
package com.cyrabex.gametools.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.activity.PhotoViewPagerActivity;
import com.cyrabex.gametools.activity.YourProfileActivity;
import com.cyrabex.gametools.adapter.InfiniteFireArray;
import com.cyrabex.gametools.adapter.InfiniteFireRecyclerViewAdapter;
import com.cyrabex.gametools.event.MainThreadBusProvider;
import com.cyrabex.gametools.event.PageChangeEvent;
import com.cyrabex.gametools.models.ChatItem;
import com.cyrabex.gametools.models.GridVO;
import com.cyrabex.gametools.models.User;
import com.cyrabex.gametools.utils.CToast;
import com.cyrabex.gametools.utils.GameUtil;
import com.cyrabex.gametools.utils.MyBottomSheetBehavior;
import com.cyrabex.gametools.utils.SendFcmTopic;
import com.cyrabex.gametools.viewholder.ChatImageHolder;
import com.cyrabex.gametools.viewholder.ChatPrevImageHolder;
import com.cyrabex.gametools.viewholder.ChatViewHolder;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The fragment builds its view once and keeps it in mFragementView. Later onCreateView calls hand
 * back that same view, so the adapter, listeners and bus registration are set up only on the first
 * pass.
 */
public class ChatListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Error text put on the input field when the user tries to send an empty message.
	 */
	private static final String REQUIRED = "필수입력";
	private static final String TAG = "PostListFragment";

	/**
	 * Points at APP_NAME/PUBLIC_CHATS/POSTS. The message query reads from it, new messages are
	 * pushed under it, and managers delete children of it by key.
	 */
	private DatabaseReference mChattingReference;
	private FirebaseStorage mStorage;
	/**
	 * Board string taken from MainActivity for mPos on first view creation. It is passed as the
	 * "bbs" extra whenever a profile is opened from a row.
	 */
	private String mBBS = "";
	private RecyclerView mRecycler;
	private EditText mCommentField;
	private String mUserImage = "";

	/**
	 * Gate for sending text. It stays false until the user record lookup in onCreateView has
	 * returned, and onClick sends nothing while it is false.
	 */
	private boolean isPostComment = false;

	private ChatViewAdapter mAdapter;

	private int mPos = 0;

	/**
	 * Time of the last successful send in milliseconds. It starts at 0, so the first text message
	 * always passes the 3000 ms throttle in postComment.
	 */
	private long prevSendTime = 0;

	private LinearLayoutManager mManager;
	private InfiniteFireArray<ChatItem> mArray;

	private String mAuthorName = "";

	private Query postsQuery;

	private LottieAnimationView animationView;

	private View mFragementView;
	private RelativeLayout mBlock;

	private String[] mImagePathList;

	/**
	 * Glide manager with shared defaults: loading placeholder, ARGB_8888 decode, center crop,
	 * automatic disk caching. Every avatar and attached image in the list is loaded through it.
	 */
	private RequestManager mRequestManager;

	private BottomSheetBehavior<android.view.View> behavior;
	private android.view.View bottomSheet;
	private android.view.View dummyLayout;
	private TextView tvGridTitle;
	private RecyclerView mGridView;
	private ArrayList<GridVO> gridVOs = new ArrayList<>();

	/**
	 * Must be called before the first onCreateView, because that pass reads mPos once to fetch
	 * mBBS; later calls do not refresh mBBS.
	 */
	public void setPosition(int mPos) {
		this.mPos = mPos;
	}

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Reuse path: the view already exists, so only focus and scroll are reset and the user
		// record is read again. In the reversed layout, position 0 is the row drawn at the bottom
		// edge.
		if(mFragementView != null) {
			if(mRecycler != null) {
				mRecycler.requestFocus();
				mRecycler.scrollToPosition(0);
			}
			if(mCommentField != null) mCommentField.requestFocus();

			FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("USERS").
					child(ProcessApplication.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Get user information
					User user = dataSnapshot.getValue(User.class);
					if(user != null) {
						mAuthorName = user.username;
						mUserImage = user.photourl;
					}
					// Unlike the first-creation lookup, this path sets isPostComment even when no
					// user record exists, leaving the name and photo at their previous values.
					isPostComment = true;
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
				}
			});
			showBanner();
			return mFragementView;
		}
		// First creation: everything below runs only once per fragment instance.
		mFragementView = inflater.inflate(R.layout.fragment_public_chatting, container, false);
		mStorage = FirebaseStorage.getInstance();
		mChattingReference = FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("PUBLIC_CHATS").child("POSTS");
		animationView = (LottieAnimationView) mFragementView.findViewById(R.id.animation_view);
		animationView.setAnimation("upload.json");
		animationView.loop(true);

		mBlock = (RelativeLayout) mFragementView.findViewById(R.id.blockLayout);
		// The empty click handler makes the overlay absorb taps while an image upload is in
		// progress, so nothing under it can be pressed.
		mBlock.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// do nothing
			}
		});
		mBlock.setVisibility(android.view.View.GONE);

		// Recycler view
		mRecycler = (RecyclerView) mFragementView.findViewById(R.id.messages_list);
		mRecycler.setHasFixedSize(true);

		mCommentField = (EditText) mFragementView.findViewById(R.id.field_comment_text);
		mFragementView.findViewById(R.id.button_post_comment).setOnClickListener(this);
		mFragementView.findViewById(R.id.iv_attach).setOnClickListener(this);

		// Assumes the host is MainActivity; any other host throws a ClassCastException here.
		mBBS = ((MainActivity) getActivity()).getBBSString(mPos);

		if(mRecycler != null) mRecycler.requestFocus();
		if(mCommentField != null) mCommentField.requestFocus();

		mRequestManager = Glide.with(getActivity())
				.setDefaultRequestOptions(new RequestOptions()
						.placeholder(R.drawable.loading_image)
						.format(DecodeFormat.PREFER_ARGB_8888)
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC));


		// Set up Layout Manager, reverse layout
		final Query mQuery = getQuery(mChattingReference);
		mArray = new InfiniteFireArray<>(ChatItem.class, mQuery, 20, 20, false, false);
		mAdapter = new ChatViewAdapter(mArray);
		final LinearLayoutManager mManager = new LinearLayoutManager(getActivity());
		// Reverse layout puts adapter position 0 (the header row) at the bottom and higher
		// positions above it, so scrolling up moves toward higher positions.
		mManager.setReverseLayout(true);
		mRecycler.setLayoutManager(mManager);
		mRecycler.setAdapter(mAdapter);
		mRecycler.setItemAnimator(null);
		// This later call overrides the setHasFixedSize(true) made above, so the list recomputes
		// its size as rows change.
		mRecycler.setHasFixedSize(false);

		// Converts the array's loading state into the adapter's two spinners. LoadingContent shows
		// the footer spinner, LoadingNoContent shows the header spinner, and Done hides both. The
		// adapter setters also keep the two flags from being true together.
		mArray.addOnLoadingStatusListener(new InfiniteFireArray.OnLoadingStatusListener() {

			@Override
			public void onChanged(InfiniteFireArray.OnLoadingStatusListener.EventType type) {
				switch (type) {
					case LoadingContent:
						mAdapter.setInitiallyLoading(false);
						mAdapter.setLoadingMore(true);
						break;
					case LoadingNoContent:
						mAdapter.setInitiallyLoading(true);
						mAdapter.setLoadingMore(false);
						break;
					case Done:
						mAdapter.setInitiallyLoading(false);
						mAdapter.setLoadingMore(false);
				}
			}
		});

		mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// With the reversed layout, a positive dy scrolls toward position 0, so only
				// upward scrolls are checked for paging.
				if(dy > 0) return;	// down
				// Asks for another page once the farthest visible row is within 20 of the loaded
				// count. For example, with 40 items loaded, reaching visible position 20 calls
				// more(). This uses the local manager declared above, not the mManager field.
				if(mManager.findLastVisibleItemPosition() >= mArray.getCount() - 20) {
					mArray.more();
				}
			}
		});

		FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("USERS").
				child(ProcessApplication.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// Get user information
				User user = dataSnapshot.getValue(User.class);
				// On first creation isPostComment turns true only when a user record exists.
				// Without one, onClick never sends text.
				if(user != null) {
					mAuthorName = user.username;
					mUserImage = user.photourl;
					isPostComment = true;
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});

		// Registers for Otto events so FinishLoad receives PageChangeEvent. The matching
		// unregister is in onDestroy.
		MainThreadBusProvider.getInstance().register(this);

		bottomSheet = mFragementView.findViewById(R.id.bottom_sheet);
		behavior = MyBottomSheetBehavior.from(bottomSheet);
		behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {

			}
		});
		showBanner();
		dummyLayout = mFragementView.findViewById(R.id.dummyLayout);
		dummyLayout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// The behavior accepts STATE_HIDDEN only when hideable is true, so the flag is set
				// before the state.
				behavior.setHideable(true);
				behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			}
		});
		dummyLayout.setVisibility(android.view.View.GONE);
		tvGridTitle = (TextView) mFragementView.findViewById(R.id.bottom_title);
		mGridView = (RecyclerView) mFragementView.findViewById(R.id.gridView);
		mGridView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		// The bottom sheet starts hidden. This also needs hideable, which the layout or
		// MyBottomSheetBehavior must provide, since it is not set here.
		behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		return mFragementView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Otto throws when unregistering an object that is not registered, for example if the view
		// was never created. The empty catch swallows that.
		try {
			MainThreadBusProvider.getInstance().unregister(this);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	public void onClick(final android.view.View v) {
		int id = v.getId();
		if(id == R.id.button_post_comment) {
			// Signed-out users are sent to sign-in instead of posting; nothing typed is sent.
			if(FirebaseAuth.getInstance().getCurrentUser() == null) {
				((MainActivity) getActivity()).signIn();
				return;
			}
			// Only an empty string is refused. Whitespace-only text passes this check and is
			// posted.
			if(!"".equals(mCommentField.getText().toString())) {
				if(isPostComment) {
					// A null name means the user record lacked a username, so the record is
					// fetched again and postComment runs from the callback. If the second fetch is
					// cancelled, nothing is sent.
					if(mAuthorName == null) {
						FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("USERS").
								child(ProcessApplication.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								// Get user information
								User user = dataSnapshot.getValue(User.class);
								if(user != null) {
									mAuthorName = user.username;
									mUserImage = user.photourl;
								}
								isPostComment = true;
								postComment();
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
							}
						});
					}
					else {
						postComment();
					}
				}
			}
			else {
				mCommentField.setError(REQUIRED);
			}
		}
		else if(id == R.id.iv_attach) {
			// Attaching also requires a signed-in user.
			if(FirebaseAuth.getInstance().getCurrentUser() == null) {
				((MainActivity) getActivity()).signIn();
				return;
			}
			// Opens a single-image gallery with camera, 1:1 crop and compression up to 500 KB. The
			// selector is created from the activity, so the pick result is delivered to the
			// activity's onActivityResult rather than to this fragment.
			PictureSelector.create(getActivity())
					.openGallery(PictureMimeType.ofImage())
					.theme(R.style.ImagePicker)
					.maxSelectNum(1)
					.minSelectNum(0)
					.imageSpanCount(3)
					.selectionMode(2)
					.previewImage(false)
					.enablePreviewAudio(false) // 是否可播放音频
					.compressGrade(4)
					.isCamera(true)
					.isZoomAnim(true)
					.sizeMultiplier(0.5f)
					.setOutputCameraPath("/" + ProcessApplication.APP_NAME)
					.compress(true)
					.compressMode(1)
					.withAspectRatio(1, 1)
					.hideBottomControls(false)
					.isGif(true)
					.freeStyleCropEnabled(false)
					.circleDimmedLayer(false)
					.showCropFrame(true)
					.showCropGrid(false)
					.openClickSound(false)
					.previewEggs(true)
					.cropCompressQuality(90)
					.compressMaxKB(500)
					.rotateEnabled(true)
					.scaleEnabled(true)
					.forResult(PictureConfig.CHOOSE_REQUEST);
		}
	}

	private void postComment() {
		// Throttle: sends closer than 3000 ms apart are refused with a toast. For example, with
		// prevSendTime at 10000 and now at 12500, the gap is 2500 and the message is dropped while
		// the field keeps its text.
		if(System.currentTimeMillis() - prevSendTime < 3000) {
			CToast.makeTextAndShowCustom(getActivity(), "입력이 너무 빠릅니다. 몇초뒤에 다시 시도해 주세요.", Toast.LENGTH_SHORT);
			return;
		}
		String uid = ProcessApplication.getUid();
		// Create new comment object
		String commentText = mCommentField.getText().toString();

		// An empty attachImagePath with a non-empty body makes getItemViewType classify this item
		// as a text row (type 1 or 3), never an image row.
		ChatItem chatItem = new ChatItem(uid, mAuthorName, commentText, mUserImage, "", System.currentTimeMillis(), 0, 0);

		// Push the comment, it will appear in the list
		mChattingReference.push().setValue(chatItem);

		// Clear the field
		mCommentField.setText(null);
		mAdapter.notifyDataSetChanged();
		mRecycler.scrollToPosition(0);
		// The timestamp is taken after the write is issued, so the next throttle window starts
		// here.
		prevSendTime = System.currentTimeMillis();

		SendFcmTopic sendFcmTask = new SendFcmTopic();
		// Notification arguments are the title prefixed with the chat tag plus author name, the
		// message text, the PUBLIC_CHATS topic and a fixed code.
		sendFcmTask.execute("[단톡방]" + mAuthorName, commentText, "PUBLIC_CHATS", "100402");
	}

	/**
	 * Otto calls this for every PageChangeEvent posted on the main-thread bus while the fragment
	 * is registered. A non-empty image path starts an upload; an empty one just refocuses the list
	 * and input.
	 */
	@Subscribe
	public void FinishLoad(PageChangeEvent event) {
		// The overlay and animation go up before any I/O. Every exit below (read failure, upload
		// failure, URL failure or success) takes them down again.
		if(!"".equals(event.getImagePath())) {
			mBlock.setVisibility(android.view.View.VISIBLE);
			animationView.playAnimation();
			try {
				final File target = new File(event.getImagePath());
				// The whole file is read into memory before uploading, because putBytes takes a
				// byte array.
				byte[] data = GameUtil.getBytes(new FileInputStream(target));
				// The storage name keeps the file's extension after the last dot. For example, a
				// pick of /x/photo.jpg at millis 123 is stored as
				// <package>/PUBLIC_CHATS/attached_image_123.jpg.
				final StorageReference storageRef = mStorage.getReference(getActivity().getPackageName()
						+ "/PUBLIC_CHATS/attached_image_" +
						System.currentTimeMillis() +
						target.getAbsolutePath().substring(target.getAbsolutePath().lastIndexOf(".")));
				UploadTask uploadTask = storageRef.putBytes(data);
				// One listener object is shared by the upload and the download-URL request, so
				// both failures clear the overlay the same way.
				OnFailureListener failed = new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						animationView.cancelAnimation();
						mBlock.setVisibility(android.view.View.GONE);
					}
				};
				uploadTask.addOnFailureListener(failed).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
					@Override
					public void onComplete(final Task<UploadTask.TaskSnapshot> task) {
						// The chat item is written only after the download URL resolves, so the
						// stored message always carries a fetchable URL. The overlay and animation
						// are cleared on this path, or when the URL cannot be had.
						storageRef.getDownloadUrl().addOnFailureListener(failed).addOnSuccessListener(new OnSuccessListener<Uri>() {
							@Override
							public void onSuccess(Uri uri) {
								String uid = ProcessApplication.getUid();
								// Create new comment object
								String downloadPath = uri.toString();

								// The message has an empty body and carries the picked image's
								// width and height. Those sizes decide between the LAND, PORT and
								// unsized image rows in getItemViewType.
								ChatItem chatItem = new ChatItem(uid, mAuthorName, "", mUserImage, downloadPath, System.currentTimeMillis(), event.getWidth(), event.getHeight());

								// Push the comment, it will appear in the list
								mChattingReference.push().setValue(chatItem);

								// Clear the field
								mCommentField.setText(null);
								mAdapter.notifyDataSetChanged();
								mRecycler.scrollToPosition(0);
								// Image sends update prevSendTime, so a text message within 3000
								// ms afterwards is throttled, even though image sends never check
								// the throttle themselves.
								prevSendTime = System.currentTimeMillis();
								animationView.cancelAnimation();
								mBlock.setVisibility(android.view.View.GONE);

								SendFcmTopic sendFcmTask = new SendFcmTopic();
								sendFcmTask.execute("[단톡방]" + mAuthorName, "이미지", "PUBLIC_CHATS", "100402");
							}
						});
					}
				}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
					@Override
					public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					}
				});
			}
			catch (FileNotFoundException e) {
				animationView.cancelAnimation();
				mBlock.setVisibility(android.view.View.GONE);
			}
			catch (IOException e) {
				animationView.cancelAnimation();
				mBlock.setVisibility(android.view.View.GONE);
			}
		}
		else {
			if(mRecycler != null) {
				mRecycler.requestFocus();
				mRecycler.scrollToPosition(0);
			}
			if(mCommentField != null) mCommentField.requestFocus();
		}
	}

	private void showBanner() {
		// Despite the name, this hides the banner container every time it is called.
		mFragementView.findViewById(R.id.bannerContainer).setVisibility(View.GONE);
	}

	/**
	 * Returns the reference itself with no ordering or limit. A subclass can override it to page
	 * over a narrower query.
	 */
	public Query getQuery(DatabaseReference databaseReference) {
		return databaseReference;
	}

	/**
	 * Lays the array's items between a loading header at position 0 and a loading footer at the
	 * last position. Item rows are read at position - indexOffset to skip the header.
	 */
	public class ChatViewAdapter extends InfiniteFireRecyclerViewAdapter<ChatItem> {
		public final int VIEW_TYPE_HEADER = 0;
		public final int VIEW_TYPE_CONTENT = 1;
		public final int VIEW_TYPE_CONTENT_SAME = 2;
		public final int VIEW_TYPE_MY_CONTENT = 3;
		public final int VIEW_TYPE_FOOTER = 4;
		public final int VIEW_TYPE_MY_IMAGE = 5;
		public final int VIEW_TYPE_IMAGE = 6;
		public final int VIEW_TYPE_MY_IMAGE_LAND = 7;
		public final int VIEW_TYPE_IMAGE_LAND = 8;
		public final int VIEW_TYPE_MY_IMAGE_PORT = 9;
		public final int VIEW_TYPE_IMAGE_PORT = 10;
		private boolean initiallyLoading = true;
		private boolean loadingMore = false;

		public ChatViewAdapter(InfiniteFireArray<ChatItem> snapshots) {
			super(snapshots, 1, 1);
		}

		public boolean isInitiallyLoading() {
			return initiallyLoading;
		}

		/**
		 * Setting true forces loadingMore off, so at most one spinner flag is ever true. The
		 * equality guard stops the two setters from recursing into each other. Only the header row
		 * is redrawn.
		 */
		public void setInitiallyLoading(boolean initiallyLoading) {
			if (initiallyLoading == this.initiallyLoading) {
				return;
			}
			if (initiallyLoading && isLoadingMore()) {
				setLoadingMore(false);
			}
			this.initiallyLoading = initiallyLoading;
			notifyItemChanged(0);
		}

		public boolean isLoadingMore() {
			return loadingMore;
		}

		/**
		 * Mirror of setInitiallyLoading. For example, with initiallyLoading true,
		 * setLoadingMore(true) first clears the header flag and redraws row 0, then sets this flag
		 * and redraws the footer row.
		 */
		public void setLoadingMore(boolean loadingMore) {
			if (loadingMore == isLoadingMore()) {
				return;
			}
			if (loadingMore && isInitiallyLoading()) {
				setInitiallyLoading(false);
			}
			this.loadingMore = loadingMore;
			notifyItemChanged(getItemCount() - 1);
		}

		@Override
		public int getItemViewType(int position) {
			// Header and footer are fixed by position, and every position between them maps to an
			// array item.
			if (position == 0) {
				return VIEW_TYPE_HEADER;	// 0
			} else if (position == getItemCount() - 1) {
				return VIEW_TYPE_FOOTER;	// 4
			} else {
				ChatItem item = snapshots.getItem(position - indexOffset).getValue();
				// Rows are split by whether the message's uid matches the signed-in user's uid,
				// which chooses the "my" layouts.
				if (ProcessApplication.getUid().equals(item.uid)) {
					// 이미지가 있는데 글자가 만약 없다면 => 이미지로 구분해준다.
					if(item.attachImagePath == null || ((!"".equals(item.body)) && "".equals(item.attachImagePath))) {
						return VIEW_TYPE_MY_CONTENT;	// 3
					}
					// 이미지 크기가 없다면
					if(item.attachImageWidth == 0 || item.attachImageHeight == 0) {
						return VIEW_TYPE_MY_IMAGE;
					}
					if(item.attachImageWidth > item.attachImageHeight) return VIEW_TYPE_MY_IMAGE_LAND;
					else return VIEW_TYPE_MY_IMAGE_PORT;
				} else {
					// Same classification as the branch above, using the other sender's layouts.
					if(item.attachImagePath == null || ((!"".equals(item.body)) && "".equals(item.attachImagePath))) {
						return VIEW_TYPE_CONTENT;	// 1
					}
					if(item.attachImageWidth == 0 || item.attachImageHeight == 0) {
						return VIEW_TYPE_IMAGE;
					}
					if(item.attachImageWidth > item.attachImageHeight) {
						return VIEW_TYPE_IMAGE_LAND;
					}
					else return VIEW_TYPE_IMAGE_PORT;

				}
			}
		}

		/**
		 * Holder for both the header and the footer rows. Only its progress bar visibility changes
		 * on bind.
		 */
		public class LoadingHolder extends RecyclerView.ViewHolder {

			public ProgressBar progressBar;

			public LoadingHolder(android.view.View itemView) {
				super(itemView);
				progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (viewType) {
				case VIEW_TYPE_HEADER:
				case VIEW_TYPE_FOOTER: {
					android.view.View view = inflater.inflate(R.layout.list_item_loading, parent, false);
					return new LoadingHolder(view);
				}
				case VIEW_TYPE_CONTENT: {
					android.view.View view = inflater.inflate(R.layout.item_chat, parent, false);
					return new ChatViewHolder(view);
				}
				case VIEW_TYPE_CONTENT_SAME: {
					android.view.View view = inflater.inflate(R.layout.item_chat_same, parent, false);
					return new ChatViewHolder(view);
				}

				case VIEW_TYPE_MY_CONTENT: {
					android.view.View view = inflater.inflate(R.layout.item_my_chat, parent, false);
					return new ChatViewHolder(view);
				}
				case VIEW_TYPE_MY_IMAGE: {
					android.view.View view = inflater.inflate(R.layout.item_my_image, parent, false);
					return new ChatPrevImageHolder(view);
				}
				case VIEW_TYPE_IMAGE: {
					android.view.View view = inflater.inflate(R.layout.item_image, parent, false);
					return new ChatPrevImageHolder(view);
				}
				case VIEW_TYPE_MY_IMAGE_LAND: {
					android.view.View view = inflater.inflate(R.layout.item_my_image_land, parent, false);
					return new ChatImageHolder(view);
				}
				case VIEW_TYPE_IMAGE_LAND: {
					android.view.View view = inflater.inflate(R.layout.item_image_land, parent, false);
					return new ChatImageHolder(view);
				}
				case VIEW_TYPE_MY_IMAGE_PORT: {
					android.view.View view = inflater.inflate(R.layout.item_my_image_port, parent, false);
					return new ChatImageHolder(view);
				}
				case VIEW_TYPE_IMAGE_PORT: {
					android.view.View view = inflater.inflate(R.layout.item_image_port, parent, false);
					return new ChatImageHolder(view);
				}
			}
			// Reached only for a view type with no case above, which getItemViewType never
			// returns.
			throw new IllegalArgumentException("Unknown type");
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The holder is cast according to the view type recomputed here. This matches the one
			// used at creation only while the item at this position is unchanged.
			switch (getItemViewType(position)) {
				case VIEW_TYPE_HEADER: {
					((LoadingHolder) holder).progressBar.setVisibility(isInitiallyLoading() ?
							android.view.View.VISIBLE : android.view.View.GONE);
					break;
				}
				case VIEW_TYPE_CONTENT:
				case VIEW_TYPE_MY_CONTENT: {
					final ChatViewHolder chatHolder = (ChatViewHolder) holder;
					final ChatItem model = snapshots.getItem(position - indexOffset).getValue();
					final String key = snapshots.getItem(position - indexOffset).getKey();

					// Only an empty avatar path hides the avatar view. Any other value, including
					// null, is handed to Glide.
					if(model.userImagePath != null && model.userImagePath.equals("")) {
						chatHolder.ivUser.setVisibility(android.view.View.GONE);
					}
					else {
						chatHolder.ivUser.setVisibility(android.view.View.VISIBLE);
						mRequestManager.load(model.userImagePath).into(chatHolder.ivUser);
					}
					// Listeners are rebound on every bind, so a recycled holder always acts on the
					// message it currently shows.
					chatHolder.ivUser.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							CToast.debugShow(getActivity(), model.uid);

							// Launch YourProfileActivity
							Intent intent = new Intent(getActivity(), YourProfileActivity.class);
							intent.putExtra("bbs", mBBS);
							intent.putExtra("uid", model.uid);
							startActivity(intent);
						}
					});
					chatHolder.bodyView.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							// Only managers get the delete dialog. It waits for the author's user
							// record and is not shown if that record is missing.
							if (ProcessApplication.isManager()) {
								FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("USERS").child(model.uid).addListenerForSingleValueEvent(new ValueEventListener() {
									@Override
									public void onDataChange(DataSnapshot dataSnapshot) {
										// Get user information
										User user = dataSnapshot.getValue(User.class);
										if (user != null) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog);
											builder.setTitle("관리자");
											builder.setMessage(model.body + "\n삭제하시겠습니까?\n" + user.email + "\n" + user.username);
											builder.setPositiveButton("확인",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															// Deletes by the push key captured at bind time, so
															// the removal targets this message even if the list
															// has since changed.
															mChattingReference.child(key).removeValue();
															dialog.dismiss();
														}
													});
											builder.setNegativeButton("취소", null);
											AlertDialog alert = builder.create();
											alert.show();
										}
									}

									@Override
									public void onCancelled(DatabaseError databaseError) {
									}
								});
							}
						}
					});
					chatHolder.bindToPost(0, model);
					break;
				}
				case VIEW_TYPE_MY_IMAGE:
				case VIEW_TYPE_IMAGE: {
					final ChatPrevImageHolder prevImageHolder = (ChatPrevImageHolder) holder;
					final ChatItem model = snapshots.getItem(position - indexOffset).getValue();
					final String key = snapshots.getItem(position - indexOffset).getKey();

					if(model.userImagePath != null && model.userImagePath.equals("")) {
						prevImageHolder.ivUser.setVisibility(android.view.View.GONE);
					}
					else {
						prevImageHolder.ivUser.setVisibility(android.view.View.VISIBLE);
						mRequestManager.load(model.userImagePath).into(prevImageHolder.ivUser);
					}
					// Tapping the image opens the full-screen viewer with a one-element URL array
					// starting at index 0.
					prevImageHolder.bodyView.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							String[] urlList = {model.attachImagePath};
							Intent intent = new Intent(getActivity(), PhotoViewPagerActivity.class);
							intent.putExtra("filepath", urlList);
							intent.putExtra("position", 0);
							startActivity(intent);
						}
					});
					prevImageHolder.ivUser.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							CToast.debugShow(getActivity(), model.uid);

							// Launch YourProfileActivity
							Intent intent = new Intent(getActivity(), YourProfileActivity.class);
							intent.putExtra("bbs", mBBS);
							intent.putExtra("uid", model.uid);
							startActivity(intent);
						}
					});
					// Image rows use a long press for the manager delete dialog, while text rows
					// use a plain tap.
					prevImageHolder.bodyView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
						@Override
						public boolean onLongClick(android.view.View v) {
							if (ProcessApplication.isManager()) {
								FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("USERS").child(model.uid).addListenerForSingleValueEvent(new ValueEventListener() {
									@Override
									public void onDataChange(DataSnapshot dataSnapshot) {
										// Get user information
										User user = dataSnapshot.getValue(User.class);
										if (user != null) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog);
											builder.setTitle("관리자");
											builder.setMessage("이미지를 삭제하시겠습니까?\n" + user.email + "\n" + user.username);
											builder.setPositiveButton("확인",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															dialog.dismiss();
															mChattingReference.child(key).removeValue();
														}
													});
											builder.setNegativeButton("취소", null);
											AlertDialog alert = builder.create();
											alert.show();
										}
									}

									@Override
									public void onCancelled(DatabaseError databaseError) {
									}
								});
							}
							return false;
						}
					});
					// The attached image is loaded by URL with the shared Glide defaults,
					// including center crop.
					mRequestManager.load(model.attachImagePath).into(prevImageHolder.bodyView);
					prevImageHolder.bindToPost(0, model);
					break;
				}
				case VIEW_TYPE_MY_IMAGE_LAND:
				case VIEW_TYPE_IMAGE_LAND:
				case VIEW_TYPE_MY_IMAGE_PORT:
				case VIEW_TYPE_IMAGE_PORT: {
					final ChatImageHolder imageHolder = (ChatImageHolder) holder;
					final ChatItem model = snapshots.getItem(position - indexOffset).getValue();
					final String key = snapshots.getItem(position - indexOffset).getKey();
					if(model.userImagePath != null && model.userImagePath.equals("")) {
						imageHolder.ivUser.setVisibility(android.view.View.GONE);
					}
					else {
						imageHolder.ivUser.setVisibility(android.view.View.VISIBLE);
						mRequestManager.load(model.userImagePath).into(imageHolder.ivUser);
					}
					// The zero check keeps the size line below from dividing by zero for messages
					// with no recorded size.
					if(model.attachImageWidth != 0 && model.attachImageHeight != 0) {
						imageHolder.bodyView.setHeight(model.attachImageHeight / model.attachImageWidth);
					}
					imageHolder.bodyView.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							String[] urlList = {model.attachImagePath};
							Intent intent = new Intent(getActivity(), PhotoViewPagerActivity.class);
							intent.putExtra("filepath", urlList);
							intent.putExtra("position", 0);
							startActivity(intent);
						}
					});
					imageHolder.ivUser.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							CToast.debugShow(getActivity(), model.uid);

							// Launch YourProfileActivity
							Intent intent = new Intent(getActivity(), YourProfileActivity.class);
							intent.putExtra("bbs", mBBS);
							intent.putExtra("uid", model.uid);
							startActivity(intent);
						}
					});
					imageHolder.bodyView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
						@Override
						public boolean onLongClick(android.view.View v) {
							if (ProcessApplication.isManager()) {
								FirebaseDatabase.getInstance().getReference().child(ProcessApplication.APP_NAME).child("USERS").child(model.uid).addListenerForSingleValueEvent(new ValueEventListener() {
									@Override
									public void onDataChange(DataSnapshot dataSnapshot) {
										// Get user information
										User user = dataSnapshot.getValue(User.class);
										if (user != null) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog);
											builder.setTitle("관리자");
											builder.setMessage("이미지를 삭제하시겠습니까?\n" + user.email + "\n" + user.username);
											builder.setPositiveButton("확인",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															dialog.dismiss();
															mChattingReference.child(key).removeValue();
														}
													});
											builder.setNegativeButton("취소", null);
											AlertDialog alert = builder.create();
											alert.show();
										}
									}

									@Override
									public void onCancelled(DatabaseError databaseError) {
									}
								});
							}
							return false;
						}
					});
					// Same flow as the unsized image rows, except that the sized holder and its
					// layout are used.
					mRequestManager.load(model.attachImagePath).into(imageHolder.bodyView);
					imageHolder.bindToPost(0, model);
					break;
				}

				case VIEW_TYPE_FOOTER: {
					((LoadingHolder) holder).progressBar.setVisibility(isLoadingMore() ?
							android.view.View.VISIBLE : android.view.View.GONE);
					break;
				}
				default:
					throw new IllegalArgumentException("Unknown type");
			}
		}
	}
}
