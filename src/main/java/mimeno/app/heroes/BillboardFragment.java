package mimeno.app.heroes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import mimeno.app.MainActivity;
import mimeno.app.R;
import mimeno.app.widget.WebModuleCallback;
import mimeno.common.ModuleMainFragmentTitleParams;

import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.net.URLDecoder;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BillboardFragment extends BOFragment implements
		View.OnClickListener, WebModuleCallback
{
	public static final String TAG = BillboardFragment.class.getName();
	private String url;
	private boolean isError;
	private boolean isStop = false;
	private ProgressBar webLoading;
	/**
	 * Captured in onCreateView; the casts elsewhere require it to be both a BaseActivity and a
	 * MainActivity.
	 */
	private Activity _hostActivity;
	private WebView webView;
	private AbTitleBar mAbTitleBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Must be set before initAbTitleBar, which casts it to get the title bar.
		_hostActivity = getActivity();
		View billboardFragment = inflater.inflate(
				R.layout.billboard_main_web, null);
		initAbTitleBar();
		// With service S, user U, token T and language L this yields
		// "S/dir/Users/U/Performances?AccessToken=T&lcid=L".
		url = (DirectoryConfiguration.getDefaultWebAppService(_hostActivity)
				+ "/dir/Users/"
				+ DirectoryConfiguration.getUserId(_hostActivity)
				+ "/Performances"+"?AccessToken=" + DirectoryConfiguration.getAccessToken(_hostActivity)+"&lcid=" + AppProfileUtils.getSystemLanguageId());
		webView = (WebView) billboardFragment.findViewById(R.id.web);
		webLoading = (ProgressBar) billboardFragment
				.findViewById(R.id.web_loading);
		// Settings are applied before loadUrl at the end of this method so that the first load
		// uses them.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("bo://")){
					String data = url.substring(url.indexOf("bo://")+5);
					try
					{
						data = URLDecoder.decode(data,"utf-8");
						JSONObject json = new JSONObject(data);
						String actionName = json.optString("ActionName");
						if("HideActionBar".equals(actionName)){
							mAbTitleBar.setVisibility(View.GONE);
						}else if("ShowActionBar".equals(actionName)){
							mAbTitleBar.setVisibility(View.VISIBLE);
						}
						return true;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Hides the bar once the page is done, in addition to the hiding at progress 100
				// below.
				webLoading.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				isError = true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Progress 0 to 99 shows the bar at that value; 100 hides it.
				if (newProgress < 100)
				{
					webLoading.setVisibility(View.VISIBLE);
					webLoading.setProgress(newProgress);
				}
				else
				{
					webLoading.setVisibility(View.GONE);
				}
			}
		});
		webView.loadUrl(url);
		return billboardFragment;
	}

	@Override
	public void initActionBarView()
	{
		initAbTitleBar();
	}

	private void initAbTitleBar()
	{
		// Throws ClassCastException unless the host activity is a BaseActivity.
		mAbTitleBar = ((BaseActivity) _hostActivity).getTitleBar();
		// Module params are applied first; the lines after it clear views and set the title again
		// from the string resource.
		setActionBarFromApplication(mAbTitleBar);
		mAbTitleBar.clearRightView();
		mAbTitleBar.clearTitleView();
		mAbTitleBar.setTitleText(R.string.heroes_title);
		mAbTitleBar.getTitleTextButton().setTextColor(Color.BLACK);
		((MainActivity) _hostActivity).setWebModuleCallback(this);
	}

	@Override
	public void onClick(View view)
	{
	}

	/**
	 * Sets the title, a fixed background colour and, for a nonzero icon id, a logo from the
	 * module's params; a missing resource is caught and printed so title setup does not fail.
	 */
	private void setActionBarFromApplication(AbTitleBar bar)
	{
		try
		{
			ModuleMainFragmentTitleParams m = BillboardApplication
					.getApplicationInstance(getActivity());
			if (m != null)
			{
				String title = m.title;
				bar.setTitleText(title);
				bar.setBackgroundColor(getResources().getColor(
						R.color.billboard_title_bac_color));
				int actionBarIconResourceId = m.actionBarIconResourceId;
				int actionBarResourceId = m.actionBarResourceId;
				// 0 is never a valid resource id, so it stands for no icon.
				if (actionBarIconResourceId != 0)
				{
					bar.setLogo(actionBarResourceId);
				}
			}
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onHideFragment()
	{
		super.onHideFragment();
		// webView stays null until onCreateView runs, so hiding before that does nothing here.
		if (webView != null)
		{
			isStop = true;
			webView.stopLoading();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (webView != null)
		{
			isStop = true;
			webView.stopLoading();
		}
	}

	@Override
	public void onDestroy()
	{
		((MainActivity) _hostActivity).setWebModuleCallback(null);
		// The MainActivity callback is cleared before the base teardown, so back presses no longer
		// reach this fragment's WebView.
		super.onDestroy();
	}

	/**
	 * Consumes the key, returning true, only for back when the WebView has history to return to;
	 * every other case returns false so the caller handles it.
	 */
	@Override
	public boolean onCallback(int keyCode, KeyEvent event) {
		if(webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK){
			webView.goBack();
			return true;
		}
		return false;
	}
}
