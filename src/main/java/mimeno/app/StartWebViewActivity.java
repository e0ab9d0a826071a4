/*
 * First-run guide that shows a local HTML page in a WebView with JavaScript enabled, and moves to
 * MainActivity when the page navigates to a URL ending in "go_home". onCreate marks the intro as
 * seen in the preferences that StartActivity reads, so the guide appears once. After a page
 * finishes loading, the start image overlay fades and grows out. The page can read the system
 * language id through the "language" JavaScript object.
 */
package mimeno.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import collaboration.infrastructure.utilities.AppProfileUtils;

public class StartWebViewActivity extends Activity {
	private SharedPreferences sp;
	private WebView webView;
	private View imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("ioffice_introduction",
				Context.MODE_PRIVATE);
		// Written before the page loads, so even leaving the guide early with back marks it as
		// seen; commit writes synchronously.
		sp.edit().putString("key_introduction", "YES").commit();
		
		setContentView(R.layout.start_activity_web_view);
		initWebView();
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void initWebView() {
		webView = (WebView) findViewById(R.id.webView);
		imageView = findViewById(R.id.start_image);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true); 
		settings.setLoadWithOverviewMode(true);  
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色  
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				boolean result = false;
				// Navigation to any URL ending in "go_home" is consumed by returning true and
				// replaced by starting MainActivity; other URLs fall through to default handling.
				if (url.endsWith("go_home")) {
					((MainApplication) getApplication()).setStartActivity(null);
					Intent intent = new Intent(StartWebViewActivity.this, MainActivity.class);
	                intent.putExtra("isLoginUser", true);
					startActivity(intent);
					StartWebViewActivity.this.finish();
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The overlay is hidden after every finished page except one whose URL ends in
				// "go_home".
				if(!url.endsWith("go_home")) {
					hideImage();
				}
			}
		});
		webView.loadUrl("file:///android_asset/html/guideindex.html");
		// Exposed to page script as "language"; only methods marked @JavascriptInterface, here
		// getLanguageId, can be called from JavaScript.
		webView.addJavascriptInterface(new Language(this), "language");	
	}
	
	public class Language
	{
	    Context mContext;
	    public Language(Context c)
	    {
	        this.mContext = c;
	    }
	    
	    @JavascriptInterface
	    public String getLanguageId()
	    {
	        return AppProfileUtils.getSystemLanguageId();
	    }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back exits the guide completely instead of going to a previous web page, and the key
	    // event is consumed.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	getApplication().onTerminate();
	    	finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void hideImage() {
		// Over one second the overlay fades from opaque to transparent while scaling to 1.2 times
		// around its center; setFillAfter keeps the final frame, and onAnimationEnd then removes
		// the view from layout with GONE.
		Animation alphaAnimation = new AlphaAnimation(1, 0);
		Animation scaleAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setDuration(1000);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.setVisibility(View.GONE);
			}
		});
		animationSet.setFillAfter(true);
		imageView.startAnimation(animationSet);
	}
}
