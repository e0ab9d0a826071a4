/*
 * Plays a badge animation by drawing bitmap frames onto a translucent SurfaceView from a
 * background thread. Frame resource ids are looked up by name when the view is built. start()
 * spawns a thread whose run() loop draws one frame, then sleeps a few milliseconds, until the loop
 * flag is cleared by the end condition, stop() or surface destruction. Each frame is loaded
 * through a soft-reference cache, scaled to screen width and centred over a semi-transparent black
 * fill. onStart is called on the caller's thread, while onEnd is posted back to the view's thread.
 */
package mimeno.taskforce.ui.view;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import collaboration.infrastructure.ui.util.ImageUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class AwardBadgeAnimationView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Sleep in milliseconds between frames, so the draw rate depends on how long each drawImg call
     * takes.
     */
    private static int SPEED = 5;
    /**
     * Number of frame resources looked up, named award_badge_0 to award_badge_36.
     */
    private static int COUNTS = 37;
    private SurfaceHolder mSurfaceHolder;

    private boolean mLoop = false;

    private int mCount = 0; // 计算绘制了几张数据
    private AwardBadgeAnimationView mView;
    private Context mContext;
    private int mIndex = 0;//位置
    private Paint paint;
    /**
     * Scaled bitmaps keyed by resource id, held softly so the system may reclaim them under memory
     * pressure.
     */
    private SparseArray<SoftReference<Bitmap>> imageCache = new SparseArray<SoftReference<Bitmap>>();
    private List<Integer> imageIds;
    private OnFrameAnimationListener onFrameAnimationListener;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set only if frame ids exist; the drawing thread itself is started only by
        // start().
        if (imageIds != null && imageIds.size() > 0) {
            mLoop = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the run() loop exit after its current frame, so no drawing is
        // attempted on a destroyed surface.
        mLoop = false;
    }

    public AwardBadgeAnimationView(Context context) {
        super(context);
        initData(context);
    }

    public AwardBadgeAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    private void initData(Context context) {
        mContext = context;
        mView = this;
        imageIds = new ArrayList<Integer>();
        paint = new Paint();
        paint.setAntiAlias(true);
        for (int i = 0; i < COUNTS; i++) {
            // getIdentifier returns 0 for a missing name, and that id is still added to the list.
            int resourceId = mContext.getResources().getIdentifier("award_badge_" + i, "drawable", mContext.getPackageName());
            imageIds.add(resourceId);
        }
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        mSurfaceHolder.addCallback(this);

        mLoop = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void start() {
        if (onFrameAnimationListener != null) {
            onFrameAnimationListener.onStart();
        }
        mLoop = true;
        new Thread(this).start();
    }

    public void stop() {
        mLoop = false;
    }

    public void setOnFrameAnimationListener(OnFrameAnimationListener listener) {
        onFrameAnimationListener = listener;
    }

    private void drawImg() {
        Canvas canvas = mSurfaceHolder.lockCanvas();

        // A null canvas means the surface is not ready; the method returns without unlocking, and
        // the loop simply tries again after the sleep.
        if (canvas == null || mSurfaceHolder == null) {
            return;
        }
        if (imageIds != null) {
            // The animation ends after size + 20 draws, which is 57 with 37 frames; this call
            // still draws its frame, and run() exits on the next check.
            if (mCount >= imageIds.size() + 20) {
                mCount = imageIds.size() - 1;
                mLoop = false;
                mView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (onFrameAnimationListener != null) {
                            onFrameAnimationListener.onEnd();
                        }
                    }
                });
            }
        }
        try {
            try {
                // Index runs 0 to 20, then wraps to 10, so frames 10 to 20 repeat until the count
                // limit is reached.
                if(mIndex>20)mIndex=10;

                int imageId = imageIds.get(mIndex);
                mCount++;
                mIndex++;
                Bitmap newbmp = readBitMap(imageId);
                if (newbmp != null) {
                    canvas.drawColor(Color.parseColor("#9F000000"), PorterDuff.Mode.SRC);//背景
                    // Centres the frame; for example, with a 1080-pixel-wide view and a 1080-pixel
                    // bitmap, left is 0.
                    int left=(getMeasuredWidth() - newbmp.getWidth()) / 2;
                    int top =(getMeasuredHeight() - newbmp.getHeight()) / 2;
                    canvas.drawBitmap(newbmp, left, top, paint);
                }
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                // Unlocking on failure keeps the surface from staying locked for the next frame.
                if (mSurfaceHolder != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void run() {
        while (mLoop) {
            // Draws under the holder's monitor so the lock, draw and unlock sequence on the
            // surface does not overlap with other code synchronizing on the same holder.
            synchronized (mSurfaceHolder) {
                drawImg();
            }
            try {
                Thread.sleep(SPEED);
            } catch (InterruptedException e) {
            }
        }
        // Counters are reset once the loop ends, so a later start() replays from the first frame.
        mCount = 0;
        mIndex = 0;
    }

    public interface OnFrameAnimationListener {
        void onStart();

        void onEnd();
    }

    private Bitmap readBitMap(int imageId) {
        Bitmap bmp = null;
        // A cache entry whose bitmap has been reclaimed is rebuilt the same way as a missing
        // entry.
        SoftReference<Bitmap> ref = imageCache.get(imageId);
        if (ref != null) {
            bmp = ref.get();
            if (bmp == null) {
                bmp = scaleBitmap(mContext, imageId);
            }
        } else {
            bmp = scaleBitmap(mContext, imageId);
        }
        return bmp;
    }

    private Bitmap scaleBitmap(Context ctxt, int imageId) {
        Bitmap original = ImageUtils.readBitMap(mContext, imageId);
        Matrix matrix = new Matrix();
        int imageWidth = original.getWidth();
        int imageHeight = original.getHeight();

        // Uniform factor that makes the bitmap as wide as the screen; for example, a
        // 360-pixel-wide image on a 1080-pixel screen gives 3.0, and its height triples too.
        float scaleW = (float) DensityUtils.getScreenWidth(mContext) * 1 / (float) original.getWidth();
        matrix.postScale(scaleW, scaleW);

        Bitmap result = Bitmap.createBitmap(original, 0, 0, imageWidth, imageHeight, matrix, true);
        // Every rebuilt bitmap replaces its cache entry with a fresh soft reference.
        put(imageId, result);
        return result;
    }

    private void put(int resId, Bitmap bmp) {
        imageCache.put(resId, new SoftReference<Bitmap>(bmp));
    }
}
