/*
 * Shows a web page inside an embedded WebView, set up entirely from Intent extras read in
 * onCreate: the URL, the title mode, the bottom navigation bar, the open-in-browser menu item, the
 * share button and the title-bar drawables. The WebViewClient drives the button state. Each
 * intercepted navigation disables back, refresh and forward. Each finished page re-enables them
 * from the WebView's history and, unless a fixed title was requested, shows the page title. When a
 * share button is requested, an async client-setting call decides whether to add it, and its
 * bottom sheet shares the starting URL and the last page title through ShareSDK.
 */
package collaboration.infrastructure.ui;

import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.ClientSetting;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.AbViewUtil;
import collaboration.infrastructure.ui.bottomsheet.BottomSheet;
import collaboration.infrastructure.ui.bottomsheet.BottomSheetListener;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsideWebActivity extends BaseActivity implements View.OnClickListener {
	private String url;
	private String title;
	/**
	 * Overwritten in every onPageFinished and used as the share title, so it stays empty until the
	 * first page finishes loading.
	 */
	private String webTitle = "";
	private boolean isWithDefaultTitle;
	private boolean isWithNavigationBottomBar;
	private boolean isAllowOpenInSystemBrowser;
	private boolean isHaveShareBtn;
	/**
	 * Once onReceivedError sets this, it stays true for the life of the activity, so
	 * onPageFinished shows the Intent title from then on.
	 */
	private boolean isError;
	/**
	 * Background for enabled navigation buttons; it is 0 when the extra is absent, and
	 * setBackgroundResource(0) clears the background.
	 */
	private int mainColorResId;
	private int actionBarIconResId;
	private int actionBarBackgroundResId;

	private ProgressBar webLoading;
	private WebView webView;
	private AbTitleBar mAbTitleBar;
	private LinearLayout navigationBottomBar;

	private ImageButton back;
	private ImageButton refresh;
	private ImageButton forward;

	private PlatformActionListener paListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_main_web);
		Intent intent = getIntent();
		title = intent.getStringExtra("Title");
		// Each flag is true only when its extra is present and set to true.
		isWithDefaultTitle = intent.hasExtra("WithDefaultTitle") && intent.getBooleanExtra("WithDefaultTitle", false);
		isWithNavigationBottomBar = intent.hasExtra("WithNavigationBottomBar") && intent.getBooleanExtra("WithNavigationBottomBar", false);
		isAllowOpenInSystemBrowser = intent.hasExtra("AllowOpenInSystemBrowser") && intent.getBooleanExtra("AllowOpenInSystemBrowser", false);
		url = intent.getStringExtra("Url");
		mainColorResId = intent.getIntExtra("MainColorResId", 0);
		actionBarIconResId = intent.getIntExtra("IconRes", 0);
		actionBarBackgroundResId = intent.getIntExtra("BackgroundRes", 0);
		isHaveShareBtn = intent.getBooleanExtra("HaveShareBtn", false);

		// Must run after the extras are read, because it uses title, isWithDefaultTitle, the icon
		// and background ids and isHaveShareBtn.
		initActionBar();

		navigationBottomBar = (LinearLayout) findViewById(R.id.navigation_bottom_bar);
		navigationBottomBar.setVisibility(isWithNavigationBottomBar ? View.VISIBLE : View.GONE);

		webView = (WebView) findViewById(R.id.web);
		webLoading = (ProgressBar) findViewById(R.id.web_loading);

		back = (ImageButton) findViewById(R.id.back);
		// All three buttons start disabled until the first page finishes, and refreshButtonEnable
		// then paints them transparent.
		back.setEnabled(false);
		back.setOnClickListener(this);
		refresh = (ImageButton) findViewById(R.id.refresh);
		refresh.setEnabled(false);
		refresh.setOnClickListener(this);
		forward = (ImageButton) findViewById(R.id.forward);
		forward.setEnabled(false);
		forward.setOnClickListener(this);
		refreshButtonEnable();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL that contains tel: anywhere is cut from that point and handed to
				// ACTION_VIEW, e.g. page.html?x=tel:123 becomes tel:123. The WebView then reloads
				// the activity's starting url field, not the page the link was on.
				if (url.contains("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(url.indexOf("tel:"))));
					InsideWebActivity.this.startActivity(intent);
					view.loadUrl(InsideWebActivity.this.url);
				} else {
					// Other URLs load in this WebView only if extractUrls finds a scheme-style
					// link inside them. Otherwise nothing loads, yet returning true still tells
					// the WebView that the navigation was handled.
					List<String> urls = extractUrls(url);
					if (urls != null && !urls.isEmpty()) {
						view.loadUrl(url);
					}
				}

				// refresh is null only after onDestroy, so this guard skips button updates for
				// callbacks that arrive after teardown.
				if (refresh != null) {
					refresh.setEnabled(false);
					back.setEnabled(false);
					forward.setEnabled(false);
					refreshButtonEnable();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// webTitle is updated even when isWithDefaultTitle keeps the title bar fixed, so
				// sharing uses the page's own title.
				webTitle = view.getTitle();
			 	//可以直接通过view.getTitle()获得网站标题.
				if (!isWithDefaultTitle) {
					if (!isError) {
						mAbTitleBar.setTitleText(view.getTitle());
					} else {
						mAbTitleBar.setTitleText(InsideWebActivity.this.title);
					}
				}

				if (refresh != null) {
					refresh.setEnabled(true);
					// Back and forward follow the WebView history, so on the first page back stays
					// disabled and transparent.
					back.setEnabled(view.canGoBack());
					forward.setEnabled(view.canGoForward());
					refreshButtonEnable();
					webLoading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				isError = true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is visible only while progress is below 100, and it is also hidden in
				// onPageFinished.
				if (newProgress < 100) {
					if (webLoading != null) {
						webLoading.setVisibility(View.VISIBLE);
						webLoading.setProgress(newProgress);
					}
				} else {
					if (webLoading != null) {
						webLoading.setVisibility(View.GONE);
					}
				}
			}
		});
		webView.loadUrl(url);
	}

	/**
	 * Builds the title bar from the fields filled in onCreate, and the logo acts as a close
	 * button. A zero icon or background id falls back to the default drawables.
	 */
	private void initActionBar() {
		mAbTitleBar = getTitleBar();
		if (isWithDefaultTitle) {
			mAbTitleBar.setTitleText(TextUtils.isEmpty(title) ? "" : title);
		} else {
			mAbTitleBar.setTitleText("");
		}
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setLogo(actionBarIconResId == 0 ? R.drawable.btn_seting_selector : actionBarIconResId);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(actionBarBackgroundResId == 0 ? R.drawable.actionbar_setting_bg : actionBarBackgroundResId));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the page and stops loading before closing, the same sequence that the
				// back key runs in onKeyDown.
				webView.loadUrl("");
				webView.stopLoading();
				finish();
			}
		});
		// The share button is added only when the Intent asks for it and the result has code 0
		// with shareToExternal set. A missing engine or a failed call leaves the title bar without
		// it.
		if(isHaveShareBtn){
			ClientSetting clientSetting = new ClientSetting(
					Guid.parse("19F9BB7A-E235-4D8A-B9D7-3B1C3D33BA13"),
					DirectoryConfiguration.getClientInstallationId(InsideWebActivity.this),
					DirectoryConfiguration.getCorporationId(InsideWebActivity.this));
			HttpEngine httpEngine = CollaborationHeart.getDirectoryEngineInstance();
			if (httpEngine != null) {
				httpEngine.invokeAsync(clientSetting, 3, true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
						// webView is null after onDestroy, so a response that arrives once the
						// activity is gone is dropped.
						if (webView == null)
							return;
						ClientSetting.Result result = ((ClientSetting) item).getOutput();
						if (result.code == 0) {
							if(result.shareToExternal){
								View rightView = View.inflate(InsideWebActivity.this, R.layout.web_share_btn,null);
								// Clearing first keeps a single share button even if this callback
								// runs more than once.
								mAbTitleBar.clearRightView();
								mAbTitleBar.addRightView(rightView);
								rightView.findViewById(R.id.web_share).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// isFastDoubleClick filters rapid repeat taps, so one tap
										// burst opens one sheet.
										if (!AbViewUtil.isFastDoubleClick()) {
											showSharingDialog(R.menu.web_share_sheet);
										}
									}
								});
							}
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item, boolean fromCache) {
						String message = item.getResponseBody();
					}
				});
			}
		}
	}

	/**
	 * The share listener is rebuilt each time, before the sheet is shown, so paListener is set
	 * before any item can be selected.
	 */
	private void showSharingDialog(int menu) {
		initNotificationCallback();
		new BottomSheet.Builder(this, menu).grid().setListener(bottomSheetListener).show();
	}
	private void initNotificationCallback() {
		// 状态栏图标，Android 5.0上必须用纯白色的图标
		int notificationIcon = R.drawable.notification_start;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			notificationIcon = R.drawable.notification_start_white;
		}
		paListener = new ShareActionCallback(this, notificationIcon, getString(R.string.app_name));
	}

	/**
	 * Only the two share items act, and any other id is ignored. Both branches send the url field,
	 * which is the Intent's starting URL rather than the page now shown, with webTitle as the
	 * title and notification_start as the image.
	 */
	private BottomSheetListener bottomSheetListener = new BottomSheetListener() {
		@Override
		public void onSheetShown() {

		}

		@Override
		public void onSheetItemSelected(MenuItem item) {
			int itemId = item.getItemId();
			if (itemId == R.id.share_wechat) {
				Wechat.ShareParams wsp = new Wechat.ShareParams();
				wsp.title = webTitle;
				wsp.url = url;
				wsp.shareType = 4;
				wsp.imageData = BitmapFactory.decodeResource(getResources(), R.drawable.notification_start);
				Platform wpf = ShareSDK.getPlatform(InsideWebActivity.this, cn.sharesdk.wechat.friends.Wechat.NAME);
				wpf.setPlatformActionListener(paListener);
				wpf.share(wsp);
			} else if (itemId == R.id.share_moments) {
				WechatMoments.ShareParams wmsp = new WechatMoments.ShareParams();
				wmsp.title = webTitle;
				wmsp.url = url;
				wmsp.shareType = 4;
				wmsp.imageData = BitmapFactory.decodeResource(getResources(), R.drawable.notification_start);
				Platform wmpf = ShareSDK.getPlatform(InsideWebActivity.this, WechatMoments.NAME);
				wmpf.setPlatformActionListener(paListener);
				wmpf.share(wmsp);
			}
		}

		@Override
		public void onSheetDismissed() {

		}
	};

	@Override
	public void onClick(View view) {
		// These three ids belong to the bottom navigation bar; each button works only after
		// onPageFinished has enabled it.
		int viewId = view.getId();
		if (viewId == R.id.back) {
			webView.goBack();
		} else if (viewId == R.id.refresh) {
			webView.reload();
		} else if (viewId == R.id.forward) {
			webView.goForward();
		}
	}

	public static List<String> extractUrls(String input) {
		List<String> containedUrls = new ArrayList<>();
		String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
		Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
		Matcher urlMatcher = pattern.matcher(input);

		while (urlMatcher.find()) {
			containedUrls.add(input.substring(urlMatcher.start(0), urlMatcher.end(0)));
		}

		return containedUrls;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity outright instead of stepping back through the WebView
		// history; paging back is done with the bottom bar's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webView.loadUrl("");
			webView.stopLoading();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browser, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before the menu is shown, so the open-in-browser item appears only when
		// AllowOpenInSystemBrowser was passed as true.
		menu.findItem(R.id.browser_settings).setVisible(isAllowOpenInSystemBrowser);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		else if (id == R.id.browser_settings){
			// Passes the starting url field, not the page currently shown, to
			// SystemUtility.createOpenWebIntent.
			startActivity(SystemUtility.createOpenWebIntent(url));
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Only reads isEnabled, so callers set the enabled state first and call this afterwards to
	 * repaint: enabled buttons get mainColorResId and disabled ones get transparent.
	 */
	private void refreshButtonEnable(){
		back.setBackgroundResource(back.isEnabled() ? mainColorResId : android.R.color.transparent);
		forward.setBackgroundResource(forward.isEnabled() ? mainColorResId : android.R.color.transparent);
		refresh.setBackgroundResource(refresh.isEnabled() ? mainColorResId : android.R.color.transparent);
	}

	@Override
	protected void onDestroy() {
		// Loading stops while webView is still set. Nulling the views afterwards is what the null
		// checks in the WebView and share callbacks rely on to ignore late events.
		webView.stopLoading();

		webLoading = null;
		navigationBottomBar = null;
		webView = null;
		back = null;
		refresh = null;
		forward = null;

		setContentView(R.layout.view_null);
		super.onDestroy();
	}

}
