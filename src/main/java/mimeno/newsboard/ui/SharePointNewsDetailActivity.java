/*
 * Shows one news item handed in through the launching Intent, building its body at run time from
 * JSON. onCreate sets up the title bar, reads the "NewsId" and "News" extras, looks up the views,
 * then calls showData. showData parses the item's content field as a JSON object and reads four
 * fixed keys in order. Each usable string value becomes a black TextView, or an ImageView when the
 * value is itself a JSON object with a Url. The views are appended to the content layout. A
 * missing item, empty content or a failed outer parse shows the no-content view instead of the
 * scroll view.
 */
package mimeno.newsboard.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import mimeno.newsboard.models.News;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.utilities.AppProfileUtils;

import org.json.JSONObject;

public class SharePointNewsDetailActivity extends BaseActivity {

    private LinearLayout content;
    private News mNews;
    private AbTitleBar mAbTitleBar = null;
    private RelativeLayout noContent;
    private ScrollView contentScroll;
    private Guid newsId;
    /**
     * Only these four keys are read, and in this order, which sets the top-to-bottom order of the
     * added views; any other keys in the content JSON are ignored.
     */
    private String[] keys={"Content1","Content2","Content3","Content4"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_share_point_news_detail);
        // The title bar must be ready before showData, which writes the news title into it.
        initActionbar();
        newsId = (Guid) getIntent().getSerializableExtra("NewsId");
        mNews = (News) getIntent().getParcelableExtra("News");

        // initView must run before showData, which toggles and fills the views it looks up here.
        initView();
        showData(mNews);
        // When allowCreatingMoudle returns false for the news board app id, the expired dialog is
        // shown over the already filled screen; the activity is not finished here.
        if(!AppProfileUtils.allowCreatingMoudle(this,NewsBoardApplication.newsBoardAppId)){
            DialogUtility.showExpiredDialog(this);
        }
    }


    private void initView() {
        noContent = (RelativeLayout) findViewById(R.id.no_content);
        contentScroll = (ScrollView) findViewById(R.id.content_scroll);
        content = (LinearLayout) findViewById(R.id.content);
    }

    private void initActionbar() {
        mAbTitleBar = getTitleBar();
        mAbTitleBar.setLogo(R.drawable.btn_news_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_inews_bg));
        // Tapping the logo closes the activity, and clearRightView leaves the right side of the
        // title bar empty.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAbTitleBar.clearRightView();
    }

    private void showData(News news) {
        // A missing News extra shows the no-content view and hides the scroll view.
        if(news == null) {
            noContent.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
        } else {
            mAbTitleBar.setTitleText(news.title);
            String contentString = news.content;
            if(TextUtils.isEmpty(contentString)) {
                noContent.setVisibility(View.VISIBLE);
                contentScroll.setVisibility(View.GONE);
            } else {
                try {
                    // Example: content {"Content1":"Hello","Content2":"{\"Url\":\"a.jpg\"}"} adds
                    // a TextView reading Hello, then an ImageView loading a.jpg. Content3 and
                    // Content4 are absent, so they are skipped.
                    JSONObject jsonObject = new JSONObject(contentString);
                    for(String key : keys) {
                        if(jsonObject.has(key)) {
                            Object object = jsonObject.opt(key);
                            // A key holding JSON null yields a non-String value from opt and is
                            // skipped, as are an empty string and the literal text null.
                            if(object != null && object instanceof String) {
                                String objectString = (String) object;
                                if (!TextUtils.isEmpty(objectString) && !"null".equals(objectString)) {
                                    // A value counts as an image only if its text contains the Url
                                    // key pattern, and it is then parsed as its own JSON object.
                                    // If that parse throws or Url is empty, nothing is added for
                                    // this key and the loop goes on to the next.
                                    if(objectString.contains("\"Url\":\"")) {
                                        // has image
                                        try {
                                            JSONObject imageJson = new JSONObject(objectString);
                                            String url = imageJson.optString("Url");
                                            if (!TextUtils.isEmpty(url)) {
                                                ImageView imageView = new ImageView(this);
                                                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                layout.topMargin = DensityUtils.dp2px(15);
                                                imageView.setLayoutParams(layout);
                                                content.addView(imageView);
                                                // The loader is handed a view that is already
                                                // attached, so the image appears in place once it is
                                                // loaded.
                                                BOImageLoader.getInstance().DisplayImage(url, imageView);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        TextView textView = new TextView(this);
                                        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        layout.topMargin = DensityUtils.dp2px(15);
                                        textView.setTextColor(getResources().getColor(android.R.color.black));
                                        textView.setLayoutParams(layout);
                                        textView.setText(objectString);
                                        content.addView(textView);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only failures outside the per-image try land here, such as content that is
                    // not a JSON object; the scroll view is then swapped for the no-content view.
                    e.printStackTrace();
                    noContent.setVisibility(View.VISIBLE);
                    contentScroll.setVisibility(View.GONE);
                }
            }
        }
    }
}
