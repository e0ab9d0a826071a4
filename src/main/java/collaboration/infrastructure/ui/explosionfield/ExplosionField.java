package collaboration.infrastructure.ui.explosionfield;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A clear layer over an activity on which views burst into small squares of their own colours
 * that fly apart and fade; it leaves the activity when no burst is left. A view made to explode
 * fades out meanwhile; a text view can come back with a new text in a new colour.
 */
public class ExplosionField extends View {

    private static final long DURATION = 700;
    private static final int PARTICLES_PER_SIDE = 12;

    private final List<Explosion> explosions = new ArrayList<Explosion>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private ViewGroup container;

    protected ExplosionField(Context context) {
        super(context);
    }

    /**
     * Lays a new field over the activity's content.
     */
    public static ExplosionField attach2Window(Activity activity) {
        ExplosionField field = new ExplosionField(activity);
        attach(activity, field);
        return field;
    }

    static void attach(Activity activity, ExplosionField field) {
        field.container = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        field.show();
    }

    private void show() {
        if (getParent() == null && container != null) {
            container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Explodes the view; afterwards it shows again with the text and its colour.
     */
    public void explode(final View view, final int textResId, final int textColor) {
        explode(view, new Runnable() {
            @Override
            public void run() {
                if (view instanceof TextView) {
                    ((TextView) view).setText(textResId);
                    ((TextView) view).setTextColor(textColor);
                }
                view.setAlpha(1f);
            }
        });
    }

    /**
     * Explodes the view, then runs whenDone on the main thread.
     */
    protected void explode(final View view, final Runnable whenDone) {
        Bitmap picture = Utils.createBitmapFromView(view);
        if (picture == null) {
            whenDone.run();
            return;
        }
        show();
        int[] location = new int[2];
        container.getLocationOnScreen(location);
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        final Explosion explosion = new Explosion(picture, viewLocation[0] - location[0], viewLocation[1] - location[1]);
        picture.recycle();
        explosions.add(explosion);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                explosion.progress = (Float) animation.getAnimatedValue();
                view.setAlpha(Math.max(0f, 1f - explosion.progress * 2));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                explosions.remove(explosion);
                if (explosions.isEmpty() && getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(ExplosionField.this);
                } else {
                    invalidate();
                }
                whenDone.run();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion explosion : explosions) {
            explosion.draw(canvas, paint);
        }
    }

    /**
     * The squares of one view, each with its colour, start and direction.
     */
    private class Explosion {
        final int count;
        final float[] x;
        final float[] y;
        final float[] dx;
        final float[] dy;
        final int[] colors;
        final float size;
        float progress;

        Explosion(Bitmap picture, int left, int top) {
            count = PARTICLES_PER_SIDE * PARTICLES_PER_SIDE;
            x = new float[count];
            y = new float[count];
            dx = new float[count];
            dy = new float[count];
            colors = new int[count];
            float cellWidth = (float) picture.getWidth() / PARTICLES_PER_SIDE;
            float cellHeight = (float) picture.getHeight() / PARTICLES_PER_SIDE;
            size = Math.max(2f, Math.min(cellWidth, cellHeight));
            float spread = Math.max(picture.getWidth(), picture.getHeight());
            for (int row = 0; row < PARTICLES_PER_SIDE; row++) {
                for (int column = 0; column < PARTICLES_PER_SIDE; column++) {
                    int i = row * PARTICLES_PER_SIDE + column;
                    int pixelX = (int) Math.min(picture.getWidth() - 1, column * cellWidth + cellWidth / 2);
                    int pixelY = (int) Math.min(picture.getHeight() - 1, row * cellHeight + cellHeight / 2);
                    colors[i] = picture.getPixel(pixelX, pixelY);
                    x[i] = left + pixelX;
                    y[i] = top + pixelY;
                    dx[i] = (random.nextFloat() - 0.5f) * spread;
                    dy[i] = (random.nextFloat() - 0.5f) * spread - spread / 4;
                }
            }
        }

        void draw(Canvas canvas, Paint paint) {
            int alpha = (int) (255 * (1 - progress));
            for (int i = 0; i < count; i++) {
                if (colors[i] >>> 24 == 0) {
                    continue;
                }
                paint.setColor(colors[i]);
                paint.setAlpha(Math.min(alpha, colors[i] >>> 24));
                float px = x[i] + dx[i] * progress;
                float py = y[i] + dy[i] * progress + size * 8 * progress * progress;
                float half = size * (1 - progress / 2) / 2;
                canvas.drawRect(px - half, py - half, px + half, py + half, paint);
            }
        }
    }
}
