/*
 * Shows a report template's rendered report in a WebView and lets the user export that report as a
 * spreadsheet. onCreate first builds the title bar from intent extras and wires the download icon.
 * Next, loadWebUrl reads the template id, JSON string and name and builds the view URL. Finally,
 * initWebView posts the JSON to that URL. Later, the export click reuses templateId, name, jsonStr
 * and the formatted beginTime and endTime to download an .xls file and offer it as an email
 * attachment.
 */
package mimeno.datacube.ui.activity;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.download.DownloadAsyncTask;
import mimeno.datacube.ui.download.DownloadListener;
import mimeno.datacube.ui.utils.DCDateTimeUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.IOException;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class DCReportOverviewWebActivity extends BaseActivity {

	/**
	 * Set by loadWebUrl with the template id, access token and language id in place of {0}, {1}
	 * and {2}; also reloaded after a tel: link is handled.
	 */
	private String url; // 报表页面地址
	private ProgressBar webLoading;
	private WebView webView;

	/**
	 * Sent as the POST body of the report page and also handed to the export download.
	 */
	private String jsonStr;
	
	/**
	 * Holds the formatted start time, which appears in the title and in the export file name;
	 * endTime is used the same way.
	 */
	private String beginTime;
	private String endTime;
	private String name;
	/**
	 * Read from the "ReportTemplateId" extra; fills {0} in both the view URL and the export URL.
	 */
	private Guid templateId;

    // 是否外部打开,默认内部打开
    private boolean isAllowOpenInSystemBrowser = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_main_web_dc);
		// initActionBar only registers the export click, so the templateId, name and jsonStr it
		// uses are already set by loadWebUrl before any tap can happen.
		initActionBar();

		// Must run before initWebView, which posts to url with jsonStr.
		loadWebUrl();
		initWebView();
	}
	
	private void initActionBar(){
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
		abTitleBar.setLogoLine(R.drawable.dc_receive_imaginary_line);
		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));
		abTitleBar.clearTitleView();
		
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blanks and stops the page before finishing, so a load in progress is halted; the
				// back key does the same.
				webView.loadUrl("");
				webView.stopLoading();
				finish();
			}
		});
		LinearLayout titleLayout = abTitleBar.getTitleTextLayout();
		titleLayout.removeAllViews();
		View rootView = View.inflate(DCReportOverviewWebActivity.this, R.layout.dc_activity_web_title_bar, null); 
		TextView tvTitle = (TextView) rootView.findViewById(R.id.tvAbTitle);
		tvTitle.setText(getIntent().getStringExtra("NameString"));
		TextView tvTime = (TextView) rootView.findViewById(R.id.tvAbTime);
		String startTime = getIntent().getStringExtra("BeginTime");
		String endTime = getIntent().getStringExtra("EndTime");

		// The same formatted strings are kept in fields for the export file name.
		beginTime = DCDateTimeUtils.formatTime(startTime);
		this.endTime = DCDateTimeUtils.formatTime(endTime);
		
		tvTime.setText(beginTime + " - " + this.endTime);
		titleLayout.addView(rootView);

		View rightView = LayoutInflater.from(this).inflate(R.layout.actionbar_right_view_layout,null);
		ImageView imgRight = (ImageView) rightView.findViewById(R.id.ivRight);
		imgRight.setVisibility(View.VISIBLE);
		imgRight.setImageResource(R.drawable.dc_download_icon);

		abTitleBar.clearRightView();
		abTitleBar.addRightView(rightView);
		
		responseToExportReport(imgRight);
	}
	
	private void responseToExportReport(ImageView imgView){
		imgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores rapid repeated taps so that one tap starts only one export.
				if(!Utils.isFastDoubleClick()){
					LoadingView.show(DCReportOverviewWebActivity.this, DCReportOverviewWebActivity.this);
					
					HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
					// With no engine available the loading dialog shown above is dismissed
					// and a failure toast is shown.
					if (httpEngine != null) {
						try {
							// {0} takes the template id and {1} the current time converted to UTC;
							// the result is appended to the engine's root URL.
							String relativeUrl = "ReportTemplates/{0}/ExportReports?start=0&count=9999&reportTemplateTimestamp={1}";
							Date now = new Date();
							Date utcNow = DateTimeUtility.convertLocalToUtc(now);
							
							String url = UrlUtility.combine(httpEngine.getRootUrl(), UrlUtility.format(relativeUrl, templateId, DateTimeUtility.getDateTimeString(utcNow)));
							StringBuilder ntName = new StringBuilder();
							ntName.append(name).append("_").append(beginTime)
								  .append("_").append(endTime).append(".xls");
							// For a name Sales with formatted times A and B, this builds
							// Sales_A_B.xls under external app storage. Any old file at that path
							// is deleted first, so the download writes a fresh copy.
							String fileName = CollaborationHeart.getAppStorage().getExternalPath(ntName.toString());
							StorageUtility.deleteFile(fileName);
							new DownloadAsyncTask(url, jsonStr, DirectoryConfiguration.getAccessToken(getApplication()), fileName, new DownloadListener(){

								@Override
								public void onSuccess(Object res) {
									LoadingView.dismiss();
									// A non-null result is taken as the saved file path and opened
									// in an email intent with the report name in the subject. A
									// null result only shows the success toast.
									if (res != null) {
										String filePath = (String) res;
										Intent intent = SystemUtility.createSendEmailIntent(DCReportOverviewWebActivity.this, "", 
												getString(R.string.export_email_title, name), filePath);
										startActivity(intent);
									} else {
										Toast.makeText(DCReportOverviewWebActivity.this, getString(R.string.export_succeed),
												Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onFailed() {
									LoadingView.dismiss();
									Toast.makeText(DCReportOverviewWebActivity.this, getString(R.string.export_failed), Toast.LENGTH_LONG).show();
								}
								
							}).execute();
						} catch (IOException e) {
							e.printStackTrace();
							LoadingView.dismiss();
							Toast.makeText(DCReportOverviewWebActivity.this, getString(R.string.export_failed), Toast.LENGTH_LONG).show();
						}
					} else {
						LoadingView.dismiss();
						Toast.makeText(DCReportOverviewWebActivity.this, getString(R.string.export_failed), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	private void loadWebUrl(){
		templateId = (Guid)getIntent().getSerializableExtra("ReportTemplateId");
		String token = DirectoryConfiguration.getAccessToken(this);
		String rootUrl = DataCubeApplication.getHttpRootUrl(); 
		jsonStr = getIntent().getStringExtra("JsonString");
		name = getIntent().getStringExtra("NameString");
		
		// 正式地址
				url = rootUrl + "/Web/ReportTemplates/{0}/Reports/View?accessToken={1}&lcid={2}"; 
				// The access token travels in the query string, so the page needs no extra
				// headers.
				url = UrlUtility.format(url, templateId, token, AppProfileUtils.getSystemLanguageId());
	}
	
	
	private void initWebView() {
		webView = (WebView) findViewById(R.id.web);
		webLoading = (ProgressBar) findViewById(R.id.web_loading);
		//应用可绑定到Javascript  
		webView.getSettings().setJavaScriptEnabled(true);
		//设置此属性，可任意比例缩放。大视图模式
		webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        //滚动条
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);

        // 设置全屏显示
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL containing tel: sends the part starting at tel: to the dialer. The
				// report view is then reloaded with a plain GET, without the JSON body. Every
				// other URL loads inside this WebView, and returning true keeps it from opening
				// elsewhere.
				if (url.contains("tel:")) {
				      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(url.indexOf("tel:"))));
				      startActivity(intent);
				      view.loadUrl(DCReportOverviewWebActivity.this.url);
				}else {
					view.loadUrl(url);
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (webLoading != null) {
					webLoading.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl); 
			}
		});
		//设置WebChromeClient类
		webView.setWebChromeClient(new WebChromeClient() { 
			//更新加载进度条
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(webLoading != null){
					// The bar is shown and updated while progress is below 100 and hidden at 100;
					// onPageFinished also hides it.
					if (newProgress < 100) {
						webLoading.setVisibility(View.VISIBLE);
						webLoading.setProgress(newProgress);
					} else {
						webLoading.setVisibility(View.GONE);
					}
				}
			}
		}); 
		// The first load is a POST, so the report page receives jsonStr as the request body rather
		// than in the query string.
		webView.postUrl(url, EncodingUtils.getBytes(jsonStr, "base64"));     
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back blanks and stops the page and finishes the activity, just like the title logo, then
		// still passes the key on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			webView.loadUrl("");
			webView.stopLoading();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops any pending load, drops the view references and swaps in an empty layout so the
		// WebView is detached from the content.
		webView.stopLoading();
		webLoading = null;
		webView = null;
		setContentView(R.layout.view_null);
	}
}
