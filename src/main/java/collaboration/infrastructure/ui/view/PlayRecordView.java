package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A voice message: its speaker image (animated while it plays), its length, and a spinner while
 * its file is downloaded.
 */
public class PlayRecordView extends LinearLayout {

    public ImageView imageView;
    public TextView textView;
    public ProgressBar progressBar;

    public PlayRecordView(Context context) {
        this(context, null);
    }

    public PlayRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setPadding(padding, 0, padding, 0);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Shows the length, given in milliseconds, in whole seconds such as 12".
     */
    public void setDuration(long duration) {
        textView.setText((duration / 1000) + "\"");
    }

    /**
     * Plays the animation of a sent or a received message.
     */
    public void startPlay(boolean isSent, int sentAnimationResId, int receivedAnimationResId) {
        startCustomAnimation(isSent ? sentAnimationResId : receivedAnimationResId);
    }

    /**
     * Stops the animation and shows the still image of a sent or a received message.
     */
    public void stopPlay(boolean isSent, int sentImageResId, int receivedImageResId) {
        endCustomAnimation(isSent ? sentImageResId : receivedImageResId);
    }

    public void startCustomAnimation(int animationResId) {
        imageView.setImageResource(animationResId);
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    public void endCustomAnimation(int imageResId) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        imageView.setImageResource(imageResId);
    }
}
