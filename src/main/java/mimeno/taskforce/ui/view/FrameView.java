/*
 * Plays the same 37 badge frames as a one-shot AnimationDrawable set as this ImageView's image,
 * each frame shown for 250 ms. start() posts the drawable's start and the onStart callback to the
 * view's thread. It also schedules onEnd on a Handler after the summed frame durations. onEnd is
 * therefore timed rather than driven by the drawable, and it fires after that delay even if stop()
 * was called. stop() halts the drawable and discards it, and nothing here rebuilds it.
 */
package mimeno.taskforce.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FrameView extends ImageView {
    private static int COUNTS=37;
    private Context mContext;
    private AnimationDrawable mAnimationDrawable;
    private Drawable mBackgroundDrawable;
    private OnFrameAnimationListener onFrameAnimationListener;

    public FrameView(Context context) {
        super(context);
        mContext = context;
        mAnimationDrawable = new AnimationDrawable();
        for (int i = 0; i < COUNTS; i++) {
            int resourceId = mContext.getResources().getIdentifier("award_badge_" + i, "drawable", mContext.getPackageName());
            mBackgroundDrawable = getResources().getDrawable(resourceId);
            // Every frame lasts 250 ms, so the full run is 37 × 250 = 9250 ms.
            mAnimationDrawable.addFrame(mBackgroundDrawable, 250);
            mBackgroundDrawable = null;
        }
        // One-shot makes the drawable stop on its last frame instead of looping.
        mAnimationDrawable.setOneShot(true);
        setImageDrawable(mAnimationDrawable);
    }

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mAnimationDrawable = new AnimationDrawable();
        for (int i = 0; i < COUNTS; i++) {
            int resourceId = mContext.getResources().getIdentifier("award_badge_" + i, "drawable", mContext.getPackageName());
            mBackgroundDrawable = getResources().getDrawable(resourceId);
            mAnimationDrawable.addFrame(mBackgroundDrawable, 250);
        }
        mAnimationDrawable.setOneShot(true);
        setImageDrawable(mAnimationDrawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void start() {
        // Posting defers the start until the view's message queue runs it, by which time the view
        // can be attached; the null check covers a stop() that runs before the post.
        post(new Runnable() {
            @Override
            public void run() {
                if (mAnimationDrawable == null) {
                    return;
                }
                mAnimationDrawable.start();
                if (onFrameAnimationListener != null) {
                    onFrameAnimationListener.onStart();
                }
            }
        });
        int durationTime = 0;
        for (int i = 0; i < mAnimationDrawable.getNumberOfFrames(); i++) {
            durationTime += mAnimationDrawable.getDuration(i);
        }
        // A Handler built with no arguments binds to the calling thread's Looper, so start() must
        // be called on a thread that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onFrameAnimationListener != null) {
                    onFrameAnimationListener.onEnd();
                }
            }
        }, durationTime);
    }

    public void stop() {
        if (mAnimationDrawable != null) {
            // Clearing the field lets a pending posted start see null and skip starting the
            // animation.
            mAnimationDrawable.stop();
            mAnimationDrawable = null;
        }
    }

    public void setOnFrameAnimationListener(OnFrameAnimationListener listener) {
        this.onFrameAnimationListener = listener;
    }

    public interface OnFrameAnimationListener {

        void onStart();

        void onEnd();
    }
}
