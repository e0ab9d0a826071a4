package collaboration.infrastructure.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

/**
 * The index strip beside a list sorted by name: the letters A to Z and #, one above the other.
 * Touching or sliding over a letter tells the listener, and shows the letter large in the middle
 * of the owner activity's window.
 */
public class BladeView extends View {

    public interface OnItemClickListener {
        void onItemClick(String s);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemClickListener onItemClickListener;
    private Activity ownerActivity;
    private PopupWindow popup;
    private TextView popupText;
    private int color;
    private int selected = -1;

    public BladeView(Context context) {
        this(context, null);
    }

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = getResources().getColor(R.color.blade_view_letter);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOwnerActivity(Activity activity) {
        ownerActivity = activity;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * The colour of the letter being touched and of the large letter shown.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / LETTERS.length;
        paint.setTextSize(Math.min(itemHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == selected ? color : getResources().getColor(R.color.blade_view_letter));
            float y = getPaddingTop() + itemHeight * i + (itemHeight - paint.descent() - paint.ascent()) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / LETTERS.length;
        int index = (int) ((event.getY() - getPaddingTop()) / itemHeight);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != selected) {
                    selected = index;
                    showLetter(LETTERS[index]);
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selected = -1;
                dismissLetter();
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void showLetter(String letter) {
        if (ownerActivity == null || ownerActivity.isFinishing()) {
            return;
        }
        if (popup == null) {
            popupText = new TextView(getContext());
            popupText.setGravity(Gravity.CENTER);
            popupText.setTextSize(36);
            popupText.setBackgroundResource(R.drawable.blade_view_popup);
            int size = (int) (80 * getResources().getDisplayMetrics().density);
            popup = new PopupWindow(popupText, size, size);
        }
        popupText.setTextColor(color);
        popupText.setText(letter);
        if (!popup.isShowing()) {
            popup.showAtLocation(ownerActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    private void dismissLetter() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        dismissLetter();
        super.onDetachedFromWindow();
    }
}
