/*
 * Shows a web page in a WebView with the stored access token appended to its URL. The constructor
 * keeps the URL, app id, icon color and title in the arguments bundle. onAttach reads them back,
 * then onCreateView builds the page, its clients and the navigation buttons. The title bar comes
 * from the host activity and is updated when each page finishes. The fragment registers with
 * MainActivity so the back key walks the page history.
 */
package mimeno.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.common.Guid;
import android.common.log.Logger;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import mimeno.app.widget.WebModuleCallback;

import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.andbase.AbActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * The suppression covers the non-default constructor; recreation still works because values travel
 * through the arguments bundle.
 */
@SuppressLint("ValidFragment")
public class WebModuleFragment extends BOFragment implements View.OnClickListener, WebModuleCallback {
    public final static String TAG=WebModuleFragment.class.getName();
    private Activity _hostActivity;
    private AbTitleBar mAbTitleBar;
    private int _height;
    private int _width;
    private String webUrl;
    private Guid appId;
    private WebView webView;
    private boolean isError;
    private String iconUrl;
    private String urlTitle;
    private boolean isAllowOpenInSystemBrowser;
    private String url;
    private boolean isWithDefaultTitle;
    private boolean isWithNavigationBottomBar;
    private ProgressBar webLoading;
    private LinearLayout navigationBottomBar;
    private int mainColorResId;
    private ImageButton back,refresh,forward;
    /**
     * Set when the fragment stops or is hidden; onPageFinished then leaves the title bar
     * untouched.
     */
    private boolean isStop=false;
 
    /**
     * The system uses this constructor on recreation. Fields are then filled from the saved
     * arguments in onAttach.
     */
    public WebModuleFragment(){}
    
    /**
     * Keeps the values in the arguments, which onAttach reads back, so a fragment the system
     * recreates with the no-argument constructor gets the same URL.
     */
    public WebModuleFragment(Guid appid, String webUrl,String iconUrl,String urlTitle) {
        Bundle args = new Bundle();
        args.putString("webUrl", webUrl);
        args.putSerializable("appId", appid);
        args.putString("iconUrl", iconUrl);
        args.putString("urlTitle", urlTitle);
        setArguments(args);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "--------------> " + appId);
        View rootView = inflater.inflate(R.layout.activity_main_web, null);
        // This needs _hostActivity and iconUrl, both set in onAttach, which runs before
        // onCreateView.
        initActionBarView();
        // All three flags are fixed to false here, so the bottom navigation bar is always hidden.
        isWithDefaultTitle = false;
        isWithNavigationBottomBar = false;
        isAllowOpenInSystemBrowser = false;
        String paramSplit = webUrl.contains("?") ? "&" : "?";
        url = webUrl + paramSplit + "accessToken=" + DirectoryConfiguration.getAccessToken(_hostActivity);
        mainColorResId = R.color.chat_main_color;
        
        navigationBottomBar = (LinearLayout) rootView.findViewById(R.id.navigation_bottom_bar);
        navigationBottomBar.setVisibility(isWithNavigationBottomBar ? View.VISIBLE : View.GONE);
        webView = (WebView) rootView.findViewById(R.id.web);
        webLoading = (ProgressBar) rootView.findViewById(R.id.web_loading);
        back = (ImageButton) rootView.findViewById(R.id.back);
        // All three buttons start disabled until the first page finishes loading.
        back.setEnabled(false);
        back.setOnClickListener(this);
        refresh = (ImageButton) rootView.findViewById(R.id.refresh);
        refresh.setEnabled(false);
        refresh.setOnClickListener(this);
        forward = (ImageButton) rootView.findViewById(R.id.forward);
        forward.setEnabled(false);
        forward.setOnClickListener(this);
        // Disabled buttons get a transparent background so their state is visible.
        refreshButtonEnable();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this WebView rather than handed off, and the buttons are
                // disabled until that page finishes.
                view.loadUrl(url);
                refresh.setEnabled(false);
                back.setEnabled(false);
                forward.setEnabled(false);
                refreshButtonEnable();
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is first set from the page, then replaced by urlTitle if any load has
                // failed.
                if(!isWithDefaultTitle&&!isStop){
                    mAbTitleBar.setTitleText(view.getTitle());
                	// isError is never reset, so after one failed load every later page shows
                	// urlTitle instead of its own title.
                	if(!isError){
                		mAbTitleBar.setTitleText(view.getTitle());
                	}else{
                		mAbTitleBar.setTitleText(urlTitle);
                	}
                }
                // Refresh is enabled after any finished load, while back and forward follow the
                // WebView's history.
                refresh.setEnabled(true);
                back.setEnabled(view.canGoBack());
                forward.setEnabled(view.canGoForward());
                refreshButtonEnable();
                webLoading.setVisibility(View.GONE);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                isError=true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows progress below 100 and is hidden at 100.
                if (newProgress < 100) {
                    webLoading.setVisibility(View.VISIBLE);
                    webLoading.setProgress(newProgress);
                } else {
                    webLoading.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url);
        return rootView;
    }
    
    @Override
    public void initActionBarView() {
        // The host must be both an AbActivity and a MainActivity, otherwise these casts throw.
        mAbTitleBar = ((AbActivity) _hostActivity).getTitleBar();
        mAbTitleBar.setVisibility(View.VISIBLE);
        mAbTitleBar.clearTitleView();
        mAbTitleBar.clearRightView();
        _height = mAbTitleBar.getLogoView().getMeasuredHeight();
        _width = mAbTitleBar.getLogoView().getMeasuredWidth();
        ((MainActivity)_hostActivity).setWebModuleCallback(this);
        mAbTitleBar.getLogoView().setVisibility(View.VISIBLE);
        mAbTitleBar.getLogoView().setBackgroundResource(R.drawable.web_moudle_logo);
        try {
        	// iconUrl is read as a hex RGB color and forced opaque, so "1E90FF" becomes
        	// 0xFF1E90FF. A null value, a non-hex value or one too large for an int, such as
        	// "FF1E90FF", throws and falls back to the fixed color below.
        	mAbTitleBar.getLogoBackground().setImageDrawable(new ColorDrawable(Integer.parseInt(iconUrl, 16) | 0xff000000));
        } catch (Exception e) {
            mAbTitleBar.getLogoBackground().setImageDrawable(new ColorDrawable(Integer.parseInt("848484", 16) | 0xff000000));
        }
    }
    
    @Override
    public void onHideFragment(){
        super.onHideFragment();
        if(webView!=null){
            isStop=true;
            // Hiding stops the current load, as onStop does.
            webView.stopLoading();
        }
    }
    
    @Override
    public void onStop(){
        super.onStop();
        if(webView!=null){
            isStop=true;
            webView.stopLoading();
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _hostActivity = activity;
        // getArguments must be non-null, so the no-argument constructor works only when arguments
        // are set before attach.
        webUrl = getArguments().getString("webUrl");
        appId = (Guid) getArguments().getSerializable("appId");
        iconUrl = getArguments().getString("iconUrl");
        urlTitle = getArguments().getString("urlTitle");
    }
    
    @Override
    public void onDestroy() {
        ((MainActivity)_hostActivity).setWebModuleCallback(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            webView.goBack();
        } else if (id == R.id.refresh) {
            webView.reload();
        } else if (id == R.id.forward) {
            webView.goForward();
        }
    }

    private void refreshButtonEnable(){
        back.setBackgroundResource(back.isEnabled() ? mainColorResId : android.R.color.transparent);
        forward.setBackgroundResource(forward.isEnabled() ? mainColorResId : android.R.color.transparent);
        refresh.setBackgroundResource(refresh.isEnabled() ? mainColorResId : android.R.color.transparent);
    }

    @Override
    public boolean onCallback(int keyCode, KeyEvent event) {
        boolean result=false;
        // The back key is consumed only while the WebView has history. Otherwise false lets the
        // activity handle it; webView must already exist.
        if (webView.canGoBack()&&keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return result=true;
        }else {
            return result;
        }
    }
}
