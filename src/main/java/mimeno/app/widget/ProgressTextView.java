/*
 * Animates a loading label by adding one, two or three dots to the company_door_is_opening string
 * once a second. A background thread builds each text and sends it through mHandler, whose
 * handleMessage sets it on the view. This means setText runs on the handler's thread, not on the
 * worker. The mThread field both holds the worker and stops it, because the loop goes on only
 * while mThread still refers to that same thread.
 */
package mimeno.app.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import mimeno.app.R;

/**
 * 此TextView文字可以根据子线程无线循环显示
 *
 */
public class ProgressTextView extends TextView {

	private int index = 1;

	/**
	 * volatile so the worker sees the null written on the UI thread when the view is detached.
	 */
	private volatile Thread mThread;
	
	 private Handler mHandler = new Handler() {

	        @Override
	        public void handleMessage(Message msg) {
	            ProgressTextView.this.setText((String)msg.obj);
	        }

	    };
	

	public ProgressTextView(Context context) {
		super(context);
		init();
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.setText(R.string.company_door_is_opening);
		// The loop runs until the view is detached from its window, and starts again when it is attached.
		mThread = new Thread() {

			@Override
			public void run() {
				while (mThread == this) {
					SystemClock.sleep(1000);
					Message msg = Message.obtain();
					msg.obj = getMyString();
					mHandler.sendMessage(msg);
				}

			}
		};
		mThread.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mThread == null) {
			init();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mThread = null;
		mHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	private String getMyString() {
		// index starts at 1, so the texts cycle through two dots, three dots, then one dot: 1%3=1,
		// 2%3=2, 3%3=0.
		String result = getStr(index % 3);
		index++;
		return result;
	}

	private String getStr(int num) {
		String str = null;
		switch (num) {
		case 0:
			str = getContext().getString(R.string.company_door_is_opening)
					+ ".";
			break;
		case 1:
			str = getContext().getString(R.string.company_door_is_opening)
					+ "..";
			break;
		case 2:
			str = getContext().getString(R.string.company_door_is_opening)
					+ "...";
			break;
		}
		return str;
	}

}
