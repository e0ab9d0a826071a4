/*
 * Gives a row of radio buttons a segmented look. changeButtonsImages collects the children that
 * are currently visible, picks a set of four backgrounds from the screen type, and assigns them by
 * position. A single visible child gets the standalone background. With two or more, the first
 * gets the left piece, the last gets the right piece and any in between get the middle piece. The
 * method must be called again whenever a child's visibility changes, because nothing here reacts
 * to that on its own.
 */
package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.PickFriendsType;

import java.util.ArrayList;

/**
 * 根据界面类型和可见的radiobutton按钮来改变其背景效果
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * @param type 界面类型，决定使用哪一套背景
     *             {@link collaboration.infrastructure.ui.andbase.PickFriendsType}
     */
    public void changeButtonsImages(PickFriendsType type) {
        int count = super.getChildCount();
        // 过滤出所有可见的选项
        ArrayList<View> visibleChildList = new ArrayList<View>();
        // Hidden and gone children are skipped so the end pieces land on the outermost buttons the
        // user actually sees; e.g. with children A, B, C, D and B gone, the list is A, C, D, so A
        // gets left, C middle and D right.
        for (int i = 0; i < count; i++) {
            View child = super.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                visibleChildList.add(child);
            }
        }
        // With no visible child there is nothing to style, and returning here keeps the
        // single/multiple branch below from reading an empty list.
        if(visibleChildList.isEmpty()){
            return;
        }

	    /* 获取不同界面不同背景效果 */
        int leftBacResourceId = R.drawable.itask_segment_radio_left;
        int middleBacResourceId = R.drawable.itask_segment_radio_middle;
        int rightBacResourceId = R.drawable.itask_segment_radio_right;
        int buttonBacResourceId = R.drawable.itask_segment_button;
        // The defaults are the itask set, so type 1, type 7 and any value that matches no case all
        // end up with the same backgrounds.
        switch (PickFriendsType.toInt(type)) {
            case 1:
                leftBacResourceId = R.drawable.itask_segment_radio_left;
                middleBacResourceId = R.drawable.itask_segment_radio_middle;
                rightBacResourceId = R.drawable.itask_segment_radio_right;
                buttonBacResourceId = R.drawable.itask_segment_button;
                break;
            case 2:
                leftBacResourceId = R.drawable.ichat_segment_radio_left;
                middleBacResourceId = R.drawable.ichat_segment_radio_middle;
                rightBacResourceId = R.drawable.ichat_segment_radio_right;
                buttonBacResourceId = R.drawable.ichat_segment_button;
                break;
            case 3:
                leftBacResourceId = R.drawable.ivote_segment_radio_left;
                middleBacResourceId = R.drawable.ivote_segment_radio_middle;
                rightBacResourceId = R.drawable.ivote_segment_radio_right;
                buttonBacResourceId = R.drawable.ivote_segment_button;
                break;
            // For types 4, 5 and 6 a lone visible button reuses the middle drawable as its
            // standalone background instead of a separate button drawable.
            case 4:
                leftBacResourceId = R.drawable.footprint_segment_radio_left;
                middleBacResourceId = R.drawable.footprint_segment_radio_middle;
                rightBacResourceId = R.drawable.footprint_segment_radio_right;
                buttonBacResourceId = R.drawable.footprint_segment_radio_middle;
                break;
            case 5:
                leftBacResourceId = R.drawable.conchshell_radio_left;
                middleBacResourceId = R.drawable.conchshell_radio_middle;
                rightBacResourceId = R.drawable.conchshellt_radio_right;
                buttonBacResourceId = R.drawable.conchshell_radio_middle;
                break;
            case 6:
                leftBacResourceId = R.drawable.datacube_radio_left;
                middleBacResourceId = R.drawable.datacube_radio_middle;
                rightBacResourceId = R.drawable.datacube_radio_right;
                buttonBacResourceId = R.drawable.datacube_radio_middle;
                break;
            case 7:
                leftBacResourceId = R.drawable.itask_segment_radio_left;
                middleBacResourceId = R.drawable.itask_segment_radio_middle;
                rightBacResourceId = R.drawable.itask_segment_radio_right;
                buttonBacResourceId = R.drawable.itask_segment_button;
                break;
            default:
                break;
        }

        // 只有一个单独显示
        if(visibleChildList.size() == 1){
            visibleChildList.get(0).setBackgroundResource(buttonBacResourceId);
        }else{
            // 两个以上显示左中右
            for(int i = 0;i < visibleChildList.size();i++){
                // Index 0 is tested before the last index, so with exactly two visible buttons
                // they get left and right and no middle piece is used.
                if(i == 0){
                    visibleChildList.get(i).setBackgroundResource(leftBacResourceId);
                }else if(i ==visibleChildList.size() -1){
                    visibleChildList.get(i).setBackgroundResource(rightBacResourceId);
                }else {
                    visibleChildList.get(i).setBackgroundResource(middleBacResourceId);
                }
            }
        }
    }
}
