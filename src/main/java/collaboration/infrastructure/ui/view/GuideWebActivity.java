package collaboration.infrastructure.ui.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

/**
 * Shows a page of the user guide ("Url"). The title bar shows "Title" with "WithDefaultTitle",
 * else the page's own title, on the colour "MainColorResId" when given. With "HaveTable" a bar of
 * back and forward buttons is shown below the page.
 */
public class GuideWebActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private View backButton;
    private View forwardButton;
    private boolean withDefaultTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_guide_web_activity);
        String url = getIntent().getStringExtra("Url");
        withDefaultTitle = getIntent().getBooleanExtra("WithDefaultTitle", false);
        initTitleBar();

        progressBar = (ProgressBar) findViewById(R.id.guide_web_progress);
        backButton = findViewById(R.id.guide_web_back);
        forwardButton = findViewById(R.id.guide_web_forward);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        findViewById(R.id.guide_web_navigation).setVisibility(
                getIntent().getBooleanExtra("HaveTable", false) ? View.VISIBLE : View.GONE);

        webView = (WebView) findViewById(R.id.guide_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!withDefaultTitle && !TextUtils.isEmpty(view.getTitle())) {
                    getTitleBar().setTitleText(view.getTitle());
                }
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void initTitleBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setLogo(R.drawable.guide_web_back);
        titleBar.setTitleText(withDefaultTitle ? getIntent().getStringExtra("Title") : "");
        int colorResId = getIntent().getIntExtra("MainColorResId", 0);
        if (colorResId != 0) {
            titleBar.setTitleBarBackgroundColor(getResources().getColor(colorResId));
        }
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton && webView.canGoBack()) {
            webView.goBack();
        } else if (v == forwardButton && webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
