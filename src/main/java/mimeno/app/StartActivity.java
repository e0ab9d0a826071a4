/*
 * Splash screen that decides where to go after launch. If the intro flag in the
 * "ioffice_introduction" preferences is not "YES", it opens the StartWebViewActivity guide after
 * three seconds. If the flag is set but no saved account name or password exists, it goes straight
 * to MainActivity. With both saved, it waits for a tap or the three-second timer, whichever comes
 * first.
 */
package mimeno.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import collaboration.infrastructure.utilities.LoginConfiguration;

public class StartActivity extends Activity {

	private static final int AUTO_START_DELAY_MILLIS = 3000;
	private SharedPreferences sp;
	/**
	 * Set by a tap so that the delayed runnable does not start MainActivity a second time.
	 */
	private boolean isStart = false;
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainApplication) getApplication()).setStartActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);
		sp = getSharedPreferences("ioffice_introduction",
				Context.MODE_PRIVATE);
		String value = sp.getString("key_introduction", "NO");
		// Any stored value other than "YES", including the "NO" default, takes the first-run
		// branch.
		if (value.equals("YES")) {
			if (TextUtils.isEmpty(LoginConfiguration.getAccountName(this)) || TextUtils.isEmpty(LoginConfiguration.getPassword(this))) {
				start();
			} else {
				View view = findViewById(R.id.start_bg);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isStart = true;
						start();
					}
				});
				
			    // 创建定时器，3秒后自动跳转主界面 
	            handler.postDelayed(new Runnable() { 
	                @Override 
	                public void run() { 
	                	if (isStart == false)
	                		start();
	                } 
	            }, AUTO_START_DELAY_MILLIS); 
			}
		} else {
			// 创建定时器，3秒后跳转第一次打开引导界面
            handler.postDelayed(new Runnable() { 
                @Override 
                public void run() { 
                	startActivity(new Intent(StartActivity.this,
                			StartWebViewActivity.class));
                	overridePendingTransition(R.anim.start_web_finish, R.anim.start_finish);
                } 
            }, AUTO_START_DELAY_MILLIS); 
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops pending delayed runnables so that no activity is started after this one is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Finishes itself so that pressing back in MainActivity does not return to the splash.
	 */
	private void start() {
		Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isLoginUser", true);
		startActivity(intent);
		this.finish();
	}
}
