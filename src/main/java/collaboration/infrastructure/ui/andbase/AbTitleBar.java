package collaboration.infrastructure.ui.andbase;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

/**
 * The title bar drawn at the top of every screen's content: a logo (the back button), an optional
 * second logo and divider line, the title text with an optional image beside it, and a right
 * area that screens fill with their own buttons.
 */
public class AbTitleBar extends LinearLayout {

    private FrameLayout logoLayout;
    private ImageView logoBackground;
    private ImageView logoView;
    private TextView logoText;
    private ImageView logo2View;
    private ImageView logoLineView;
    private LinearLayout titleTextLayouts;
    private LinearLayout titleTextLayout;
    private TextView titleTextButton;
    private ColorStateList titleTextColors;
    private ImageView titleImageView;
    private View redPointView;
    private LinearLayout rightLayout;

    public AbTitleBar(Context context) {
        this(context, null);
    }

    public AbTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ab_title_bar_height));
        setBackgroundColor(getResources().getColor(R.color.ab_title_bar_background));

        logoLayout = new FrameLayout(context);
        logoBackground = new ImageView(context);
        logoBackground.setVisibility(GONE);
        logoLayout.addView(logoBackground, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout logoRow = new LinearLayout(context);
        logoRow.setOrientation(HORIZONTAL);
        logoRow.setGravity(Gravity.CENTER_VERTICAL);
        logoView = new ImageView(context);
        logoView.setId(R.id.logoView);
        logoView.setScaleType(ImageView.ScaleType.CENTER);
        logoView.setVisibility(GONE);
        logoRow.addView(logoView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        logoText = new TextView(context);
        logoText.setGravity(Gravity.CENTER);
        logoText.setText(R.string.ab_title_bar_cancel);
        logoText.setTextColor(getResources().getColor(R.color.ab_title_bar_text));
        logoText.setPadding(dp(10), 0, dp(10), 0);
        logoText.setVisibility(GONE);
        logoRow.addView(logoText, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        logoLayout.addView(logoRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(logoLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        logo2View = new ImageView(context);
        logo2View.setScaleType(ImageView.ScaleType.CENTER);
        logo2View.setVisibility(GONE);
        addView(logo2View, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        logoLineView = new ImageView(context);
        logoLineView.setScaleType(ImageView.ScaleType.FIT_XY);
        logoLineView.setVisibility(GONE);
        addView(logoLineView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        titleTextLayouts = new LinearLayout(context);
        titleTextLayouts.setOrientation(HORIZONTAL);
        titleTextLayouts.setGravity(Gravity.CENTER_VERTICAL);
        titleTextLayout = new LinearLayout(context);
        titleTextLayout.setOrientation(HORIZONTAL);
        titleTextLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleTextLayout.setPadding(dp(10), 0, dp(5), 0);
        titleTextButton = new TextView(context);
        titleTextButton.setSingleLine(true);
        titleTextButton.setEllipsize(TextUtils.TruncateAt.END);
        matchTitleToBackground();
        titleTextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextButton.setGravity(Gravity.CENTER_VERTICAL);
        titleImageView = new ImageView(context);
        titleImageView.setVisibility(GONE);
        restoreTitleViews();
        titleTextLayouts.addView(titleTextLayout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(titleTextLayouts, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        redPointView = new View(context);
        redPointView.setBackgroundResource(R.drawable.ab_title_bar_red_point);
        redPointView.setVisibility(GONE);
        addView(redPointView, new LayoutParams(dp(8), dp(8)));

        rightLayout = new LinearLayout(context);
        rightLayout.setOrientation(HORIZONTAL);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        rightLayout.setPadding(0, 0, dp(5), 0);
        addView(rightLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void restoreTitleViews() {
        titleTextLayout.removeAllViews();
        titleTextLayout.addView(titleTextButton, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.leftMargin = dp(4);
        titleTextLayout.addView(titleImageView, imageParams);
    }

    //region logo
    public void setLogo(int resId) {
        logoView.setImageResource(resId);
        logoView.setVisibility(VISIBLE);
    }

    public void setLogo(Drawable drawable) {
        logoView.setImageDrawable(drawable);
        logoView.setVisibility(VISIBLE);
    }

    public void setLogo2(int resId) {
        logo2View.setImageResource(resId);
        logo2View.setVisibility(VISIBLE);
    }

    public void setLogoLine(int resId) {
        logoLineView.setImageResource(resId);
        logoLineView.setVisibility(VISIBLE);
    }

    public ImageView getLogoView() {
        return logoView;
    }

    public View getLogoText() {
        return logoText;
    }

    public ImageView getLogoLineView() {
        return logoLineView;
    }

    /**
     * The image behind the logo; it shows once a drawable is set on it.
     */
    public ImageView getLogoBackground() {
        logoBackground.setVisibility(VISIBLE);
        return logoBackground;
    }

    public void setLogoOnClickListener(OnClickListener listener) {
        logoView.setOnClickListener(listener);
    }

    public void setLogoVisibility(int visibility) {
        logoView.setVisibility(visibility);
    }
    //endregion

    //region title
    public void setTitleText(int resId) {
        titleTextButton.setText(resId);
    }

    public void setTitleText(String text) {
        titleTextButton.setText(text);
    }

    public TextView getTitleTextButton() {
        return titleTextButton;
    }

    public void setTitleTextSize(int size) {
        titleTextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTitleTextBold(boolean bold) {
        titleTextButton.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void setTitleTextMargin(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextButton.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        titleTextButton.setLayoutParams(params);
    }

    /**
     * Shows an image right of the title text, such as a drop-down arrow.
     */
    public void setTitleView(Drawable drawable) {
        titleImageView.setImageDrawable(drawable);
        titleImageView.setVisibility(VISIBLE);
    }

    public void setTitleView(int resId) {
        titleImageView.setImageResource(resId);
        titleImageView.setVisibility(VISIBLE);
    }

    /**
     * The layout holding the title text and its image; screens may replace its children.
     */
    public LinearLayout getTitleTextLayout() {
        return titleTextLayout;
    }

    /**
     * The whole title area between the logo and the right views.
     */
    public LinearLayout getTitleTextLayouts() {
        return titleTextLayouts;
    }

    /**
     * Puts back the plain title: the title text alone, in the bar's own colour, with no image and
     * no views a screen added. Screens set their title text before or after; it stays.
     */
    public void clearTitleView() {
        titleImageView.setImageDrawable(null);
        titleImageView.setVisibility(GONE);
        restoreTitleViews();
        titleTextColors = null;
        matchTitleToBackground();
    }

    /**
     * Gravity of the title area and of the right area.
     */
    public void setTitleBarGravity(int titleGravity, int rightGravity) {
        titleTextLayout.setGravity(titleGravity);
        titleTextLayouts.setGravity(titleGravity);
        rightLayout.setGravity(rightGravity);
    }

    /**
     * Centres the title text in the middle of the bar, whatever the widths at its two sides.
     */
    public void setTextTitleCenter() {
        titleTextLayout.setGravity(Gravity.CENTER);
        titleTextButton.setGravity(Gravity.CENTER);
        post(new Runnable() {
            @Override
            public void run() {
                int leftWidth = logoLayout.getWidth() + logo2View.getWidth() + logoLineView.getWidth();
                int rightWidth = rightLayout.getWidth() + redPointView.getWidth();
                int difference = leftWidth - rightWidth;
                titleTextLayouts.setPadding(difference < 0 ? -difference : 0, 0,
                        difference > 0 ? difference : 0, 0);
            }
        });
    }
    //endregion

    //region background
    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        matchTitleToBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        matchTitleToBackground();
    }

    /**
     * Draws the title in ab_title_bar_text, or dark on a light bar, unless the screen has given
     * the title a colour of its own.
     */
    private void matchTitleToBackground() {
        if (titleTextButton == null || (titleTextColors != null && titleTextButton.getTextColors() != titleTextColors)) {
            return;
        }
        Drawable background = getBackground() == null ? null : getBackground().getCurrent();
        int color = Color.TRANSPARENT;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        } else if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            color = ((GradientDrawable) background).getColor().getDefaultColor();
        }
        boolean light = Color.alpha(color) > 0x80 && Color.luminance(color) > 0.5f;
        // A list of the bar's own, told apart from any colour a screen sets, the same one included.
        titleTextColors = new ColorStateList(new int[][]{new int[0]}, new int[]{getResources().getColor(
                light ? R.color.ab_title_bar_text_on_light : R.color.ab_title_bar_text)});
        titleTextButton.setTextColor(titleTextColors);
    }

    public void setTitleBarBackgroundDrawable(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    public void setTitleBarBackgroundColor(int color) {
        setBackgroundColor(color);
    }
    //endregion

    //region right
    public void addRightView(View view) {
        rightLayout.setVisibility(VISIBLE);
        rightLayout.addView(view, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void clearRightView() {
        rightLayout.removeAllViews();
    }

    public LinearLayout getRightLayout() {
        return rightLayout;
    }

    public void setRedPointViewGone() {
        redPointView.setVisibility(GONE);
    }
    //endregion
}
