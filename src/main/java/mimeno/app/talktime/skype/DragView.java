package mimeno.app.talktime.skype;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import mimeno.app.R;

import com.microsoft.office.sfb.appsdk.AudioService;

import java.util.ArrayList;
import java.util.List;

/**
 * The bubble an audio meeting shrinks to over the message list. The user drags it anywhere inside
 * its parent; a tap asks to open the meeting again (OPEN), a long press to hang up (CLOSE). It
 * shows whether the user is muted.
 */
public class DragView extends ImageView implements AudioView.AudioViewMenuOperationResultListener {

    public enum DragMenuType {
        OPEN,
        CLOSE
    }

    private final List<DragMuneClickListener> listeners = new ArrayList<DragMuneClickListener>();
    private final int touchSlop;
    private float downRawX;
    private float downRawY;
    private float startTranslationX;
    private float startTranslationY;
    private boolean dragging;

    public DragView(Context context) {
        this(context, null);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setImageResource(R.drawable.skype_icon_green);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListeners(DragMenuType.OPEN);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyListeners(DragMenuType.CLOSE);
                return true;
            }
        });
    }

    /**
     * Adds a listener of the bubble's taps; every listener added is told.
     */
    public void setDragMenuClickListener(DragMuneClickListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The meeting ended: the bubble goes back to where it started.
     */
    public void exit() {
        setTranslationX(0);
        setTranslationY(0);
        setImageResource(R.drawable.skype_icon_green);
    }

    @Override
    public void onMuteStateChanged(AudioService.MuteState state) {
        setImageResource(state == AudioService.MuteState.MUTED ? R.drawable.skype_mute : R.drawable.skype_icon_green);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    cancelLongPress();
                }
                if (dragging) {
                    moveTo(startTranslationX + dx, startTranslationY + dy);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps the bubble inside its parent.
     */
    private void moveTo(float translationX, float translationY) {
        View parent = (View) getParent();
        if (parent != null) {
            translationX = Math.max(-getLeft(), Math.min(parent.getWidth() - getRight(), translationX));
            translationY = Math.max(-getTop(), Math.min(parent.getHeight() - getBottom(), translationY));
        }
        setTranslationX(translationX);
        setTranslationY(translationY);
    }

    private void notifyListeners(DragMenuType type) {
        for (DragMuneClickListener listener : new ArrayList<DragMuneClickListener>(listeners)) {
            listener.onClickMethod(type);
        }
    }
}
