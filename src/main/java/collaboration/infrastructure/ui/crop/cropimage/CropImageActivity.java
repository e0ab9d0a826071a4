package collaboration.infrastructure.ui.crop.cropimage;

import android.app.Activity;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.util.PhotoUtility;

/**
 * Crops the image at "image-path": the user moves and (by its corners) sizes a frame over it,
 * of the proportions "aspectX":"aspectY" when given. Saving writes the framed part as a JPEG into
 * the photo folder and returns its path as "image-path"; "scale" shrinks the image to fit the
 * screen first.
 */
public class CropImageActivity extends Activity {

    private static final int MAX_SIZE = 2048;

    private CropView cropView;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_crop_image_activity);
        String path = getIntent().getStringExtra("image-path");
        bitmap = TextUtils.isEmpty(path) ? null : decode(path);
        if (bitmap == null) {
            Toast.makeText(this, R.string.crop_image_unreadable, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = (CropView) findViewById(R.id.crop_image_view);
        cropView.setImage(bitmap, getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0),
                getIntent().getBooleanExtra("scale", false));
        findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_image_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void save() {
        RectF frame = cropView.getCropInImage();
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(frame.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(frame.height()));
        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        File target = new File(PhotoUtility.getPhotoUtilityCacheFolder(), Guid.newGuid() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.crop_image_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("image-path", target.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The image fitted into the view, dimmed outside the crop frame.
     */
    public static class CropView extends View {

        private static final float MIN_FRAME = 48;

        private Bitmap image;
        private final Matrix imageMatrix = new Matrix();
        private final RectF imageBounds = new RectF();
        private final RectF frame = new RectF();
        private final Paint shade = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float aspect;
        private boolean scaleToFit;
        private float lastX;
        private float lastY;
        private int dragCorner = -1;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            shade.setColor(Color.argb(0x99, 0, 0, 0));
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        void setImage(Bitmap image, int aspectX, int aspectY, boolean scaleToFit) {
            this.image = image;
            this.aspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0;
            this.scaleToFit = scaleToFit;
            frame.setEmpty();
            requestLayout();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            frame.setEmpty();
        }

        private void layoutImage() {
            if (image == null || getWidth() == 0) {
                return;
            }
            float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
            if (!scaleToFit) {
                scale = Math.min(scale, 1f);
            }
            float dx = (getWidth() - image.getWidth() * scale) / 2;
            float dy = (getHeight() - image.getHeight() * scale) / 2;
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(dx, dy);
            imageBounds.set(0, 0, image.getWidth(), image.getHeight());
            imageMatrix.mapRect(imageBounds);
            if (frame.isEmpty()) {
                float width = imageBounds.width() * 0.8f;
                float height = imageBounds.height() * 0.8f;
                if (aspect > 0) {
                    if (width / height > aspect) {
                        width = height * aspect;
                    } else {
                        height = width / aspect;
                    }
                }
                frame.set(imageBounds.centerX() - width / 2, imageBounds.centerY() - height / 2,
                        imageBounds.centerX() + width / 2, imageBounds.centerY() + height / 2);
            }
        }

        /**
         * The frame in the image's own pixels.
         */
        RectF getCropInImage() {
            layoutImage();
            Matrix inverse = new Matrix();
            imageMatrix.invert(inverse);
            RectF result = new RectF(frame);
            inverse.mapRect(result);
            return result;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (image == null) {
                return;
            }
            layoutImage();
            canvas.drawBitmap(image, imageMatrix, null);
            canvas.drawRect(0, 0, getWidth(), frame.top, shade);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
            canvas.drawRect(frame, border);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragCorner = cornerAt(x, y);
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragCorner >= 0) {
                        resize(x, y);
                    } else {
                        move(x - lastX, y - lastY);
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                default:
                    dragCorner = -1;
                    return true;
            }
        }

        /**
         * 0 top left, 1 top right, 2 bottom right, 3 bottom left; -1 for none.
         */
        private int cornerAt(float x, float y) {
            float reach = 24 * getResources().getDisplayMetrics().density;
            float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top},
                    {frame.right, frame.bottom}, {frame.left, frame.bottom}};
            for (int i = 0; i < corners.length; i++) {
                if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) {
                    return i;
                }
            }
            return -1;
        }

        private void move(float dx, float dy) {
            dx = Math.max(imageBounds.left - frame.left, Math.min(imageBounds.right - frame.right, dx));
            dy = Math.max(imageBounds.top - frame.top, Math.min(imageBounds.bottom - frame.bottom, dy));
            frame.offset(dx, dy);
        }

        private void resize(float x, float y) {
            float anchorX = dragCorner == 0 || dragCorner == 3 ? frame.right : frame.left;
            float anchorY = dragCorner == 0 || dragCorner == 1 ? frame.bottom : frame.top;
            x = Math.max(imageBounds.left, Math.min(imageBounds.right, x));
            y = Math.max(imageBounds.top, Math.min(imageBounds.bottom, y));
            float width = Math.max(MIN_FRAME, Math.abs(x - anchorX));
            float height = Math.max(MIN_FRAME, Math.abs(y - anchorY));
            if (aspect > 0) {
                if (width / height > aspect) {
                    width = height * aspect;
                } else {
                    height = width / aspect;
                }
            }
            float left = dragCorner == 0 || dragCorner == 3 ? anchorX - width : anchorX;
            float top = dragCorner == 0 || dragCorner == 1 ? anchorY - height : anchorY;
            RectF resized = new RectF(left, top, left + width, top + height);
            if (imageBounds.contains(resized)) {
                frame.set(resized);
            }
        }
    }
}
