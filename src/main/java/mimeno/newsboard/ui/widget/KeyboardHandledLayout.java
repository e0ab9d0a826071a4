/*
 * Provides an input bar pinned to the bottom that switches between the system keyboard and an
 * emoji pager, with send and share actions routed to registered listeners. The bar is inflated
 * into this RelativeLayout and brought to the front on every layout. The emoji panel's visibility
 * is only ever set to VISIBLE; it is collapsed to height 0 or expanded to a computed height, and
 * isEmojiShow records which state it is in. onLayout watches the layout's bottom edge to tell when
 * the soft keyboard opens and closes. When the keyboard goes away while the panel is collapsed,
 * onLayout closes the bar.
 */
package mimeno.newsboard.ui.widget;

import android.common.DensityUtils;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import mimeno.newsboard.ui.R;

import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.EmojiAdapter;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.infrastructure.ui.util.KeyboardManager;

public class KeyboardHandledLayout extends RelativeLayout {

    private View rootView;
    private EditText inputView;
    private ImageButton showKeyboardBtn, showEmojiBtn;
    private Context mContext;
    private ViewPager emojiPager;
    private View emojiGroup;
    private LinearLayout indexGroup;
    private EmojiAdapter emojiAdapter;
    /**
     * Shared params that pin the inflated bar to the parent's bottom at full width, wrapping its
     * content.
     */
    RelativeLayout.LayoutParams  layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * True while the emoji panel is expanded. dismissToolbar and onLayout read it to decide
     * whether to collapse the panel or act on the keyboard.
     */
    private boolean isEmojiShow = false;
    /**
     * Keyboard detection state for onLayout: whether a first bottom has been recorded, the tallest
     * bottom seen (mHeight), and whether a smaller bottom has appeared since.
     */
    private boolean mHasInit;
    private boolean mHasKeyboard;
    private int mHeight;
    private OnCustomKeyboardListener mKeyboardListener;
    private OnShareKeyboardListener mShareKeyboardListener;

    private final static int MAX_INPUT_LENGTH = 500;
    /**
     * Caps the cursor position after an emoji insert. Zero or less disables the cap.
     */
    private int maxLength = MAX_INPUT_LENGTH;
    /**
     * Set in onMeasure when the current height is larger than the height now offered.
     */
    private boolean isSystemKeyShow = false;

    public KeyboardHandledLayout(Context context) {
        super(context);
        setUp(context);
    }

    public KeyboardHandledLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public KeyboardHandledLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    /**
     * Shared by all three constructors, so the bar exists and init has run as soon as the view is
     * constructed.
     */
    private void setUp(Context context) {
        mContext = context;
        rootView = inflate(context, R.layout.layout_cutom_keyboard, null);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootView.setLayoutParams(layoutParams);
        addView(rootView);
        rootView.bringToFront();

        // 绑定控件
        emojiGroup = rootView.findViewById(R.id.emoji_group);
        indexGroup = (LinearLayout) rootView.findViewById(R.id.points_view);
        emojiPager = (ViewPager) rootView.findViewById(R.id.emoji_list);
        showKeyboardBtn = (ImageButton) rootView.findViewById(R.id.show_keyboard);
        showKeyboardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setKeyboardInputMode();
            }
        });

        showEmojiBtn = (ImageButton) rootView.findViewById(R.id.show_emoji);
        showEmojiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.setVisibility(VISIBLE);
                inputView.requestFocus();
                setEmojiInputMode();
            }
        });

        inputView = (EditText) rootView.findViewById(R.id.editText);
        inputView.clearFocus();
        inputView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                setKeyboardInputMode();
            }
        });
        //  editText的覆盖层
        rootView.findViewById(R.id.editText_cover).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tapping the cover only reveals the field and opens the keyboard. The emoji panel
                // state and the toggle buttons are left unchanged.
                inputView.setVisibility(VISIBLE);
                inputView.requestFocus();
                KeyboardManager.showKeyboardDelay(mContext, inputView);
            }
        });

        // 绑定发送按钮事件
        rootView.findViewById(R.id.send_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent without a listener or when the text is blank after trimming; for
                // example, "   " is ignored. The field is not cleared here.
                if(mKeyboardListener != null){
                    String message = inputView.getText().toString();
                    if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(message.trim())){

                        mKeyboardListener.didSendButtonClicked(message);

                        // 隐藏
                        dismissToolbar();
                    }
                }
            }
        });

        // 绑定转发按钮事件
        rootView.findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share needs no text. The bar closes only if a listener is registered.
                if(mShareKeyboardListener != null){
                    mShareKeyboardListener.didShareButtonClicked();

                    // 隐藏
                    dismissToolbar();
                }
            }
        });

        // 初始化数据
        init();
    }

    private void setEmojiInputMode() {
        showEmojiLayer();
    }

    /**
     * Collapses the emoji panel, swaps in the emoji toggle and reopens the keyboard.
     */
    public void setKeyboardInputMode(){
            hideEmojiLayer();
    }

    /**
     * Closes whichever input is open. An expanded emoji panel collapses without bringing the
     * keyboard back; otherwise the soft keyboard is hidden.
     */
    public void dismissToolbar(){
        if(isEmojiShow){
            hideEmojiLayer(false);
        }else{
            KeyboardManager.hideKeyboard(mContext, inputView);
        }
    }

    /**
     * Opens the bar for typing from any state: the panel is collapsed without touching the
     * keyboard, the emoji toggle is shown, and the keyboard is requested.
     */
    public void showToolBar(){
        rootView.bringToFront();
        hideEmojiLayerNoAnimation();
        showEmojiBar();
        KeyboardManager.showKeyboardDelay(mContext, inputView);
    }

    /**
     * Only one toggle is visible at a time. This shows the button that returns to the keyboard.
     */
    public void showKeyboardBar(){
        showKeyboardBtn.setVisibility(VISIBLE);
        showEmojiBtn.setVisibility(GONE);
    }

    public void showEmojiBar(){
        showKeyboardBtn.setVisibility(GONE);
        showEmojiBtn.setVisibility(VISIBLE);
    }

    private void showEmojiLayer(){
        emojiGroup.setVisibility(VISIBLE);

        // 隐藏系统键盘
        KeyboardManager.hideKeyboard(mContext, inputView);

        showKeyboardBar();
        // The panel height is applied 50 ms later, after the keyboard hide request, while
        // isEmojiShow flips at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
            ViewGroup.LayoutParams p = emojiGroup.getLayoutParams();
            p.height = getEmojiHeight();
            emojiGroup.setLayoutParams(p);
            }
        }, 50);

        isEmojiShow = true;
    }

    private void hideEmojiLayer(){
        hideEmojiLayer(true);
    }

    private void hideEmojiLayer(boolean isShowSystemKeyboard){
        showEmojiBar();
        if(isShowSystemKeyboard){
            KeyboardManager.showKeyboardDelay(mContext, inputView);
        }
        ViewGroup.LayoutParams p = emojiGroup.getLayoutParams();
        // Collapsing to height 0 keeps emojiGroup VISIBLE, so showing it again only needs a new
        // height.
        p.height =0;
        emojiGroup.setLayoutParams(p);
        isEmojiShow = false;
    }

    private void hideEmojiLayerNoAnimation(){
        // The cast expects emojiGroup's params to be LinearLayout.LayoutParams, which depends on
        // its parent in the inflated layout.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)emojiGroup.getLayoutParams();
        if(p != null)
            p.height = 0;
        emojiGroup.setLayoutParams(p);

        isEmojiShow = false;
    }

    private int getEmojiHeight(){
        // Four steps of 40dp plus 50 pixels. On a device where 40dp is 80 pixels, this gives 370.
        return DensityUtils.dp2px(40) * 4 + 50;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        // A proposed height below the current height is taken to mean the system keyboard is
        // squeezing the layout.
        if (actualHeight > proposedheight){
            isSystemKeyShow = true;
        }else{
            isSystemKeyShow = false;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Track the tallest bottom seen; a smaller one means the soft keyboard is open
        rootView.bringToFront();
        // For example, bottoms of 1800 then 1000 mark the keyboard as open. A return to 1800
        // clears the flag and closes the bar, unless the emoji panel is expanded.
        if(!mHasInit){
            mHasInit = true;
            mHeight = b;
        }else{
            mHeight = mHeight < b ? b : mHeight;
        }

        if(mHasInit && mHeight > b){
            mHasKeyboard = true;
        }

        if(mHasInit && mHasKeyboard && mHeight == b){
            mHasKeyboard = false;
            if(!isEmojiShow){
                dismissToolbar();
            }
        }
    }

    /**
     * Public, but it already runs from setUp. Calling it again builds a new adapter and rebuilds
     * the dots. Only the first emoji group is loaded.
     */
    public void init(){

        int screenWidth = DensityUtils.getScreenWidth(getContext());

        // 初始化表情控件
        emojiAdapter = new EmojiAdapter(getContext(), true);
        emojiAdapter.initialize(screenWidth, 0, Emoji.emojiGroups.get(0), new OnEmojiSelectedListener(){

            @Override
            public void onEmojiSelected(Emoji emoji) {
                if(!TextUtils.isEmpty(emoji.text)){
                    // 获得当前光标位置
                    int index = inputView.getSelectionStart();

                    String text = inputView.getText().toString();
                    String startString = text.substring(0, index);
                    String endString = text.substring(index, text.length());
                    // Inserted with brackets and spaces at the cursor. For example, cursor 3 in
                    // "abc" with "smile" gives "abc [smile] " and a cursor at 3 + 9 = 12, lowered
                    // to maxLength when that is positive and smaller.
                    String emojiText = " [" + emoji.text + "] ";

                    inputView.setText(startString + emojiText + endString);

                    // 设置光标过后的表情文字
                    int selectionPosition = index + emojiText.length();

                    // 把最后的光标设置到最大处
                    if(maxLength > 0 && selectionPosition > maxLength){
                        selectionPosition = maxLength;
                    }
                    inputView.setSelection(selectionPosition);
                }
            }

            @Override
            public void onEmojiDeleted() {
                // 获得当前光标位置
                int index = inputView.getSelectionStart();
                String text = inputView.getText().toString();
                String startString = text.substring(0, index);
                String endString = text.substring(index, text.length());
                if(!TextUtils.isEmpty(startString)){
                    index--;
                    startString = startString.substring(0, startString.length() - 1);
                    inputView.setText(startString + endString);

                    // 设置当前光标为上一个字符之后的位置
                    inputView.setSelection(index);
                }
            }
        });

        emojiPager.setAdapter(emojiAdapter);
        // One dot per page, with page 0 marked at the start.
        showIndexMark(0, emojiAdapter.getCount(), indexGroup);

        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dot row is rebuilt for the new current page.
                showIndexMark(emojiPager.getCurrentItem(), emojiAdapter.getCount(), indexGroup);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Clears the parent and refills it with indexMax dots, giving the dot at index checked a
     * different drawable. The margins are in pixels.
     */
    private void showIndexMark(int checked, int indexMax, LinearLayout parent){
        parent.removeAllViews();
        for(int i=0; i<indexMax; i++){
            ImageView image = new ImageView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.topMargin = 5;
            lp.bottomMargin = 5;
            if(checked == i){
                image.setImageResource(R.drawable.point);
            }else{
                image.setImageResource(R.drawable.point_selected);
            }
            image.setLayoutParams(lp);
            parent.addView(image);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Within this class, maxLength is read only to place the cursor after an emoji insert.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setKeyboardListener(OnCustomKeyboardListener keyboardListener) {
        this.mKeyboardListener = keyboardListener;
    }

    public void setShareboardListener(OnShareKeyboardListener shareKeyboardListener) {
        this.mShareKeyboardListener = shareKeyboardListener;
    }

    /**
     * This getter has side effects: it makes the field visible and focuses it before returning it.
     */
    public EditText getInputView() {
        inputView.setVisibility(VISIBLE);
        inputView.requestFocus();
        return inputView;
    }

    /**
     * Receives the raw, untrimmed message when send is tapped.
     */
    public interface OnCustomKeyboardListener {
        void didSendButtonClicked(String message);
    }

    public interface OnShareKeyboardListener {
        void didShareButtonClicked();
    }

}
