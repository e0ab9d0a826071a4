/*
 * Takes text shared in through an intent, picks the first well-formed URL in it, asks a web-parser
 * service for that page's preview, and lets the user post the result as a moment. onCreate wires
 * the buttons with send disabled and calls parseWeb. parseWeb checks for input and a signed-in
 * user, extracts URLs and invokes WebParserItem; its success callback fills the preview views,
 * stores externalContent and enables send. The send button passes that stored content to
 * createMoment, which posts a CreateMoment request and finishes on success. Several callbacks test
 * view fields against null first, because onDestroy sets those fields to null while a request may
 * still be pending.
 */
package mimeno.app;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.entity.ExternalContent;
import mimeno.common.invokeitems.WebParserItem;
import mimeno.momentgarden.invokeitems.moment.CreateMoment;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.module.MomentType;
import mimeno.momentgarden.ui.MomentApplication;

import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 微闻分享蓝微
 */
public class ShareWebActivity extends Activity {

	private ImageView previewImage;
	private TextView title;
	private TextView url;
	private Button send;
	private static Object sync = new Object();

	/**
	 * Set only in the parse success callback, in the same block that enables send, so the send
	 * handler always passes parsed content to createMoment.
	 */
	private ExternalContent externalContent;
	private View loading;
	/**
	 * Becomes true once an extracted URL passes java.net.URL parsing; if none does, parseWeb shows
	 * an error toast and finishes.
	 */
	private boolean haveRightLink=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_dialog);

		loading = findViewById(R.id.loading);
		previewImage = (ImageView) findViewById(R.id.share_preview);
		title = (TextView) findViewById(R.id.share_title);
		url = (TextView) findViewById(R.id.share_url);
		findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		send = (Button) findViewById(R.id.share_send);
		// Stays disabled until the parser service returns a preview, so no moment can be created
		// with a null externalContent.
		send.setEnabled(false);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createMoment(externalContent);
			}
		});
		// EXTRA_TEXT may hold a URL mixed with other text, or be missing; parseWeb handles both
		// cases.
		String sharedUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		parseWeb(sharedUrl);
	}

	@Override
	protected void onDestroy() {
		// Clearing these references makes callbacks that arrive after destruction see null and
		// skip their UI updates.
		previewImage = null;
		title = null;
		url = null;
		send = null;
		loading = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}

	/**
	 * 连接解析 共享的url可能不正确
	 */
	private void parseWeb(String sharedUrl) {
		// Null or empty shared text ends the activity at once with a toast.
		if (TextUtils.isEmpty(sharedUrl)) {
			Toast.makeText(ShareWebActivity.this, R.string.share_notrecognize_data, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			loading.setVisibility(View.VISIBLE);
			// Sharing needs a signed-in user; an empty user id finishes the activity before any
			// network call is made.
			if (Guid.isNullOrEmpty(DirectoryConfiguration.getUserId(this))) {
				Toast.makeText(this, R.string.share_need_login, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// extract all sharedUrl
				List<String> allLink=extractUrls(sharedUrl);
				// An empty list leaves haveRightLink false, which leads to the error toast below.
				if(allLink.size()==0)
				{
					haveRightLink=false;
				}
				// Takes the first candidate that java.net.URL accepts; a malformed one is skipped
				// and the loop tries the next.
				for(String item:allLink)
				{
					try {
						// 检测是否正确url 分享大多url为原网页中带的url可能不正确,先截串 
						URL URL = new URL(item);
						// From here on, sharedUrl holds only the accepted URL, not the whole
						// shared text.
						sharedUrl=URL.toString();
						haveRightLink=true;
						break;

					} catch (MalformedURLException e) {
						e.printStackTrace();
						haveRightLink=false;
					} 

				}
				//callWebService
				if(!haveRightLink)
				{
					Toast.makeText(this, R.string.anlysis_link_error, Toast.LENGTH_SHORT).show();
					this.finish();
					return;
				}
				// If no engine is returned, no request is sent and the loading view stays visible
				// with the activity open.
				HttpEngine engine = MainApplication.getTempMimeNoEngineInstance();
				if (engine != null){
					WebParserItem webParserItem = new WebParserItem(MomentApplication.momentAppId,sharedUrl);
					// call
					engine.invokeAsync(webParserItem, 4, true, new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item, boolean isCache) {
							if (loading != null && send != null && title != null) {
								loading.setVisibility(View.GONE);
								send.setEnabled(true);
								ExternalContent result = ((WebParserItem) item).getOutput();
								// An empty imageId hides the preview image instead of loading one.
								if (!Guid.isNullOrEmpty(result.imageId)) {
									// Asks for a type 3 JPEG sized 120 by 150 dp converted to
									// pixels; getImageName builds the file name from these values.
									String imageUrl = getImageUrl(result.imageId, 3,
											DensityUtils.dp2px(120), DensityUtils.dp2px(150), "jpg");
									BOImageLoader.getInstance().DisplayImage(imageUrl, previewImage);
								} else {
									previewImage.setVisibility(View.GONE);
								}
								title.setText(result.text);
								url.setText(result.url);

								externalContent = result;
							}
						}

						@Override
						public void handleFailure(HttpInvokeItem item, boolean isCache) {
							// Only a failure that is not from the cache closes the page; cache
							// failures are ignored.
							if (!isCache) {
								// network is disabled, so finish this page.
								Toast.makeText(ShareWebActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
								if (loading != null)
									loading.setVisibility(View.GONE);
								finish();
							}
						}
					});
				}
			}

		}
	}
	/**
	 * ++ 若多个分享网页会自动截取,所以应该检查正确性
	 */
	public static List<String> extractUrls(String text) 
	{ 
		// Collects every matching substring in order of appearance and returns an empty list,
		// never null, when nothing matches.
		List<String> containedUrls = new ArrayList<String>(); 
		String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

		Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
		Matcher urlMatcher = pattern.matcher(text); 
		// url start normally with http and cannot contain Chinese. 
		while (urlMatcher.find()) 
		{ 
			containedUrls.add(text.substring(urlMatcher.start(0), 
					urlMatcher.end(0))); 
		} 

		return containedUrls; 
	} 

	/**
	 * 创建微闻-分享操作
	 */
	private void createMoment(ExternalContent externalContent) {
		// Builds a moment with no text, media, location or parent, whose only payload is the
		// parsed external content; metadata is an empty JSON object.
		Moment momentEntity = new Moment();
		momentEntity.ownerId = DirectoryConfiguration.getUserId(ShareWebActivity.this);
		momentEntity.parentId = Guid.empty;
	
		momentEntity.type = MomentType.Moment;
		momentEntity.text = "";
		momentEntity.imageList = "";
		momentEntity.audio = Guid.empty;
		momentEntity.video = Guid.empty;
		momentEntity.status = 0;
		momentEntity.longitude = 0;
		momentEntity.latitude = 0;
		momentEntity.isLocationDetected = false;

		momentEntity.visibility = true;
		momentEntity.externalContent = externalContent;

		momentEntity.metadata = "{}";

		CreateMoment invokeItem = new CreateMoment(momentEntity);
		// Loading stays visible until a callback hides it; if the engine is null, it is never
		// hidden.
		loading.setVisibility(View.VISIBLE);

		HttpEngine engine = MainApplication.getTempMomentEngineInstance();
		if (engine != null)
			engine.invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {

				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isCache) {
					if (loading != null)
						loading.setVisibility(View.GONE);
					HttpInvokeItem.HttpInvokeItemStandardOutput result = ((CreateMoment) item).getOutput();
					// Code 0 counts as success and closes the activity; any other code keeps it
					// open with send still enabled.
					if (result.code == 0) {
						Toast.makeText(ShareWebActivity.this,
								R.string.share_succeeded, Toast.LENGTH_SHORT).show();
						finish();
					}else {
						Toast.makeText(ShareWebActivity.this,
								R.string.failed_to_share, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean isCache) {
					// Failures that come from the cache are ignored here; only a network failure
					// hides loading and shows the toast.
					if (!isCache) {
						if (loading != null)
							loading.setVisibility(View.GONE);
						
						Toast.makeText(ShareWebActivity.this,
								R.string.network_disable, Toast.LENGTH_SHORT).show();
					}

				}
			});
	}

	/**
	 * Joins the default image service URL, the literal "mg" segment and the name from getImageName
	 * using UrlUtility.combine.
	 */
	private String getImageUrl(Guid id, int type, int width, int height, String suffix) {
		String baseServiceUrl = DirectoryConfiguration.getDefaultImageService(ShareWebActivity.this);

		String imageUrl = UrlUtility.combine(baseServiceUrl, "mg");
		String name = getImageName(id, type, width, height, suffix);
		imageUrl = UrlUtility.combine(imageUrl, name);
		return imageUrl;
	}

	public String getImageName(Guid id, int type, int width, int height, String suffix) {
		// Type 5 ignores the requested size: getImageName(id, 3, 240, 300, "jpg") gives
		// "<id>_3_240_300.jpg", while type 5 with the same size gives "<id>_5_1_1.jpg".
		if (type == 5) {
			width = 1;
			height = 1;
		}

		return id.toString() + "_" + type + "_"
				+ width + "_" + height + "." + suffix;
	}
}
