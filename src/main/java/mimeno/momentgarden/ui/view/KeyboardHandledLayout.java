/*
 * Wraps a bottom-aligned input toolbar, inflated from a layout resource, that switches an EditText
 * between the soft keyboard and a paged emoji panel. The host calls init with the activity and
 * EditText before the toolbar is used, because the keyboard calls and emoji edits all go through
 * that EditText. Button clicks switch modes by resizing the emoji group and bringing one of two
 * bars to the front, and isEmojiShow records the current mode. onLayout watches this view's bottom
 * edge to detect the keyboard closing, then hides the toolbar unless the emoji panel is open.
 */
package mimeno.momentgarden.ui.view;

import android.app.Activity;
import android.common.DensityUtils;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import mimeno.momentgarden.ui.R;

import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.EmojiAdapter;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.infrastructure.ui.util.KeyboardManager;

public class KeyboardHandledLayout extends RelativeLayout {

	/**
	 * Shared params for the inflated root; the bottom-alignment rule added in setUp pins the
	 * toolbar to the bottom of this layout.
	 */
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	private Context mContext;
	private View root;
	/**
	 * Largest bottom coordinate seen in onLayout; a smaller bottom is read as the keyboard being
	 * open.
	 */
	private int mHeight;
	private boolean mHasInit = false;
	private boolean mHasKeyboard = false;
	private EditText mEditText;
	/**
	 * True while the emoji panel is the active input; showEmojiLayer sets it before its delayed
	 * resize has taken effect.
	 */
	private boolean isEmojiShow = false;
	/**
	 * Cursor cap applied after an emoji insertion; zero or less means no cap.
	 */
	private int maxLength;

	private View toolbar;
	private View keyBar;
	private View smileBar;
	private View emojiGroup;

	private LinearLayout indexGroup;
	private ViewPager emojiPager;
	private EmojiAdapter emojiAdapter;
	private ImageButton showKeyboardBtn;
	private ImageButton showEmojiBtn;

	public KeyboardHandledLayout(Context context) {
		super(context);
		setUp(context);
	}

	public KeyboardHandledLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
		
	}

	public KeyboardHandledLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setUp(context);
	}

	private void setUp(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the params set next are what this layout uses to place it
		// at the bottom.
		root = inflater.inflate(R.layout.layout_keboard_handled, null);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.setLayoutParams(layoutParams);
		this.addView(root);
		// Keeps the toolbar drawn above any children this layout gets from XML; onLayout repeats
		// this on every pass.
		root.bringToFront();

		toolbar = root.findViewById(R.id.input_toolbar);
		keyBar = root.findViewById(R.id.emoji_container);
		smileBar = root.findViewById(R.id.keyboard_container);
		emojiGroup = root.findViewById(R.id.emoji_group);
		indexGroup = (LinearLayout) root.findViewById(R.id.points_view);
		emojiPager = (ViewPager) root.findViewById(R.id.emoji_list);

		showKeyboardBtn = (ImageButton) root.findViewById(R.id.show_keyboard);
		showKeyboardBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setKeyboardInputMode();
			}
		});

		showEmojiBtn = (ImageButton) root.findViewById(R.id.show_emoji);

		showEmojiBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setEmojiInputMode();
			}
		});

	}

	private void setEmojiInputMode() {
		showEmojiLayer();
	}

	public void setKeyboardInputMode() {
		hideEmojiLayer();
	}

	/**
	 * The keyboard is already hidden while the emoji panel is showing, so the panel is only
	 * collapsed then; otherwise the keyboard is hidden here.
	 */
	public void dismissToolbar() {
		if (isEmojiShow) {
			hideEmojiLayerNoAnimation();
			toolbar.setVisibility(View.GONE);
		} else {
			KeyboardManager.hideKeyboard(mContext, mEditText);
			toolbar.setVisibility(View.GONE);
		}
	}

	public void showToolBar() {
		root.bringToFront();
		// Starts in keyboard mode: the panel is collapsed, the keyboard-container bar is brought
		// forward and the keyboard is requested.
		hideEmojiLayerNoAnimation();
		toolbar.setVisibility(View.VISIBLE);
		toolbar.bringToFront();
		showEmojiBar();
		KeyboardManager.showKeyboardDelay(mContext, mEditText);

	}

	public boolean isToolbarVisibility() {
		return (toolbar.getVisibility() == View.VISIBLE);
	}

	public void showKeyboardBar() {
		keyBar.bringToFront();
	}

	public void showEmojiBar() {
		smileBar.bringToFront();
	}

	private void showEmojiLayer() {
		emojiGroup.setVisibility(VISIBLE);
		// The keyboard is hidden first, and the panel takes its height only after 50 ms, giving
		// the keyboard time to go away.
		KeyboardManager.hideKeyboard(mContext, mEditText);
		showKeyboardBar();

		postDelayed(new Runnable() {

			@Override
			public void run() {
				ViewGroup.LayoutParams p = emojiGroup.getLayoutParams();
				p.height = getEmojiHeight();
				emojiGroup.setLayoutParams(p);
			}
		}, 50);
		isEmojiShow = true;
	}

	private void hideEmojiLayer() {
		showEmojiBar();
		KeyboardManager.showKeyboardDelay(mContext, mEditText);
		// Height 0 collapses the panel while it stays VISIBLE, so emoji mode is switched off by
		// size alone.
		ViewGroup.LayoutParams p = emojiGroup.getLayoutParams();
		p.height = 0;

		emojiGroup.setLayoutParams(p);
		isEmojiShow = false;
	}

	private void hideEmojiLayerNoAnimation() {
		// The cast requires emojiGroup to sit inside a LinearLayout in the inflated layout; unlike
		// hideEmojiLayer, this path makes no keyboard request.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emojiGroup
				.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.height = 0;
		}
		emojiGroup.setLayoutParams(layoutParams);
		isEmojiShow = false;
	}

	private int getEmojiHeight() {
		// Four times dp2px(40) plus 50 pixels; for example, if dp2px(40) is 80, the panel is 370
		// pixels tall.
		return DensityUtils.dp2px(40) * 4 + 50;
	}

	public interface OnMyAnimationListener {
		void onAnimationStart();

		void onAnimationDone();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		root.bringToFront();
		// The first pass records the bottom as the baseline, and later passes keep the largest
		// bottom seen. For example, bottoms 1800, 1000, 1800 mark the keyboard open at 1000 and
		// closed again at 1800, which dismisses the toolbar.
		if (!mHasInit) {
			mHasInit = true;
			mHeight = b;
		} else {
			mHeight = (mHeight < b) ? b : mHeight;
		}
		if (mHasInit && mHeight > b) {
			mHasKeyboard = true;
		}
		if (mHasInit && mHasKeyboard && mHeight == b) {
			mHasKeyboard = false;
			// Opening the emoji panel also hides the keyboard, so the toolbar must stay up in that
			// case.
			if (!isEmojiShow) {
				dismissToolbar();
			}
		}
	}

	public void init(Activity activity, EditText editText) {
		this.mEditText = editText;
		int screenWidth = DensityUtils.getScreenWidth(activity);
		emojiAdapter = new EmojiAdapter(activity, true);
		// The adapter is built for the full screen width and only the first emoji group.
		emojiAdapter.initialize(screenWidth, 0,
				Emoji.emojiGroups.get(0),
				new OnEmojiSelectedListener() {

					@Override
					public void onEmojiSelected(Emoji emoji) {
						if (!TextUtils.isEmpty(emoji.text)) {
							int index = mEditText.getSelectionStart();
							String text = mEditText.getText().toString();
							String startString = text.substring(0, index);
							String endString = text.substring(index,
									text.length());
							// Inserts the emoji as a bracketed token padded with spaces at the
							// cursor: text "ab" with the cursor at 1 and emoji text "x" becomes "a
							// [x] b", with the cursor moved to 6.
							String emojiText = " [" + emoji.text + "] ";
							mEditText.setText(startString + emojiText
									+ endString);
							index = index + emojiText.length();

							if ((maxLength > 0) && (index > maxLength)) {
								// keep the cursor within the maximum length
								index = maxLength;
							}
							mEditText.setSelection(index);
						}
					}

					@Override
					public void onEmojiDeleted() {
						int index = mEditText.getSelectionStart();
						String text = mEditText.getText().toString();
						String startString = text.substring(0, index);
						String endString = text.substring(index, text.length());
						// Removes the single character before the cursor, and nothing changes when
						// the cursor is at the start. A bracketed token is not removed as a unit.
						if (!TextUtils.isEmpty(startString)) {
							index = index - 1;
							startString = startString.substring(0,
									startString.length() - 1);
							mEditText.setText(startString + endString);
							mEditText.setSelection(index);
						}
					}
				});
		emojiPager.setAdapter(emojiAdapter);

		// One index dot per adapter page, with the first page marked as current.
		showIndexMark(0, (int) emojiAdapter.getCount(), indexGroup);
		emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showIndexMark(emojiPager.getCurrentItem(),
						(int) emojiAdapter.getCount(), indexGroup);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void showIndexMark(int index, int max, LinearLayout parent) {
		// Rebuilt from scratch on each page change, so no dot views are reused.
		parent.removeAllViews();

		for (int i = 0; i < max; i++) {
			ImageView image = new ImageView(mContext);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			lp.topMargin = 5;
			lp.bottomMargin = 5;

			// The current page gets R.drawable.point and every other page gets
			// R.drawable.point_selected.
			if (index == i) {
				image.setImageResource(R.drawable.point);
			} else {
				image.setImageResource(R.drawable.point_selected);
			}
			image.setLayoutParams(lp);
			parent.addView(image);
		}
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
}
