/*
 * Shows one approver on a detail screen: an avatar, a label naming the approver's grade, a status
 * text with a matching icon, and dividers above and below. The layout is inflated once at
 * construction and its children cached, and setters then change them. setApproverStatus maps a
 * participant status to a text, a text color and an icon, and setApproverGrade fills a format
 * string with a localized ordinal word. The avatar view is exposed through a getter and a
 * click-listener setter, so callers can load images into it and react to taps.
 */
package mimeno.wishingwell.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.wishingwell.model.WishParticipantStatus;
import mimeno.wishingwell.ui.R;

import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

public class WWDetailApproverItem extends RelativeLayout {

    private RelativeLayout lineTop, lineBottom;

    /**
     * Typed to BitmapMemoryImageView; initView casts the inflated iv_avatar to it.
     */
    private BitmapMemoryImageView avatarIv;

    private TextView approverTv, approverStatusTv;

    private ImageView approverStatusIv;

    /**
     * Needed both for inflation and for the string lookups in setApproverGrade.
     */
    private Context mContext;

    public WWDetailApproverItem(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public WWDetailApproverItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    private void initView() {
        View.inflate(mContext, R.layout.layout_ww_detail_approver_item, this);
        lineTop = (RelativeLayout) findViewById(R.id.line_top);
        lineBottom = (RelativeLayout) findViewById(R.id.line_bottom);

        avatarIv = (BitmapMemoryImageView) findViewById(R.id.iv_avatar);

        approverTv = (TextView) findViewById(R.id.tv_approver);
        approverStatusTv = (TextView) findViewById(R.id.tv_approver_status);

        approverStatusIv = (ImageView) findViewById(R.id.iv_approver_status);
    }

    public void setLineTopIsVisible(boolean isVisible) {
        if (isVisible) {
            lineTop.setVisibility(VISIBLE);
        } else {
            lineTop.setVisibility(GONE);
        }
    }

    public void setLineBottomIsVisible(boolean isVisible) {
        if (isVisible) {
            lineBottom.setVisibility(VISIBLE);
        } else {
            lineBottom.setVisibility(GONE);
        }
    }

    public void setApproverAvatar(Bitmap bm) {
        avatarIv.setImageBitmap(bm);
    }

    /**
     * Returns the live child view, so code that loads images can set its bitmap directly.
     */
    public ImageView getAvatarImageView() {
        return avatarIv;
    }

    public void setApproverDefaultAvatar() {
        avatarIv.setImageResource(R.drawable.default_avatar);
    }

    /**
     * Read and Unread share one untreated look, so they fall through to the same branch. A null
     * status throws NullPointerException at the switch, and a status with no case leaves text,
     * color and icon as they were.
     */
    public void setApproverStatus(WishParticipantStatus status) {
        switch (status) {
            case Accepted:
                approverStatusTv.setText(R.string.ww_detail_approver_item_pass);
                approverStatusTv.setTextColor(Color.parseColor("#9DCE51"));
                approverStatusIv.setImageResource(R.drawable.ic_ww_detail_pass);
                break;
            case Rejected:
                approverStatusTv.setText(R.string.ww_detail_approver_item_rejected);
                approverStatusTv.setTextColor(Color.parseColor("#F4D233"));
                approverStatusIv.setImageResource(R.drawable.ic_ww_detail_rejected);
                break;
            case Read:
            case Unread:
                approverStatusTv.setText(R.string.ww_detail_approver_item_untreated);
                approverStatusTv.setTextColor(Color.parseColor("#FF9A16"));
                approverStatusIv.setImageResource(R.drawable.ic_ww_detail_untreated);
                break;
        }
    }

    /**
     * Only grades 1 to 10 have a word; for example, grade 3 fills the grade format with the string
     * ww_detail_three. Any other grade, including 0 or a negative one, leaves the label unchanged.
     */
    public void setApproverGrade(int grade) {
        String str = mContext.getString(R.string.ww_detail_approver_item_approver_grade);
        switch (grade) {
            case 1:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_one)));
                break;
            case 2:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_two)));
                break;
            case 3:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_three)));
                break;
            case 4:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_four)));
                break;
            case 5:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_five)));
                break;
            case 6:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_six)));
                break;
            case 7:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_seven)));
                break;
            case 8:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_eight)));
                break;
            case 9:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_nine)));
                break;
            case 10:
                approverTv.setText(String.format(str, mContext.getString(R.string.ww_detail_ten)));
                break;
        }
    }

    /**
     * Narrowing to int keeps only the low 32 bits, so a long outside the int range can map to
     * another grade: 4294967299 becomes 3.
     */
    public void setApproverGrade(long grade) {
        setApproverGrade((int)grade);
    }

    public void setAvatarOnClickListener(OnClickListener onClickListener) {
        avatarIv.setOnClickListener(onClickListener);
    }

}
