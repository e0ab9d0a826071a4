/*
 * Animates a progress bar toward a target value instead of jumping to it. setTotalProgress stores
 * the target and starts a Handler loop that adds simulationValue to the progress every
 * simulationRefreshTime milliseconds until the target is reached. Below 100 the loop pauses at the
 * target and a later, higher target resumes from there; at 100 all state is reset. statusListener
 * is told each time a target is reached.
 */
package collaboration.infrastructure.ui.view;

import android.common.log.Logger;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

public class SimulationNumberProgressBar extends NumberProgressBar {	
	/** 真实值占模拟进度条的总值 */
	private int totalProgress = 0;
	/** 模拟进度条自动增加的数值 */
	private int simulationValue = 1;
	/** 模拟进度条刷新的间隔时间 */
	private long simulationRefreshTime = 15;
	private Context context;
	private Handler mHandler;
	private Runnable mRunnable;
	/** 进度条完成的回调 */
	private StatusListener statusListener;
	/**
	 * True while the loop is posted or paused mid-run; it keeps repeated setTotalProgress calls
	 * from posting a second copy of the runnable.
	 */
	private boolean isRunning = false;

	public interface StatusListener{
		void onComplete(int lastTotalProgress);
	}
	
	public SimulationNumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public SimulationNumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SimulationNumberProgressBar(Context context) {
		super(context);
	}
	
	public void clearTotalProgress(){
		if(isRunning){
			stopSimulation();
		}
		isRunning = false;
		totalProgress = 0;
	}
	
	/** 自动更新进度条 */
	public void setTotalProgress(int totalProgressParams){
		if(totalProgressParams > getMax()){
			throw new IllegalArgumentException("totalLevel can't more than " + getMax());
		}
		if(totalProgressParams < totalProgress){
			throw new IllegalArgumentException("totalLevel can't less than next set, you should call clearTotalProgress() before.");
		}
		totalProgress = totalProgressParams;
		Logger.error("SyncStatusTask", "SimulationNumberProgressBar:totalProgress:" + totalProgress);
		// The check above is against getMax(), but the loop's finish test compares with 100, so
		// the target is also capped here.
		if(totalProgress > 100){
			totalProgress =100;
		}
		if(mHandler == null || mRunnable == null){
			mHandler = new Handler();
			mRunnable = new Runnable() {
				@Override
				public void run() {
					int beforeProgress = getProgress();
					int newProgress = beforeProgress + simulationValue;
					Logger.error("SyncStatusTask", "SimulationNumberProgressBar:newProgress:" + newProgress);
					setProgress(newProgress);
					// The runnable reads totalProgress on every tick, so raising the target while
					// it runs just extends the current loop; e.g. from 0 with target 40 it ticks
					// 40 times at 15 ms apart and then reports 40.
					if (newProgress < totalProgress) {
						mHandler.postDelayed(mRunnable, simulationRefreshTime);
					} else {
						// Below 100 the run only pauses and isRunning is cleared, so a later,
						// higher setTotalProgress resumes from the current progress; at 100
						// everything is cleared.
						if(totalProgress < 100 && newProgress<100){
							isRunning = false;
							pauseSimulation();
						}else{
							clearTotalProgress();
						}
						
						if(statusListener != null){
							statusListener.onComplete(newProgress);
						}
					}
				}
			};
		}
		if(!isRunning){
			isRunning = true;
			startSimulation();
		}
	}
	
	public void pauseSimulation(){
		mHandler.removeCallbacks(mRunnable);
	}
	
	public void startSimulation(){
		mHandler.post(mRunnable);
	}
	
	public void stopSimulation(){
		mHandler.removeCallbacks(mRunnable);
		mHandler = null;
		mRunnable = null;
	}

	public StatusListener getStatusListener() {
		return statusListener;
	}

	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}
}
