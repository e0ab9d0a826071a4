package collaboration.common.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that also plays a GIF given as bytes. setBytes decodes the GIF; startAnimation
 * plays it in a loop, scaled to fit the view and centred, until stopAnimation or clear. A picture
 * set the usual ImageView ways replaces the GIF.
 */
public class GifImageView extends ImageView {

    private Movie movie;
    private boolean animating;
    private long animationStart;

    public GifImageView(Context context) {
        super(context);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Frames of a Movie are drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Decodes the GIF and shows its first frame; null or unreadable bytes show nothing. */
    public void setBytes(byte[] bytes) {
        animating = false;
        movie = bytes == null || bytes.length == 0 ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
        if (movie != null) {
            super.setImageDrawable(null);
        }
        requestLayout();
        invalidate();
    }

    public void startAnimation() {
        if (movie == null) {
            return;
        }
        animating = true;
        animationStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Stops the GIF and forgets it. */
    public void clear() {
        animating = false;
        movie = null;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        clearMovieForPicture();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        clearMovieForPicture();
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        clearMovieForPicture();
        super.setImageURI(uri);
    }

    private void clearMovieForPicture() {
        // Reached from the ImageView constructor too, before this class is set up.
        animating = false;
        movie = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null || getDrawable() != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = movie.width() + getPaddingLeft() + getPaddingRight();
        int height = movie.height() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        int duration = movie.duration();
        int time = 0;
        if (animating && duration > 0) {
            time = (int) ((SystemClock.uptimeMillis() - animationStart) % duration);
        }
        movie.setTime(time);

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (movie.width() <= 0 || movie.height() <= 0 || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        float scale = Math.min((float) availableWidth / movie.width(), (float) availableHeight / movie.height());
        float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2;
        float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2;
        int saved = canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(saved);

        if (animating) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animating = false;
        super.onDetachedFromWindow();
    }
}
