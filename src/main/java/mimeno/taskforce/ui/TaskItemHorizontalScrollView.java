/*
 * A horizontally scrolling list row that tracks whether it is swiped open and lets a
 * TaskItemOnClicked listener be attached. Openness is recomputed on every scroll change.
 */
package mimeno.taskforce.ui;

import android.common.DensityUtils;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TaskItemHorizontalScrollView extends HorizontalScrollView{
	
	private String TAG = this.getClass().getName();
	boolean isOpen; //判断当前是开还是关
	float x;
	float y;
	TaskItemOnClicked clicked;
	float xUp;
	
	public TaskItemHorizontalScrollView(Context context) {
		super(context);
	}

	public TaskItemHorizontalScrollView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	public TaskItemHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isOpen(){
		return isOpen;
	}
	

	public void setClickedListener(TaskItemOnClicked itemOnClicked){
		//注册接口
		clicked = itemOnClicked;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		//当向左抬起手指之后判断当前是滑开还是合上了
		isOpen = getScrollX() > DensityUtils.dp2px(50)?true:false;
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
					// Only the touch-down x position is recorded.
					x = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				{

				}
				
				break;
			}
			// Every touch event is still passed to HorizontalScrollView, so normal scrolling is
			// unchanged.
			return super.dispatchTouchEvent(event);
	}
}
