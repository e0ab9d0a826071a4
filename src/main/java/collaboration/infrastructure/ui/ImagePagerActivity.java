/*
 * Shows full-screen images in a swipeable pager, fed either by remote image URLs or by local file
 * paths passed as launch extras, with a header that shows position and total and can offer delete.
 * onCreate binds the views, reads the extras and picks one adapter; URLs win over paths when both
 * are given. It then registers a receiver for message recalls. Page taps toggle the header with a
 * push animation, or finish the screen in single-click mode, and swiping hides the header. Scroll
 * callbacks keep currentPosition, which delete and recall handling both read. Leaving always
 * returns the path list, possibly shortened by deletes, as the result.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.ui.adapter.ImageLoadingPagerAdapter;
import collaboration.infrastructure.ui.adapter.ImagePathPagerAdapter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.CirclePageIndicator;
import collaboration.infrastructure.ui.view.PushAnimation;

import it.sephiroth.android.library.imagezoom.ImageViewTouchViewPager;

import java.util.ArrayList;

public class ImagePagerActivity extends Activity implements View.OnClickListener {

	/**
	 * Full header height in pixels, computed once from 60 dp and used as the extent of both header
	 * push animations.
	 */
	private final static int HEADER_HEIGHT = DensityUtils.dp2px(60);

	private ImageViewTouchViewPager pager = null;
	private CirclePageIndicator indicator = null;
	private View imageHeader = null;
	private ImageView backView;
	private ImageView delView = null;
	private TextView currentView = null;
	private TextView totalView = null;
	/**
	 * Defaults to true when the extra is absent; loadingData forces it false in attachment-list
	 * URL mode.
	 */
	private boolean isDeleteButtonVisibility;

	private AlertDialog closeDialog;

	/**
	 * Drives the tap toggle; setting the header to GONE in loadingData does not change it.
	 */
	private boolean isHeaderShow = true;
	private boolean isFromAttachmentList = false;

	/**
	 * When true the header is hidden, and a page tap finishes the screen instead of toggling the
	 * header.
	 */
	private boolean isSingleClickedFinish = false;

	/**
	 * Index of the page on screen; scroll callbacks write it, and delete and recall handling read
	 * it.
	 */
	protected int currentPosition = 0;

	private ArrayList<String> imagePathList = null;
	protected ArrayList<String> imageUrls = null;

	/**
	 * Matched to imageUrls by index; a recall removes the same index from this list and from the
	 * loading adapter.
	 */
	private ArrayList<Guid> imageMessageIds = null;
	private ArrayList<Attachment> attachments = null;

	private ImagePathPagerAdapter pathAdapter;
	protected ImageLoadingPagerAdapter loadingPagerAdapter;
	private Context mContext;

	private RefreshBroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_imagepager_activity);
		mContext = this;
		initView();
		// Must run after initView, since loadingData uses the views, and before loadingData, which
		// reads the extras.
		getIntentData();
		loadingData();
		initRefreshBroadcastReceiver();
	}

	/**
	 * 实例化组件
	 */
	private void initView() {
		pager = (ImageViewTouchViewPager) findViewById(R.id.image_container);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		imageHeader = findViewById(R.id.image_header);
		backView = (ImageView) findViewById(R.id.image_header_back);
		backView.setOnClickListener(this);
		delView = (ImageView) findViewById(R.id.image_header_delete);
		delView.setOnClickListener(this);
		currentView = (TextView) findViewById(R.id.image_header_current);
		totalView = (TextView) findViewById(R.id.image_header_total);
	}

	@SuppressWarnings("unchecked")
	private void getIntentData() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Missing keys leave these null; loadingData then sets no adapter at all.
			imageUrls = (ArrayList<String>) bundle.get("imageUrlList");
			imagePathList = (ArrayList<String>) bundle.get("imagePathList");
			imageMessageIds = (ArrayList<Guid>) bundle
					.getSerializable("imageMessageIdList");

			currentPosition = bundle.getInt("displayPosition", 0);
			isDeleteButtonVisibility = bundle.getBoolean(
					"isDeleteButtonVisibility", true);
			isFromAttachmentList = bundle.getBoolean("FromAttachmentList",
					false);
			isSingleClickedFinish = bundle.getBoolean("isSingleClickedFinish",
					false);
		}
	}

	private void loadingData() {

		if (isSingleClickedFinish) {
			imageHeader.setVisibility(View.GONE);
		}

		if (imageUrls != null) {

			// URL mode; the loading adapter is what the recall receiver edits.
			loadingPagerAdapter = new ImageLoadingPagerAdapter(this, imageUrls);
			pager.setAdapter(loadingPagerAdapter);
			pager.setCurrentItem(currentPosition);
			// With a single image the indicator is never attached to the pager.
			if (imageUrls.size() > 1) {
				indicator.setViewPager(pager);
			}

			if (this.isFromAttachmentList) {
				isDeleteButtonVisibility = false;
				indicator.setVisibility(View.GONE);
				setTotalNum(imageUrls.size());
				// Position 0 shows as 1, while any other start position shows as its raw index
				// until the first scroll callback writes position + 1.
				setCurrentNum(currentPosition == 0 ? currentPosition + 1
						: currentPosition);
				// In attachment-list mode taps toggle the header rather than closing the screen.
				loadingPagerAdapter.setClickedFinish(false);
				loadingPagerAdapter
						.setOnPagerClickedListener(ImageLoadClickedListener);
			} else {
				// Outside attachment-list mode, URL viewing never shows the header.
				imageHeader.setVisibility(View.GONE);
			}
			indicator.setOnPageChangeListener(pageChangeListener);

		} else if (imagePathList != null) {

			pathAdapter = new ImagePathPagerAdapter(this, imagePathList);
			pager.setAdapter(pathAdapter);
			pager.setCurrentItem(currentPosition);
			if (imagePathList.size() > 1) {
				indicator.setViewPager(pager);
			}
			setTotalNum(imagePathList.size());
			setCurrentNum(currentPosition == 0 ? currentPosition + 1
					: currentPosition);
			pathAdapter.setOnPagerClickedListener(ImagePathClickedListener);
			indicator.setOnPageChangeListener(pageChangeListener);
		}

		// Runs in both modes and also when neither list was supplied.
		setDeleteButtonVisibility(isDeleteButtonVisibility);
	}

	@Override
	protected void onDestroy() {

		pager = null;
		indicator = null;
		imageHeader = null;
		backView = null;
		delView = null;
		currentView = null;
		totalView = null;
		loadingPagerAdapter = null;
		pathAdapter = null;

		// The receiver is only set once onCreate has reached registration.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}

		setContentView(R.layout.view_null);

		super.onDestroy();
		// Ends the whole app process, not only this screen.
		System.exit(0);
	}

	@Override
	public void onClick(View v) {

		if (v == backView) {
			onBack();
		} else if (v == delView) {
			showDeleteDialog();
		}
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is routed to onBack so a result is always set; other keys keep their default
		// handling.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void onBack() {

		// Stops the shared image loader's pending work before leaving.
		BOImageLoader.getInstance().stop();

		Intent intent = new Intent();
		// In URL mode this list is null, so the caller gets a null extra.
		intent.putExtra("imagePathList", imagePathList);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void showDeleteDialog() {

		DialogUtility.showAlertDialog(this, R.string.confirm_delete_image,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Deletes the page on screen; if none remain, the screen closes and
						// returns the empty list.
						imagePathList.remove(currentPosition);
						final int size = imagePathList.size();
						if (size <= 0) {
							onBack();
						} else {
							// Example: with 3 images, deleting index 2 leaves size 2, so the
							// position moves to 1; deleting index 0 keeps position 0, which now
							// shows the former second image.
							if ((currentPosition + 1) > size) {
								currentPosition = size - 1;
							}
							refreshImagePathList(imagePathList, currentPosition);
						}
					}
				});
	}

	/**
	 * The path listener below repeats this logic for path mode.
	 */
	ImageLoadingPagerAdapter.OnPagerClickedListener ImageLoadClickedListener = new ImageLoadingPagerAdapter.OnPagerClickedListener() {

		@Override
		public void onPagerClick() {

			if (isSingleClickedFinish) {
				finish();
				return;
			}
			if (isHeaderShow) {
				hideHeader();
			} else {
				showHeader();
			}
		}
	};

	ImagePathPagerAdapter.OnPagerClickedListener ImagePathClickedListener = new ImagePathPagerAdapter.OnPagerClickedListener() {

		@Override
		public void onPagerClick() {

			if (isSingleClickedFinish) {
				finish();
				return;
			}
			if (isHeaderShow) {
				hideHeader();
			} else {
				showHeader();
			}
		}
	};

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

			switch (state) {
			// The header hides as soon as the user starts swiping.
			case ViewPager.SCROLL_STATE_DRAGGING:
				// Only hides the header, so a swipe never brings it back.
				if (isHeaderShow) {
					hideHeader();
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

			// onPageScrolled fires repeatedly during a swipe with the first visible page, so the
			// counter follows the drag rather than waiting for the page to settle.
			currentPosition = position;
			setCurrentNum(position + 1);
		}
	};

	private void showHeader() {

		// No-op in single-click mode, where the header stays hidden.
		if (!isSingleClickedFinish) {
			// Cancels any header animation still running before starting the new one.
			imageHeader.clearAnimation();
			PushAnimation animation = new PushAnimation(imageHeader, 0,
					HEADER_HEIGHT);
			imageHeader.startAnimation(animation);
			isHeaderShow = true;
		}

	}

	private void hideHeader() {

		if (!isSingleClickedFinish) {
			imageHeader.clearAnimation();
			// Same arguments as showHeader, in reverse order.
			PushAnimation animation = new PushAnimation(imageHeader,
					HEADER_HEIGHT, 0);
			imageHeader.startAnimation(animation);
			isHeaderShow = false;
		}

	}

	private void setCurrentNum(int num) {

		// Takes a one-based number; callers convert from the zero-based position.
		currentView.setText(String.valueOf(num));

	}

	private void setTotalNum(int total) {

		totalView.setText(String.valueOf(total));

	}

	private void setDeleteButtonVisibility(boolean isDeleteButtonVisibility) {

		if (isDeleteButtonVisibility) {
			delView.setVisibility(View.VISIBLE);
		} else {
			delView.setVisibility(View.GONE);
		}

	}

	/**
	 * Uses pathAdapter, so it only works in path mode; the delete dialog passes the fields
	 * themselves.
	 */
	public void refreshImagePathList(ArrayList<String> imagePathList,
			int currentPosition) {

		// The adapter must report the new count before the pager is moved to the adjusted
		// position.
		this.pathAdapter.notifyDataSetChanged();

		pager.setCurrentItem(currentPosition);

		setTotalNum(imagePathList.size());
		setCurrentNum(currentPosition + 1);
		showHeader();
	}

	private void initRefreshBroadcastReceiver() {

		IntentFilter intentFilter = new IntentFilter();
		// Registered in onCreate and unregistered in onDestroy.
		intentFilter.addAction("TalkMessageRecall");

		broadcastReceiver = new RefreshBroadcastReceiver();
		registerReceiver(broadcastReceiver, intentFilter);
	}

	private class RefreshBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Guid messageId = (Guid) intent
					.getSerializableExtra("recallMessageId");

			// Only URL mode with message ids reacts; path mode and empty ids ignore every recall.
			if (Guid.isNullOrEmpty(messageId)
					|| loadingPagerAdapter == null
					|| imageMessageIds == null
					|| imageMessageIds.isEmpty()) {
				return;
			}

			for (int i = 0; i < imageMessageIds.size(); i++) {
				if (imageMessageIds.get(i).equals(messageId)) {

					// A recalled image that is on screen is not removed; the dialog closes the
					// viewer instead.
					if (currentPosition == i) {
						showCloseDialog();
						return;
					}
					
					// Ids and adapter data drop the same index so they stay matched.
					imageMessageIds.remove(i);

					loadingPagerAdapter.removeData(i);
					setTotalNum(loadingPagerAdapter.getCount());

					// Equality has already returned above, so this moves the counter and pager
					// back one only when the removed page came before the current one.
					if (i <= currentPosition) {
						setCurrentNum(currentPosition - 1);
						pager.setCurrentItem(currentPosition - 1);
					}
					return;
				}
			}

		}
	}

	private void showCloseDialog() {

		// Built once and reused; the isShowing check keeps a second recall from rebuilding a
		// visible dialog.
		if (closeDialog == null) {
			closeDialog = new AlertDialog.Builder(this).create();
		}

		if (!closeDialog.isShowing()) {

			closeDialog.setTitle(R.string.dialog_title);
			closeDialog.setMessage(getString(R.string.dialog_message_recall));

			closeDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.dialog_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Any dismissal, including the confirm button, closes the viewer through onBack.
			closeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onBack();
				}
			});

			closeDialog.show();

		}

	}

}
