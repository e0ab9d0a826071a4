package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

/**
 * Working replacement for the zxing module of the QR scanner library (its core, QRCodeView with
 * camera preview and scan box, is served), written for this project from its callers: decodes each
 * camera preview frame with zxing. The frame is read inside the scan box where the box lies within
 * it, else whole; a retry binarizes the other way.
 */
public class ZXingView extends QRCodeView {

    private final MultiFormatReader reader = new MultiFormatReader();

    public ZXingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZXingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        reader.setHints(QRCodeDecoder.DECODE_HINTS);
    }

    @Override
    public String processData(byte[] data, int width, int height, boolean isRetry) {
        LuminanceSource source = null;
        Rect box = mScanBoxView == null ? null : mScanBoxView.getScanBoxAreaRect(height);
        try {
            if (box != null && box.left >= 0 && box.top >= 0 && box.width() > 0 && box.height() > 0
                    && box.right <= width && box.bottom <= height) {
                source = new PlanarYUVLuminanceSource(data, width, height, box.left, box.top,
                        box.width(), box.height(), false);
            } else {
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            }
            BinaryBitmap bitmap = new BinaryBitmap(isRetry
                    ? new GlobalHistogramBinarizer(source) : new HybridBinarizer(source));
            Result result = reader.decodeWithState(bitmap);
            return result == null ? null : result.getText();
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
