package com.garmedor.yammer.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * Signs the user in to Yammer in a WebView, through Yammer's OAuth page for apps with no server
 * of their own: the page sends the browser back to REDIRECT_URI with the token in the fragment
 * ("#access_token=..."). The token is kept in DirectoryConfiguration and the screen closes with
 * RESULT_OK; going back closes it with RESULT_CANCELED. Yammer's sign-in service itself is not
 * rebuilt: the page is asked of the Yammer root under the app's server setting.
 */
public class YammerWebLoginActivity extends Activity {

    public static final String REDIRECT_URI = "http://yammer.login-redirect.example/";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(REDIRECT_URI)) {
                    onRedirected(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(YammerApplication.getYammerWebRoot() + "dialog/oauth?response_type=token&redirect_uri="
                + Uri.encode(REDIRECT_URI));
    }

    /**
     * The redirect carries either the token or an error; without a token the screen closes as
     * cancelled and the old token, if any, stays.
     */
    private void onRedirected(String url) {
        String fragment = Uri.parse(url).getEncodedFragment();
        String token = null;
        if (!TextUtils.isEmpty(fragment)) {
            for (String pair : fragment.split("&")) {
                if (pair.startsWith("access_token=")) {
                    token = Uri.decode(pair.substring("access_token=".length()));
                }
            }
        }
        if (TextUtils.isEmpty(token)) {
            setResult(RESULT_CANCELED);
        } else {
            DirectoryConfiguration.setYammerAccessToken(this, token);
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        webView.stopLoading();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
