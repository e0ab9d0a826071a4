/*
 * Shows one attachment entry: a number, a picture, a file name and an upload time. The
 * constructors inflate the layout into this FrameLayout and cache the children, and the setters
 * forward to them.
 */
package mimeno.wishingwell.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.wishingwell.ui.R;

public class WWDetailAttachmentItem extends FrameLayout {

    private TextView numTv, nameTv, timeTv;

    private ImageView picIv;

    private Context mContext;

    public WWDetailAttachmentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public WWDetailAttachmentItem(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    private void initView() {
        View.inflate(mContext, R.layout.layout_ww_detail_attachment_item, this);
        numTv = (TextView) findViewById(R.id.tv_num);
        picIv = (ImageView) findViewById(R.id.iv_pic);
        nameTv = (TextView) findViewById(R.id.tv_file_name);
        timeTv = (TextView) findViewById(R.id.tv_time);
    }

    public void setNum(String num) {
        numTv.setText(num);
    }

    public void setAttachmentPic(Bitmap bitmap) {
        picIv.setImageBitmap(bitmap);
    }

    public void setAttachmentPic(int resId) {
        picIv.setImageResource(resId);
    }

    public void setFileName(String fileName) {
        nameTv.setText(fileName);
    }

    /**
     * Inserts the time into the localized format string ww_detail_attachment_item_time with
     * String.format in the default locale; the time is used as given, so the caller formats it.
     */
    public void setFileUpLoadTime(String time) {
        timeTv.setText(String.format(mContext.getString(R.string.ww_detail_attachment_item_time), time));
    }

    public ImageView getAttachmentPicView() {
        return picIv;
    }

}
