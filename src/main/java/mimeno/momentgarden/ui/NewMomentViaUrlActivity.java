/*
 * Builds a screen for sharing a web link as a moment with an optional message. The user types a
 * URL or gets one prefilled from a plain-text clipboard. The preview or refresh button runs
 * parseWeb, which checks the URL with extractUrls and asks the web-parser service for an
 * ExternalContent shown as an image and text. That result is kept in the externalContent field,
 * which every edit of the URL clears, so a preview must be fetched again before submit. Submit
 * hands it to createMoment together with the message. An emoji pager inserts tags into the
 * message, and touching either field decides whether the input layout's toolbar is shown.
 */
package mimeno.momentgarden.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.entity.ExternalContent;
import mimeno.common.invokeitems.WebParserItem;
import mimeno.momentgarden.invokeitems.moment.CreateMoment;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.module.MomentType;
import mimeno.momentgarden.ui.view.KeyboardHandledLayout;

import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.EmojiAdapter;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is itself the click listener for the submit label, preview button, delete icon and
 * refresh view, and onClick tells them apart by identity.
 */
public class NewMomentViaUrlActivity extends BaseActivity implements OnClickListener{

    private EditText messageEt,urlEt;
    private ImageView previewImage,delBtn;
    private TextView previewTv,loadView;
    private View previewContainer,resultContainer,lineView,refreshView;
    private ViewPager emojiPager;
    //表情的索引点
    private LinearLayout indexGroup;
    private EmojiAdapter emojiAdapter;

    private Button previewBtn;
    private TextView submit;
    /**
     * The input layout is given one less than this value, so it receives a limit of 1000.
     */
    private int max_length = 1001;
    private View urlCover,messageCover;

    /**
     * Preview result from the last successful parse, and the only content createMoment will post.
     * It is null after any URL edit, after a preview that returned neither image nor text, and
     * after a non-cached request failure.
     */
    private ExternalContent externalContent;
    /**
     * Set by parseWeb on every call before it is read, either in the empty-list branch or inside
     * the loop, so a value left over from an earlier call is never the one tested.
     */
    private boolean haveRightLink = false;

    private KeyboardHandledLayout inputContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_new_url_moment_activity);
        initActionbar();
        messageEt = (EditText) findViewById(R.id.moment_message);
        urlEt = (EditText) findViewById(R.id.new_moment_url);
        previewImage = (ImageView) findViewById(R.id.preview_image_view);
        previewTv = (TextView) findViewById(R.id.preview_text_view);
        urlCover = findViewById(R.id.new_moment_url_cover);
        messageCover = findViewById(R.id.moment_message_cover);

        inputContainer = (KeyboardHandledLayout)findViewById(R.id.new_moment_container);
        // Binds the keyboard-aware layout to the message field so its toolbar acts on that text.
        inputContainer.init(this,messageEt);
        inputContainer.setMaxLength(max_length - 1);
        inputContainer.dismissToolbar();

        messageEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputContainer.showToolBar();
                // Keeps the enclosing parent from taking over the gesture so the message field can
                // scroll its own text. Returning false still lets the EditText handle the touch
                // for cursor and keyboard.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        urlEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Emoji only go into the message, so touching the URL field hides the toolbar.
                inputContainer.dismissToolbar();
                return false;
            }
        });

        lineView = findViewById(R.id.url_label_line);
        delBtn = (ImageView) findViewById(R.id.delete_btn);
        previewContainer = findViewById(R.id.preview_container);
        previewBtn = (Button) findViewById(R.id.preview_url_btn);
        loadView = (TextView) findViewById(R.id.preview_loading_view);
        resultContainer = findViewById(R.id.preview_result_view);
        previewBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        urlEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both branches drop externalContent, so a preview fetched for an earlier URL can
                // never be submitted with edited text. A non-empty URL shows the preview button
                // and hides any old result.
                if(TextUtils.isEmpty(s)){
                    resetLayout();
                    externalContent = null;
                }else{
                    showView(lineView);
                    showView(delBtn);
                    showView(previewContainer);
                    showView(previewBtn);
                    hideView(resultContainer);
                    externalContent = null;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        refreshView = findViewById(R.id.preview_refresh_view);
        refreshView.setOnClickListener(this);


        emojiPager=(ViewPager)findViewById(R.id.emoji_list);
        indexGroup=(LinearLayout)findViewById(R.id.points_view);
        int screenWidth = DensityUtils.getScreenWidth(this);
        emojiAdapter=new EmojiAdapter(this,true);
        //给表情adpater初始化数据
        emojiAdapter.initialize(screenWidth, 0, Emoji.emojiGroups.get(0), new OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                // Only getSelectionStart is used, so a selected range is kept and the tag goes in
                // front of it. For example, with text "ab", the cursor at 1 and emoji text
                // "smile", the result is "a [smile] b" and the cursor moves to 1 + 9 = 10.
                if (!TextUtils.isEmpty(emoji.text)) {
                    int index = messageEt.getSelectionStart();
                    String text = messageEt.getText().toString();
                    String startString = text.substring(0, index);
                    String endString = text.substring(index, text.length());
                    String emojiText = " [" + emoji.text + "] ";
                    messageEt.setText(startString + emojiText + endString);
                    messageEt.setSelection(index + emojiText.length());
                }
            }

            @Override
            public void onEmojiDeleted() {
                // Removes exactly one character before the cursor, not a whole tag. From "a
                // [smile] b" with the cursor at 10, only the space at index 9 goes and the cursor
                // moves to 9. At position 0 nothing changes.
                int index = messageEt.getSelectionStart();
                String text = messageEt.getText().toString();
                String startString = text.substring(0, index);
                String endString = text.substring(index,text.length());
                if(!TextUtils.isEmpty(startString)){
                    startString = startString.substring(0, startString.length() - 1);
                    messageEt.setText(startString + endString);
                    messageEt.setSelection(index - 1);
                }
            }
        });

        emojiPager.setAdapter(emojiAdapter);
        // Draws the page dots once for page 0 before any page change has been reported.
        showIndexMark(0,emojiAdapter.getCount(),indexGroup);

        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                // Reads the pager's current item rather than the callback argument, then rebuilds
                // every dot.
                showIndexMark(emojiPager.getCurrentItem(), emojiAdapter.getCount(), indexGroup);
            }
        });


        // The cover hides the URL field until tapped. Tapping swaps it for the real field, focuses
        // it, hides the emoji toolbar and raises the keyboard.
        urlCover.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                urlCover.setVisibility(View.GONE);
                urlEt.setVisibility(View.VISIBLE);
                urlEt.requestFocus();
                urlEt.performClick();
                inputContainer.dismissToolbar();
                KeyboardManager.showKeyboard(mContext, urlEt);
            }
        });

        messageCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView(messageCover);
                messageEt.setVisibility(View.VISIBLE);
                messageEt.requestFocus();
                messageEt.performClick();
                KeyboardManager.showKeyboard(mContext, urlEt);
                inputContainer.showToolBar();
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        // Runs after the text watcher is attached, so a URL filled in from the clipboard goes
        // through the watcher and shows the preview button. The preview itself is not fetched.
        setAutoUrlFromClipboardManager();
    }

    private void showView(View view){
        if(view != null) view.setVisibility(View.VISIBLE);
    }
    private void hideView(View view){
        if(view != null) view.setVisibility(View.GONE);
    }

    /**
     * Prefills the URL field only when the primary clip is plain text whose whole content passes
     * extractUrls and builds a java.net.URL. Otherwise the field and its cover stay as they are.
     */
    private void setAutoUrlFromClipboardManager(){
        ClipboardManager clipboardManager= (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if ((clipboardManager.hasPrimaryClip()) && clipboardManager.getPrimaryClipDescription().hasMimeType(
                ClipDescription.MIMETYPE_TEXT_PLAIN)) {

            ClipData cdText = clipboardManager.getPrimaryClip();
            // Only the first clip item is read.
            ClipData.Item item = cdText.getItemAt(0);

            String text = item.getText().toString();
            if(TextUtils.isEmpty(text)) return;

            List<String> allLink = extractUrls(text);
            if(allLink == null || allLink.isEmpty()) return;
            // extractUrls returns at most one entry, so this loop takes that link if URL accepts
            // it. It then reveals the URL field, whose cover would otherwise hide the filled text.
            for(String link : allLink){
                try {
                    URL url = new URL(link);
                    text = url.toString();
                    urlEt.setText(text);
                    urlCover.setVisibility(View.GONE);
                    urlEt.setVisibility(View.VISIBLE);
                  return;
                } catch (MalformedURLException e) {

                }
            }
        }
    }

    /**
     * Rebuilds all max dots from scratch on each call: the dot at index gets R.drawable.point and
     * every other dot gets point_selected. With max 0 the group is just emptied.
     */
    private void showIndexMark(int index,int max,LinearLayout parent){
        parent.removeAllViews();
        for(int i=0;i<max;i++){
            ImageView image = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are set in raw pixels, not dp.
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.topMargin = 5;
            lp.bottomMargin = 5;
            if(index==i){
                image.setImageResource(R.drawable.point);
            }else{
                image.setImageResource(R.drawable.point_selected);
            }
            image.setLayoutParams(lp);
            parent.addView(image);
        }
    }

    /**
     * Sets up the title bar: the logo runs the same confirm-before-leaving path as the back key,
     * and a styled "share" label is added as the right view to act as submit.
     */
    private void initActionbar() {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(R.string.action_new_moment_url);
        mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar
                .setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ispace_bg));

        mAbTitleBar.getLogoView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        submit = new TextView(this);
        submit.setBackgroundColor(this.getResources().getColor(
                android.R.color.transparent));
        submit.setText(R.string.share_btn);
        submit.setTextColor(Color.parseColor("#ff9517"));
        submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        submit.setPadding(0, 0, DensityUtils.dp2px(18), 0);

        // Clears any right views first so the submit label is the only one.
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(submit);
        submit.setOnClickListener(this);
    }



    @Override
    public void onBackPressed() {
        inputContainer.dismissToolbar();
        DialogUtility.showAlertDialog(this, R.string.confrim_given_up_sharing_hypelink,
                R.string.confirm_given_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Validates the typed text, then fetches a preview. Empty text and text that extractUrls
     * rejects each end with a toast and no request. A valid link switches the preview area to its
     * loading state before the asynchronous parser call.
     */
    private void parseWeb(String webUrl){
        if(!TextUtils.isEmpty(webUrl)){
            List<String> allLink = extractUrls(webUrl);
            // Covers the empty list, where the loop below never runs and would leave the flag
            // unset.
            if(allLink.size() == 0){
                haveRightLink = false;
            }
            for(String item : allLink){
                try {
                    URL url = new URL(item);
                    webUrl = url.toString();
                    haveRightLink = true;
                    break;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    haveRightLink = false;
                }
            }

            if(!haveRightLink){
                Toast.makeText(this, R.string.anlysis_link_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Hides the old result and the preview button while the loading text shows, so the
            // request cannot be started twice from this button.
            hideView(resultContainer);
            showView(previewContainer);
            showView(loadView);
            hideView(previewBtn);
            HttpEngine httpEngine = MomentApplication.getTempMimeNoEngineInstance();
            if(httpEngine != null){
                WebParserItem webParserItem = new WebParserItem(
                        MomentApplication.momentAppId, webUrl);
                httpEngine.invokeAsync(webParserItem, 4, true,
                        new HttpEngineCallback() {
                            @Override
                            public void handleSuccess(HttpInvokeItem item, boolean cached) {
                                WebParserItem webItem = (WebParserItem) item;
                                ExternalContent result = webItem.getOutput();
                                // Without an image id the failed-photo drawable is shown, but the
                                // preview can still count as valid if it has text.
                                if(!Guid.isNullOrEmpty(result.imageId)){
                                    previewImage.setVisibility(View.VISIBLE);
                                    // Asks for a type-3 image of 120 by 150 dp converted to
                                    // pixels. At density 2 that becomes the name
                                    // "<id>_3_240_300.jpg".
                                    String imageUrl = getImageUrl(result.imageId, 3,
                                            DensityUtils.dp2px(120), DensityUtils.dp2px(150), "jpg");
                                    BOImageLoader.getInstance().DisplayImage(imageUrl,
                                            previewImage);
                                }else{
                                    previewImage.setImageResource(R.drawable.ic_failed_photo);
                                    previewImage.setVisibility(View.VISIBLE);
                                }

                                // A result counts as shareable only if it has an image id or
                                // non-empty text. Otherwise externalContent is cleared and submit
                                // will refuse to post.
                                if(!Guid.isNullOrEmpty(result.imageId) || !TextUtils.isEmpty(result.text)){
                                    previewTv.setText(result.text);
                                    externalContent = result;
                                }else {
                                    previewTv.setText(R.string.preview_load_failed);
                                    externalContent = null;
                                }
                                previewContainer.setVisibility(View.VISIBLE);
                                previewBtn.setVisibility(View.GONE);
                                hideView(loadView);
                                showView(resultContainer);
                            }

                            @Override
                            public void handleFailure(HttpInvokeItem item, boolean cached) {

                                hideView(loadView);
                                // A cached failure only hides the loading text. A real failure
                                // shows the refresh view so onClick can call parseWeb again with
                                // the current URL.
                                if (!cached) {
                                    Toast.makeText(NewMomentViaUrlActivity.this, R.string.network_disable,
                                            Toast.LENGTH_SHORT).show();
                                    showView(refreshView);
                                    showView(resultContainer);
                                    previewImage.setImageResource(R.drawable.ic_failed_photo);
                                    previewContainer.setVisibility(View.VISIBLE);
                                    previewTv.setText(R.string.preview_load_failed);
                                    externalContent = null;
                                }
                            }
                        });
            }
        }else {
            Toast.makeText(this, R.string.share_notrecognize_data, Toast.LENGTH_SHORT).show();
        }
    }










    /**
     * Returns a list with zero or one entry, because matches() requires the whole text to fit the
     * pattern, so start(0) and end(0) always span the full string.
     */
    private List<String> extractUrls(String text) {
        List<String> containedUrls = new ArrayList<String>();
        String urlRegex = null;
        if(text.startsWith("http") || text.startsWith("https")) {
            urlRegex = "((https?|ftp|gopher|telnet|file):(//)+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        }else {
            // Text not starting with "http" is accepted only if it begins with three w's, in any
            // case because of CASE_INSENSITIVE.
            urlRegex = "^w{3}.*";
        }
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(text);
        if(urlMatcher.matches()) {
            if(text.startsWith("http") || text.startsWith("https")) {
                containedUrls.add(text.substring(urlMatcher.start(0), urlMatcher.end(0)));
            }else {
                containedUrls.add("http://" + text.substring(urlMatcher.start(0), urlMatcher.end(0)));
            }
        }
        return containedUrls;
    }

    /**
     * Posts a moment that carries only the message and the previewed link. Without a preview it
     * shows a toast and sends nothing.
     */
    private void createMoment(String text,ExternalContent externalContent){
        if(externalContent == null){
            Toast.makeText(this, R.string.new_url_moment_url_empty,Toast.LENGTH_SHORT).show();
            return;
        }

        Moment momentEntity = new Moment();
        momentEntity.ownerId = DirectoryConfiguration.getUserId(this);
        momentEntity.parentId = Guid.empty;
        momentEntity.type = MomentType.Moment;
        // Concatenating with "" stores the message as a String. An empty message is still posted.
        momentEntity.text = "" + text;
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

        CreateMoment createMoment = new CreateMoment(momentEntity);

        // The loading overlay stays until a callback dismisses it.
        LoadingView.show(this, this);

        HttpEngine httpEngine = MomentApplication.getMomentHttpEngine();
        if(httpEngine != null){
            httpEngine.invokeAsync(createMoment, 3,true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean cached) {
                    LoadingView.dismiss();
                    HttpInvokeItem.HttpInvokeItemStandardOutput result = ((CreateMoment) item).getOutput();
                    // Only code 0 counts as success: the activity returns RESULT_OK and closes.
                    // Any other code leaves the screen open so the user can retry.
                    if (result.code == 0L) {
                        Toast.makeText(NewMomentViaUrlActivity.this, R.string.share_succeeded, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(NewMomentViaUrlActivity.this, R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void handleFailure(HttpInvokeItem item, boolean cached) {
                    // On a cached failure the overlay is not dismissed here.
                    if(!cached){
                        LoadingView.dismiss();
                        Toast.makeText(NewMomentViaUrlActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Joins the default image service address, the fixed segment "mg" and the name from
     * getImageName with UrlUtility.combine.
     */
    private String getImageUrl(Guid imageId, int imageType, int width, int height, String extension) {
        String imageServicePart = DirectoryConfiguration.getDefaultImageService(this);
        String appId = "mg";
        imageServicePart = UrlUtility.combine(imageServicePart, appId);
        String imageName = getImageName(imageId, imageType, width, height, extension);
        return UrlUtility.combine(imageServicePart, imageName);
    }

    public String getImageName(Guid imageId, int imageType, int width, int height, String extension) {

        // Type 5 ignores the requested size and always names a 1 by 1 image, for example
        // "<id>_5_1_1.jpg".
        if (imageType == 5) {
            width = 1;
            height = 1;
        }
        String dataObjectName = imageId.toString() + "_" + imageType + "_" + width + "_"
                + height + "." + extension;
        return dataObjectName;
    }

    @Override
    public void onClick(View v) {
        // Submit sends the current message with whatever externalContent holds at tap time.
        // Preview and refresh both re-parse the current URL text.
        if(v == submit){
            String text = messageEt.getText().toString();
            createMoment(text,externalContent);
        }else if(v == previewBtn){
            String url = urlEt.getText().toString();
            parseWeb(url);
        }else if(v == delBtn){
            // Clearing the text fires the URL watcher's empty branch, which resets the layout and
            // drops the preview.
            urlEt.setText(null);
        }else if(v == refreshView){
            String url = urlEt.getText().toString();
            parseWeb(url);
        }
    }

    /**
     * Returns the preview area to its state before any URL was typed. previewImage is made visible
     * here but stays hidden while its container is gone.
     */
    private void resetLayout(){
        hideView(lineView);
        hideView(delBtn);
        hideView(previewContainer);
        hideView(loadView);
        showView(previewBtn);
        hideView(resultContainer);
        showView(previewImage);
    }
}
