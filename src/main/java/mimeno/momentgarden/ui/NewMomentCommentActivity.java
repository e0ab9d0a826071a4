/*
 * Presents a screen for writing a comment, or a reply, on a moment, then posts it and hands the
 * created comment back to the calling activity. The moment id, reply target, list position and
 * reply name arrive as intent extras; they seed a Comment whose text is filled in only when Send
 * is pressed. A collapsible emoji panel with a paged grid inserts bracketed emoji tags at the
 * cursor, and the isShow flag keeps the panel's open state in step with the toggle button, the
 * keyboard and the back key. The send button stays disabled while the trimmed text is blank, and
 * the input is capped at 1000 characters. A successful post ends the activity with RESULT_OK and
 * an intent carrying the new comment id and the original extras.
 */
package mimeno.momentgarden.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import mimeno.momentgarden.invokeitems.comment.CreateComment;
import mimeno.momentgarden.module.Comment;
import mimeno.momentgarden.module.CommentType;

import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.EmojiAdapter;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PushAnimation;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

public class NewMomentCommentActivity extends BaseActivity {
    private EditText editMessage;
    private ImageButton showEmojiGroupButton;
    private View emojiGroup;
    private EmojiAdapter emojiAdapter;
    private ViewPager emojiPager;
    private LinearLayout indexGroup;
    private Button button;
    /**
     * True while the emoji panel is open; it selects whether the toggle button and back press open
     * or close the panel, and touching the text field resets it.
     */
    private boolean isShow = false;
    /**
     * Built once in onCreate from the intent extras; its text is assigned just before sending and
     * is returned to the caller on success.
     */
    private Comment commentEntity;

    private Guid momentId = Guid.empty;
    /**
     * Passed in by the caller and returned unchanged in the result intent.
     */
    private int selection = 0;
    private Guid replyId = Guid.empty;
    /**
     * When not empty, it is appended to the reply hint shown in the text field.
     */
    private String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setAbContentView(R.layout.new_moment_comment_view);

        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(getString(R.string.edit_comments));
        mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_ispace_bg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                pressedBack();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            // If a bundle exists but has no momentId extra, getSerializableExtra returns null, so
            // momentId becomes null rather than Guid.empty; replyId keeps Guid.empty unless its
            // key is present.
            selection = getIntent().getIntExtra("selection", 0);
            momentId = (Guid) getIntent().getSerializableExtra("momentId");
            if(bundle.containsKey("replyId"))
                replyId = (Guid)bundle.getSerializable("replyId");
            name = getIntent().getStringExtra("name");
        }
        commentEntity = initMomentComment(this, momentId, replyId);
        emojiPager = (ViewPager) findViewById(R.id.emoji_list);
        indexGroup = (LinearLayout) findViewById(R.id.points_view);
        editMessage = (EditText) findViewById(R.id.moment_message);

      if(!TextUtils.isEmpty(name))
        editMessage.setHint(getString(R.string.comment_reply_text_hint) + name);

        editMessage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touching the field to type collapses the emoji panel at once and restores the
                // emoji icon, so the keyboard and panel are not both open. Returning false lets
                // the EditText still handle the touch and place the cursor.
                isShow = hideEmojiGroupWithoutAnimation();
                showEmojiGroupButton
                        .setImageResource(R.drawable.talk_detail_fc_btn_selector);

                return false;
            }
        });

        // Cuts the input back to max_length - 1 characters once it grows too long
        editMessage.addTextChangedListener(new TextWatcher() {
            private String textWithinLimit;
            final int max_length = 1001;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The send button's enabled state is refreshed on every edit, before the length
                // check runs.
                checkBlankMoment();
                if (TextUtils.isEmpty(s)) {
                    textWithinLimit = "";
                } else if (s.length() < max_length) {
                    textWithinLimit = s.toString();
                } else {
                    textWithinLimit = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit; an empty textWithinLimit with non-empty text means onTextChanged saw
                // max_length (1001) or more characters, so the text is cut to its first 1000. The
                // setText call fires the watcher again, but 1000 < 1001 leaves textWithinLimit non-empty, so
                // it does not loop.
                if (TextUtils.isEmpty(textWithinLimit) && s.length() > 0) {
                    editMessage.setText(s.subSequence(0, max_length - 1));
                    editMessage.setSelection(max_length - 1);
                    Toast.makeText(NewMomentCommentActivity.this,
                            R.string.new_moment_input_too_long,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        showEmojiGroupButton = (ImageButton) findViewById(R.id.show_emoji);
        emojiGroup = findViewById(R.id.emoji_group);
        // The icon shows what the next tap will do: while the panel is open it shows a keyboard
        // image, and tapping swaps the panel for the keyboard.
        showEmojiGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isShow) {
                    showEmojiGroupButton
                            .setImageResource(R.drawable.show_keyboard_button_selector);
                    animateEmojiGroup(true);
                    KeyboardManager.hideKeyboard(mContext, editMessage);
                    isShow = true;
                } else {
                    showEmojiGroupButton
                            .setImageResource(R.drawable.talk_detail_fc_btn_selector);
                    animateEmojiGroup(false);
                    isShow = false;
                    KeyboardManager.showKeyboard(mContext, editMessage);
                }
            }
        });

        button = (Button) findViewById(R.id.send);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Whitespace-only input is rejected here with a toast, matching checkBlankMoment,
                // which also trims.
                if(TextUtils.isEmpty(editMessage.getText().toString().trim())) {
                    Toast.makeText(NewMomentCommentActivity.this, R.string.input_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    createMomentComment();
                }
            }
        });

        int screenWidth = DensityUtils.getScreenWidth(this);
        emojiAdapter = new EmojiAdapter(this, true);
        // Only the first emoji group is loaded, laid out for the full screen width.
        emojiAdapter.initialize(screenWidth, 0, Emoji.emojiGroups.get(0),
                new OnEmojiSelectedListener() {

                    @Override
                    public void onEmojiSelected(Emoji emoji) {
                        // Inserts " [text] " at the cursor and moves the cursor past it; for "ab"
                        // with the cursor at 1 and emoji text "smile", the result is "a [smile] b"
                        // with the cursor at 1 + 9 = 10. Because setText fires the TextWatcher,
                        // the 1000-character cap also applies to inserted tags.
                        if (!TextUtils.isEmpty(emoji.text)) {
                            int index = editMessage.getSelectionStart();
                            String text = editMessage.getText().toString();
                            String start = text.substring(0, index);
                            String end = text.substring(index, text.length());
                            String select = " [" + emoji.text + "] ";
                            editMessage.setText(start + select + end);
                            editMessage.setSelection(index + select.length());
                        }
                    }

                    @Override
                    public void onEmojiDeleted() {
                        // Removes the single character before the cursor, so a tag like " [smile]
                        // " takes one press per character; for "abc" with the cursor at 2 the text
                        // becomes "ac" and the cursor moves to 1. With the cursor at 0 nothing
                        // changes.
                        int index = editMessage.getSelectionStart();
                        String text = editMessage.getText().toString();
                        String start = text.substring(0, index);
                        String end = text.substring(index, text.length());
                        if (!TextUtils.isEmpty(start)) {
                            start = start.substring(0, start.length() - 1);
                            index = index - 1;
                            editMessage.setText(start + end);
                            editMessage.setSelection(index);
                        }
                    }
                }

        );
        emojiPager.setAdapter(emojiAdapter);
        // Draws one dot per emoji page with the first page marked; the page listener redraws the
        // dots whenever the page changes.
        showIndexMark(0, emojiAdapter.getCount(), indexGroup);
        emojiPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int index) {
                        showIndexMark(emojiPager.getCurrentItem(),
                                emojiAdapter.getCount(), indexGroup);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
        // Sets the button's initial state; with empty text it starts disabled.
        checkBlankMoment();
    }

    @Override
    protected void onResume()
    {
        // Collapses the panel to zero height each time the activity resumes; isShow is not changed
        // here.
        hideEmojiGroupWithoutAnimation();
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // After these fields are cleared, the pending HTTP callback's editMessage null check stops
        // it from touching views or finishing once the activity is destroyed.
        editMessage = null;
        showEmojiGroupButton = null;
        emojiGroup = null;
        emojiAdapter = null;
        emojiPager = null;
        indexGroup = null;
        button = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
    }

    private Comment initMomentComment(Context context, Guid momentId,
            Guid replyId) {
        // The comment is created with an empty text, status 0 and an empty JSON object as
        // metadata; replyToUserId holds the replyId extra, or Guid.empty when there is no reply
        // target.
        Comment commentEntity = new Comment();
        commentEntity.ownerId = DirectoryConfiguration.getUserId(context);
        commentEntity.momentId = momentId;
        commentEntity.type = CommentType.Comment;
        commentEntity.replyToUserId = replyId;
        commentEntity.text = "";
        commentEntity.status = 0;
        commentEntity.metadata = "{}";
        return commentEntity;
    }

    /**
     * The true branch animates the panel open from height 0 up to getEmojiHeight and returns
     * false; the false branch animates it from getEmojiHeight down to 0 and returns
     * true. The return values are not used by the callers shown.
     */
    private boolean animateEmojiGroup(boolean open) {
        if (open) {
            PushAnimation anim = new PushAnimation(emojiGroup, 1f,
                    getEmojiHeight());
            // The height is set to 0 first so the push animation grows the panel from nothing
            // instead of from its previous size.
            emojiGroup.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0));

            emojiGroup.startAnimation(anim);
            KeyboardManager.hideKeyboard(mContext, editMessage);

            return false;
        } else {
            emojiGroup.startAnimation(new PushAnimation(emojiGroup,
                    getEmojiHeight(), 0));

            return true;
        }
    }
    
    /**
     * Sets the panel height straight to 0 without animating; the cast requires emojiGroup's layout
     * params to be LinearLayout.LayoutParams. It always returns false, which callers store as the
     * new isShow value.
     */
    private boolean hideEmojiGroupWithoutAnimation(){
        LinearLayout.LayoutParams params=(android.widget.LinearLayout.LayoutParams)emojiGroup.getLayoutParams();
        params.height=0;
        emojiGroup.setLayoutParams(params);
        
        return false;
    }

    /**
     * The panel height in pixels is four times the pixel size of 40dp plus 50; if dp2px(40f)
     * returns 80, the height is 80 * 4 + 50 = 370.
     */
    private int getEmojiHeight() {
        return DensityUtils.dp2px(40f) * 4 + 50;
    }

    /**
     * Rebuilds all dots on every call: the dot at index uses R.drawable.point and every other dot
     * uses R.drawable.point_selected, each with 10 px side and 5 px top and bottom margins.
     */
    private void showIndexMark(int index, int max, LinearLayout indexGroup) {
        indexGroup.removeAllViews();
        for (int i = 0; i < max; i++) {
            ImageView image = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.topMargin = 5;
            lp.bottomMargin = 5;
            if (index == i) {
                image.setImageResource(R.drawable.point);
            } else {
                image.setImageResource(R.drawable.point_selected);
            }
            image.setLayoutParams(lp);
            indexGroup.addView(image);
        }
    }

    private void createMomentComment() {
        // The loading view is dismissed in both callbacks, though on failure only when the failure
        // is not a cached one.
        LoadingView.show(this, this, R.string.add_comment_loading);
        commentEntity.text = editMessage.getText().toString();
        CreateComment createMoment = new CreateComment(commentEntity);
        HttpEngine engine = MomentApplication.getMomentHttpEngine();
        if (engine != null) {
            engine.invokeAsync(createMoment, 3,
                                true, new HttpEngineCallback()
                    {
                        public void handleSuccess(HttpInvokeItem item, boolean isCache)
                        {
                            LoadingView.dismiss();
                            if(editMessage !=null)
                            {
                                CreateComment.CreateCommentResult result = ((CreateComment) item).getOutput();
                                // A result code of 0 counts as success; any other code shows a
                                // failure toast and leaves the screen open so the text can be sent
                                // again.
                                if ( result.code== 0) {
                                    Intent intent = new Intent();
                                    intent.putExtra("id", result.commentId);
                                    intent.putExtra("selection", selection);
                                    intent.putExtra("momentId", momentId);
                                    // The result carries the same text that was sent, along with
                                    // the new comment id and the selection, momentId and replyId
                                    // extras, so the caller can show the comment without
                                    // reloading.
                                    intent.putExtra("text", commentEntity.text);
                                    intent.putExtra("replyId", replyId);
                                    setResult(RESULT_OK, intent);
                                    KeyboardManager.hideKeyboard(mContext, editMessage);
                                    finish();
                                } else {
                                    Toast.makeText(NewMomentCommentActivity.this, R.string.create_comment_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        public void handleFailure(HttpInvokeItem item, boolean isCache)
                        {
                            // Failures flagged isCache are ignored, so only a network attempt that
                            // fails dismisses the loading view and shows the offline toast.
                            if (!isCache) {
                                LoadingView.dismiss();
                                Toast.makeText(NewMomentCommentActivity.this, R.string.network_disable,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Routes the system back key through the same logic as the title bar logo.
        pressedBack();
    }

    private void pressedBack()
    {
        // An open emoji panel is closed first and the activity stays. Otherwise an enabled send
        // button, meaning there is non-blank text, asks for confirmation before discarding it,
        // while blank input hides the keyboard and finishes at once.
        if(!isShow) {
            if(button.isEnabled()) {
                DialogUtility.showAlertDialog(this, R.string.confirm_cancel_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                KeyboardManager.hideKeyboard(mContext, editMessage);
                finish();
            }
        } else {
            emojiGroup.startAnimation(new PushAnimation(emojiGroup, getEmojiHeight(), 0));
            isShow = false;
        }
    }

    private void checkBlankMoment()
    {
        // Trimming means text made only of spaces or newlines keeps the button disabled.
        button.setEnabled(!TextUtils.isEmpty(editMessage.getText().toString().trim()));
    }


    View.OnClickListener startRecord = new View.OnClickListener()
    {
        public void onClick(View v)
        {

        }
    };
}
