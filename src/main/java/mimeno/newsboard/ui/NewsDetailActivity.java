/*
 * Shows one news item in detail, either as server-rendered HTML in a WebView or as a native title,
 * date, text and image pager, and lets the user comment on it and share it. onCreate reads the
 * news id and an optional News from the intent, and showData either loads the HTML page at once or
 * falls back to getNewsDetail. The fetch callback fills the views and picks whether the send
 * button or the share icon is shown, based on shareLevel. The comment count in the title bar is
 * shared state, changed by fetched data, by posting a comment and by notification 9044, and each
 * change is re-broadcast as notification 9056 with an UpdateEntity. Sharing opens a bottom sheet
 * whose listener builds text through appendText and getNewsShareUrl and hands it to an email
 * intent or to ShareSDK platforms.
 */
package mimeno.newsboard.ui;

import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.UrlUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.newsboard.invokeitems.CreateComment;
import mimeno.newsboard.invokeitems.GetNewsInvokeItem;
import mimeno.newsboard.models.Comment;
import mimeno.newsboard.models.CommentType;
import mimeno.newsboard.models.News;
import mimeno.newsboard.models.NewsType;
import mimeno.newsboard.models.UpdateEntity;
import mimeno.newsboard.ui.adapter.NewsImageAdapter;
import mimeno.newsboard.ui.widget.KeyboardHandledLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.bottomsheet.BottomSheet;
import collaboration.infrastructure.ui.bottomsheet.BottomSheetListener;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.CirclePageIndicator;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.GetDataType;
import com.nostra13.universalimageloader.cache.disc.DiskCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class NewsDetailActivity extends BaseActivity {

    /**
     * Codes that appendText switches on to pick the layout of the shared text: email body,
     * subtitle only for WeChat targets, or title plus link for Weibo.
     */
    private static final int SOCIAL_TEXT = 2;
    private static final int EMAIL_TEXT = 1;
    private static final int WEIBO_TEXT = 3;

    /**
     * File names appended to the ShareSDK cache directory by initImagePath; the bundled share
     * images are written there once and reused afterwards.
     */
    private static final String FILE_EMAIL_NAME = "pic_share_ioffice_email.jpg";
    private static final String FILE_SINA_NAME = "pic_share_ioffice_sina.jpg";

    /**
     * Static paths set on a background thread by initImagePath, so they stay null until a sharing
     * dialog has been opened and that thread has finished, and they are reset to null if writing
     * either file throws.
     */
    public static String EMAIL_IMAGE_PATH;
    public static String SINA_IMAGE_PATH;

    /**
     * Either the News passed in the intent or the output of the latest successful fetch; the share
     * handlers and appendText read its fields directly, so it must be set before sharing.
     */
    private News mNews;
    private TextView itemTitle;
    private TextView date;
    private WebView mWebView;
    private RelativeLayout noDataView;
    /**
     * Id read from the "NewsId" extra; every fetch, comment, notification payload and share link
     * is keyed on it.
     */
    private Guid newsId;
    private TextView content;
    private ViewPager images;
    private View imageContainer;
    private CirclePageIndicator indicator;
    /**
     * Last count written by updateCommentCountView; comment deltas from notifications and new
     * posts are added to this value.
     */
    private int commentCount = 0;
    private TextView commentCountView;
    private Animation mAnimation;
    private AbTitleBar mAbTitleBar;
    private String pattern;
    /**
     * Guards notification 9055 so it is posted at most once per activity instance, whether the
     * HTML page finishes loading first or a fetch succeeds first.
     */
    private boolean isUpdateReadCount;
    /**
     * Set by the 9044 observer and cleared by a successful fetch; while it is true, onResume
     * refetches the news with REGET.
     */
    private boolean isNeedRefresh = false;
    private KeyboardHandledLayout keyboardHandledLayout;
    private ImageView noDataImageView;
    private LinearLayout ll_native;
    private ImageButton img_share;
    private Button btn_send;
    private EditText edit_commentContent;
    /**
     * Copied from the news on each display; values 0 and 10 keep the send button visible and the
     * share icon hidden whatever the input holds.
     */
    private int shareLevel;

    /**
     * Replaced with a new ShareActionCallback each time the sharing dialog opens, so every sheet
     * item sees a listener before its share call.
     */
    private PlatformActionListener paListener;

    /**
     * Registered for notification 9044 in onCreate and removed in onDestroy. Any notification
     * marks the news for a refetch on resume. An Integer payload is treated as a change in comment
     * count, so a count of 5 with delta -1 shows 4, and the same delta is forwarded as 9056
     * together with the news id.
     */
    private Observer didCommentUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            isNeedRefresh = true;
            if (data != null) {
                Integer delta = (Integer) data;
                updateCommentCountView(commentCount + delta, false);

                NotificationCenter.getInstance().postNotification(9056, new UpdateEntity(newsId, delta));
            }
        }
    };

    /**
     * The keyboard layout's send button passes the typed text here; addComments ignores empty
     * text.
     */
    private KeyboardHandledLayout.OnCustomKeyboardListener mKeyboardListener = new KeyboardHandledLayout.OnCustomKeyboardListener() {
        @Override
        public void didSendButtonClicked(String text) {
            addComments(text);
        }
    };
    /**
     * The keyboard layout's share icon opens the bottom share sheet.
     */
    private KeyboardHandledLayout.OnShareKeyboardListener mShareKeyboardListener = new KeyboardHandledLayout.OnShareKeyboardListener() {

        @Override
        public void didShareButtonClicked() {
            showSharingDialog();
        }
    };

    // 底部分享菜单监听器
    private BottomSheetListener bottomSheetListener = new BottomSheetListener() {

        @Override
        public void onSheetShown() {

        }

        @Override
        public void onSheetItemSelected(MenuItem item) throws UnsupportedEncodingException {
            // Each branch reads mNews. Email builds its subject from the news title and the
            // corporation name, and its body from the email pattern, then leaves the sending to an
            // external mail app. Weibo posts the title followed by the share link, with single
            // sign-on turned off.
            int resId = item.getItemId();
            if (resId == R.id.share_email) {
                String emailTitle = MessageFormat.format(getString(R.string.share_email_flag), mNews.title,
                        DirectoryConfiguration.getCorporationInfoName(NewsDetailActivity.this));
                String share_eamil_text = appendText(EMAIL_TEXT);
                startActivity(SystemUtility.createSendEmailIntentWithContent(emailTitle, share_eamil_text));
            } else if (resId == R.id.share_weibo) {
                String shareWeiBoContent = appendText(WEIBO_TEXT);
                SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
                Platform weibo = ShareSDK.getPlatform(NewsDetailActivity.this, SinaWeibo.NAME);
                weibo.SSOSetting(false);
                sp.text = shareWeiBoContent;
                // The thumbnail is requested at 120x90 dp as jpg. If the image loader already
                // holds that exact URL on disk, the local file is passed to the SDK; otherwise the
                // remote URL is passed.
                if (!Guid.isNullOrEmpty(mNews.image)) {
                    String url = CollaborationHeart.getNewsBoardImageHub().getImageUrl(
                            mNews.image, 3,
                            DensityUtils.dp2px(120), DensityUtils.dp2px(90), "jpg");
                    String path = getCacheImagePath(url);
                    if (TextUtils.isEmpty(path)) {
                        sp.imageUrl = url;
                    } else {
                        sp.imagePath = path;
                    }
                }

                weibo.setPlatformActionListener(paListener);
                weibo.share(sp);
            } else if (resId == R.id.share_wechat) {

                Wechat.ShareParams wsp = new Wechat.ShareParams();

                wsp.title = mNews.title;
                wsp.text = appendText(SOCIAL_TEXT);
                wsp.url = getNewsShareUrl();

                // Same thumbnail choice as for Weibo. When the news has no image, a bundled
                // default drawable is decoded and sent as raw bitmap data, so a WeChat share
                // always carries an image.
                if (!Guid.isNullOrEmpty(mNews.image)) {
                    String url = CollaborationHeart.getNewsBoardImageHub().getImageUrl(
                            mNews.image, 3,
                            DensityUtils.dp2px(120), DensityUtils.dp2px(90), "jpg");
                    String path = getCacheImagePath(url);
                    if (TextUtils.isEmpty(path)) {
                        wsp.imageUrl = url;
                    } else {
                        wsp.imagePath = path;
                    }
                } else {
                    wsp.imageData = BitmapFactory.decodeResource(getResources(), R.drawable.news_default_list_item_image_bg);
                }

                wsp.shareType = 4;
                Platform wpf = ShareSDK.getPlatform(NewsDetailActivity.this, Wechat.NAME);
                wpf.setPlatformActionListener(paListener);
                wpf.share(wsp);
            } else if (resId == R.id.share_moments) {

                // Mirrors the WeChat branch field for field but targets the Moments platform.
                WechatMoments.ShareParams wmsp = new WechatMoments.ShareParams();

                wmsp.title = mNews.title;
                wmsp.text = appendText(SOCIAL_TEXT);
                wmsp.url = getNewsShareUrl();
                if (!Guid.isNullOrEmpty(mNews.image)) {
                    String url = CollaborationHeart.getNewsBoardImageHub().getImageUrl(
                            mNews.image, 3,
                            DensityUtils.dp2px(120), DensityUtils.dp2px(90), "jpg");
                    String path = getCacheImagePath(url);
                    if (TextUtils.isEmpty(path)) {
                        wmsp.imageUrl = url;
                    } else {
                        wmsp.imagePath = path;
                    }
                } else {
                    wmsp.imageData = BitmapFactory.decodeResource(getResources(), R.drawable.news_default_list_item_image_bg);
                }
                wmsp.shareType = 4;
                Platform wmpf = ShareSDK.getPlatform(NewsDetailActivity.this, WechatMoments.NAME);
                wmpf.setPlatformActionListener(paListener);
                wmpf.share(wmsp);
            }
        }

        @Override
        public void onSheetDismissed() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ShareSDK is set up before any share call can happen. setAbContentView must come before
        // initView, because the views are looked up in that layout. initActionbar must come before
        // showData, because showData writes the comment count into the title bar view it creates.
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        this.setAbContentView(R.layout.layout_news_detail_activity);
        initActionbar();

        newsId = (Guid) getIntent().getSerializableExtra("NewsId");

        mNews = getIntent().getParcelableExtra("News");
        initView();

        showData(mNews);

        // Loaded after showData, which is safe because showData only updates the count without
        // animation; later animated updates use this instance.
        mAnimation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.comment_count_view_anim);

        NotificationCenter.getInstance().addObserver(9044, didCommentUpdated);


        // When the module may not be created, an expired dialog is shown, and the loading overlays
        // elsewhere are skipped under the same check.
        if (!AppProfileUtils.allowCreatingMoudle(this, NewsBoardApplication.newsBoardAppId)) {
            DialogUtility.showExpiredDialog(this);
        }
    }


    private void showData(News m) {

        // Three paths. With no News in the intent, the item is fetched. An HTML item is loaded
        // straight into the WebView without waiting for a fetch. Any other type is fetched too,
        // because only the fetch callback fills the native layout.
        if (m == null) {
            //从服务拿
            getNewsDetail(GetDataType.FIRST_GET);
        } else if (m.type == NewsType.Html) {

            noDataView.setVisibility(View.GONE);
            shareLevel = m.shareLevel;
            if (shareLevel == 0 || shareLevel == 10) {
                shareOrSend(false);
            }
            showShare();
            updateCommentCountView(m.commentCount, false);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.getSettings().setJavaScriptEnabled(true);

            // The AccessToken header is sent on the first load and on any later link whose scheme
            // and host match the news service; other links load without it.
            final Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            additionalHttpHeaders.put("AccessToken", DirectoryConfiguration.getAccessToken(this));
            GetNewsInvokeItem item = new GetNewsInvokeItem(m.id);
            // Result has the form <service base>/<relative path of the item>/html?lcid=<system
            // language id>.
            String url = DirectoryConfiguration.getDefaultNewsBoardService(getBaseContext()) + "/" + item.getRelativeUrl() + "/html";
            url = url + "?lcid=" + AppProfileUtils.getSystemLanguageId();
            // The overlay shown here is dismissed in onPageFinished.
            if (AppProfileUtils.allowCreatingMoudle(this, NewsBoardApplication.newsBoardAppId))
                LoadingView.show(this, this);

            // Returning true takes over every navigation, so all loads inside the page go through
            // the header decision below.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isNewsBoardServiceUrl(url)) {
                        view.loadUrl(url, additionalHttpHeaders);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Whichever of this callback and the fetch success runs first posts 9055; the
                    // flag stops the other from posting it again.
                    if (!isUpdateReadCount) {
                        NotificationCenter.getInstance().postNotification(9055, newsId);
                        isUpdateReadCount = true;
                    }
                    LoadingView.dismiss();
                }
            });

            mWebView.loadUrl(url, additionalHttpHeaders);

        } else {

            getNewsDetail(GetDataType.FIRST_GET);
        }
    }

    private boolean isNewsBoardServiceUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri service = Uri.parse(DirectoryConfiguration.getDefaultNewsBoardService(getBaseContext()));
        return target.getHost() != null && target.getHost().equalsIgnoreCase(service.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(service.getScheme());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches after the 9044 observer has flagged a change while another screen was on top.
        if (isNeedRefresh) {
            getNewsDetail(GetDataType.REGET);
        }
    }

    @Override
    protected void onDestroy() {

        // Unregistering here stops NotificationCenter from keeping a reference to this activity
        // after it is destroyed.
        NotificationCenter.getInstance().removeObserver(9044, didCommentUpdated);

        super.onDestroy();
    }

    private void initView() {
        noDataView = (RelativeLayout) findViewById(R.id.content_loading);
        noDataImageView = (ImageView) findViewById(R.id.content_loading_image);
        images = (ViewPager) findViewById(R.id.images);
        content = (TextView) findViewById(R.id.content);

        imageContainer = findViewById(R.id.images_container);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        itemTitle = (TextView) findViewById(R.id.news_item_title);
        date = (TextView) findViewById(R.id.news_item_date);
        mWebView = (WebView) findViewById(R.id.new_vb);
        ll_native = (LinearLayout) findViewById(R.id.ll_native);
        // Tapping the no-data image retries the first fetch.
        noDataImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNewsDetail(GetDataType.FIRST_GET);
            }
        });

        keyboardHandledLayout = (KeyboardHandledLayout) findViewById(R.id.news_keyboard_container);

        img_share = (ImageButton) keyboardHandledLayout.findViewById(R.id.share_btn);
        btn_send = (Button) keyboardHandledLayout.findViewById(R.id.send_btn);
        edit_commentContent = (EditText) keyboardHandledLayout.findViewById(R.id.editText);
        keyboardHandledLayout.setKeyboardListener(mKeyboardListener);
        keyboardHandledLayout.setShareboardListener(mShareKeyboardListener);

        // Tapping the body text or touching the WebView closes the keyboard toolbar. The touch
        // listener returns false, so the WebView still handles scrolling and link taps.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardHandledLayout.dismissToolbar();
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyboardHandledLayout.dismissToolbar();
                return false;
            }
        });
    }

    private void initActionbar() {
        // The logo acts as back and finishes the activity. The inflated count view replaces any
        // right-side views, and tapping it opens NewsCommentsActivity for result with request code
        // 9040 and the news id under "newsId".
        mAbTitleBar = getTitleBar();

        mAbTitleBar.setLogo(R.drawable.btn_news_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_inews_bg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        commentCountView = (TextView) View.inflate(this, R.layout.layout_action_bar_right_view, null);

        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(commentCountView);

        commentCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsDetailActivity.this, NewsCommentsActivity.class);
                intent.putExtra("newsId", newsId);
                startActivityForResult(intent, 9040);
            }
        });
    }

    private void getNewsDetail(GetDataType type) {
        // A first load passes cache action 4 to the engine and a refetch passes 3; the callback
        // can therefore be reached with isCache either true or false.
        int cacheActionType = 3;

        if (type == GetDataType.FIRST_GET) {
            cacheActionType = 4;
        }
        NewsBoardApplication.getNewsEngine().invokeAsync(new GetNewsInvokeItem(newsId), cacheActionType, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                // The refresh flag is cleared before the view check, so a late success after the
                // views are gone still stops repeated refetches.
                isNeedRefresh = false;
                if (itemTitle == null || noDataView == null) {
                    return;
                }
                if (!isUpdateReadCount) {
                    NotificationCenter.getInstance().postNotification(9055, newsId);
                    isUpdateReadCount = true;
                }
                noDataView.setVisibility(View.GONE);

                // The fetched news replaces mNews, so later shares and count updates use the
                // server data rather than the intent copy.
                mNews = ((GetNewsInvokeItem) item).getOutput();

                shareLevel = mNews.shareLevel;
                if (shareLevel == 0 || shareLevel == 10) {
                    shareOrSend(false);
                }
                showShare();
                updateCommentCountView(mNews.commentCount, false);

                // An HTML item loads the page with the same header rules as showData; any other
                // type shows the native layout and hides the WebView.
                if (NewsType.Html == mNews.type) {
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    final Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
                    additionalHttpHeaders.put("AccessToken", DirectoryConfiguration.getAccessToken(NewsDetailActivity.this));

                    String url = DirectoryConfiguration.getDefaultNewsBoardService(getBaseContext()) + "/" + ((GetNewsInvokeItem) item).getRelativeUrl() + "/html";
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (isNewsBoardServiceUrl(url)) {
                                view.loadUrl(url, additionalHttpHeaders);
                            } else {
                                view.loadUrl(url);
                            }
                            return true;
                        }
                    });
                    mWebView.loadUrl(url, additionalHttpHeaders);
                    LoadingView.dismiss();
                } else {
                    mWebView.setVisibility(View.GONE);
                    itemTitle.setText(mNews.title);
                    content.setText(mNews.content);
                    // The date is written only when beginTime is set; it is converted from UTC to
                    // local time before formatting.
                    if (mNews.beginTime != null) {
                        date.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.NewsDetail, DateTimeUtility.convertUtcToLocal(mNews.beginTime)));
                    }
                    // A null image list counts as 0 and hides the pager block. With a single image
                    // the pager shows but the page indicator is hidden; with three, both show.
                    int count = mNews.imageListObject == null ? 0 : mNews.imageListObject.size();
                    if (mNews.imageListObject != null && count > 0) {
                        images.setAdapter(new NewsImageAdapter(NewsDetailActivity.this, DensityUtils.getScreenWidth(NewsDetailActivity.this), mNews.imageListObject));
                        indicator.setViewPager(images);
                        if (count == 1)
                            indicator.setVisibility(View.GONE);
                        imageContainer.setVisibility(View.VISIBLE);
                    } else {
                        imageContainer.setVisibility(View.GONE);
                    }
                    LoadingView.dismiss();
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                // A cache miss shows the loading overlay while the network request is pending. A
                // network failure shows the no-data view only if nothing has been displayed yet,
                // removes the overlay and shows a toast.
                if (isCache) {
                    if (AppProfileUtils.allowCreatingMoudle(NewsDetailActivity.this, NewsBoardApplication.newsBoardAppId))
                        LoadingView.show(NewsDetailActivity.this, NewsDetailActivity.this);
                } else {
                    if (mNews == null && noDataView != null) {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                    LoadingView.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.network_disable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateCommentCountView(int count, boolean hasAnimation) {

        // The count is stored at once, so deltas that arrive during the animation add to the new
        // value. Labels above 99 read "99+": 100 gives "99+", while 42 is passed through as 42.
        commentCount = count;
        String commentCountText = (commentCount > 99) ? getString(R.string.title_right_view_text, "99+") : getString(R.string.title_right_view_text, commentCount);
        if (!hasAnimation) {
            commentCountView.setText(commentCountText);
        } else {
            // After 100 ms any running animation is cancelled, and the new label is set only when
            // the animation ends, so the number changes after the effect plays.
            commentCountView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAnimation.cancel();
                    mAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            commentCountView.setText(commentCountText);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    commentCountView.startAnimation(mAnimation);
                }

            }, 100);
        }
    }

    private void addComments(String text) {
        // A comment is built only for non-empty text, carrying the news id, the current user, type
        // Comment and the current time in UTC.
        if (!TextUtils.isEmpty(text)) {
            Comment comment = new Comment();
            comment.setNewsId(newsId);
            comment.setOwnerId(DirectoryConfiguration.getUserId(this));
            comment.setType(CommentType.Comment);
            comment.setText(text);
            comment.setCreatedDate(DateTimeUtility.convertLocalToUtc(new Date()));

            LoadingView.show(this, this);
            CreateComment createComment = new CreateComment(comment);
            HttpEngine httpEngine = NewsBoardApplication.getNewsEngine();
            if (httpEngine == null) {
                showToast(R.string.network_disable);
                return;
            }
            httpEngine.invokeAsync(createComment, 3,
                    true, new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

                        @Override
                        public void handleStatusSuccess(HttpInvokeItem result, boolean isCache) {
                            LoadingView.dismiss();

                            CreateComment.Result createResult = ((CreateComment) result).getOutput();
                            // Only result code 0 counts as success. It clears the input, shows a
                            // toast, raises the count by one with animation and broadcasts a delta
                            // of 1. Any other code just removes the overlay.
                            if (createResult.code == 0L) {
                                keyboardHandledLayout.getInputView().setText("");
                                Toast.makeText(NewsDetailActivity.this, R.string.send_successful, Toast.LENGTH_SHORT).show();
                                updateCommentCountView(commentCount + 1, true);
                                NotificationCenter.getInstance().postNotification(9056, new UpdateEntity(newsId, 1));
                            }

                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem result, boolean isCache) {
                            LoadingView.dismiss();
                        }
                    });
        }
    }

    private void showSharingDialog() {
        // The listener is created before the sheet is shown, so every item handler has a callback.
        // The image files are prepared on a separate thread and may not be ready when the sheet
        // appears.
        initNotificationCallback();
        initImagePath();
        new BottomSheet.Builder(this, R.menu.news_grid_sheet).grid()
                .setListener(bottomSheetListener)
                .show();
    }

    private void initNotificationCallback() {

        int icon = R.drawable.notification_start;
        // On API level 21 and above, the white variant of the notification icon is used.
        if (Build.VERSION.SDK_INT >= 21) {
            icon = R.drawable.notification_start_white;
        }

        paListener = new ShareActionCallback(this, icon, getString(R.string.app_name));

    }

    // 获取图片在本地缓存中的路径
    private String getCacheImagePath(String imageUrl) {
        String path = null;
        // Returns an absolute path only when the disk cache holds an existing file for this exact
        // URL. An empty URL, a missing disk cache or a cache miss all give null, which callers
        // take as a signal to pass the remote URL.
        if (!TextUtils.isEmpty(imageUrl)) {
            DiskCache diskCache = BOImageLoader.getInstance().getDiskCache();
            if (diskCache != null) {
                File cacheImage = diskCache.get(imageUrl);
                if (cacheImage != null && cacheImage.exists()) {
                    path = cacheImage.getAbsolutePath();
                }
            }
        }
        return path;
    }

    // 初始化邮件和新浪图片的路径
    private void initImagePath() {
        // Runs off the UI thread. Each bundled drawable is written as a JPEG at quality 100, but
        // only when its file does not exist yet, so later calls reuse the files. Any throwable
        // clears both static paths.
        new Thread() {
            public void run() {
                try {
                    String path = com.mob.tools.utils.R.getCachePath(NewsDetailActivity.this, null);
                    EMAIL_IMAGE_PATH = path + FILE_EMAIL_NAME;
                    SINA_IMAGE_PATH = path + FILE_SINA_NAME;
                    File file_email = new File(EMAIL_IMAGE_PATH);
                    File file_sina = new File(SINA_IMAGE_PATH);

                    if (!file_email.exists()) {
                        file_email.createNewFile();

                        Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.share_email_image);
                        FileOutputStream fos = new FileOutputStream(file_email);
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }

                    if (!file_sina.exists()) {
                        file_sina.createNewFile();

                        Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.share_sina_image);
                        FileOutputStream fos = new FileOutputStream(file_sina);
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (Throwable t) {

                    t.printStackTrace();
                    EMAIL_IMAGE_PATH = null;
                    SINA_IMAGE_PATH = null;
                }

            }
        }.start();
    }

    public String appendText(int code) throws UnsupportedEncodingException {
        // EMAIL_TEXT fills the email pattern with title, subtitle, share link and a closing
        // string. SOCIAL_TEXT returns only the subtitle. WEIBO_TEXT joins title and link with no
        // separator. Any other code returns an empty string.
        String text = "";
        if (code == EMAIL_TEXT) {
            String emailPattern = getResources().getString(R.string.share_email_text);
            text = MessageFormat.format(emailPattern,
                    mNews.title,
                    mNews.subTitle,
                    getNewsShareUrl(),
                    getString(R.string.share_conncation_eamil));
        } else if (code == SOCIAL_TEXT) {
            text = mNews.subTitle;
        } else if (code == WEIBO_TEXT) {
            text = mNews.title + getNewsShareUrl();
        }
        return text;
    }

    private String getNewsShareUrl() throws UnsupportedEncodingException {
        // The last 16 characters of the corporation id string are dropped; a 36-character id
        // becomes its first 20 characters. The URL pattern is then filled with the service base,
        // that short id and the news id, and percent-escapes in the result are decoded as UTF-8.
        final String corporationId = DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()).toString();

        final String shortCorporationId = corporationId.substring(0, corporationId.length() - 16);
        String urlRaw = UrlUtility.format(getResources().getString(R.string.news_share_url), DirectoryConfiguration.getDefaultNewsBoardService(
                CollaborationHeart.getAppContext()), shortCorporationId, newsId);
        return URLDecoder.decode(urlRaw, "UTF-8");
    }

    private void showShare() {
        // The watcher swaps the buttons as the input changes. For share levels 0 and 10 it always
        // shows send. Otherwise, an empty input shows the share icon, and any text shows the send
        // button.
        edit_commentContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (shareLevel == 0 || shareLevel == 10) {
                    shareOrSend(false);
                }else {
                    if (edit_commentContent.getText().length() == 0){
                        shareOrSend(true);
                    }else if (edit_commentContent.getText().length() != 0){
                        shareOrSend(false);
                    }
                }
            }
        });
    }

    public void shareOrSend(boolean sendContentNull) {
        // Exactly one of the two buttons is visible afterwards: true shows the share icon, false
        // shows the send button.
        if (sendContentNull) {
            img_share.setVisibility(View.VISIBLE);
            btn_send.setVisibility(View.GONE);
        } else {
            img_share.setVisibility(View.GONE);
            btn_send.setVisibility(View.VISIBLE);
        }
    }
}
