/*
 * Shows three on/off switches for the notification center, sound and vibration, each drawn as an
 * open or closed image. onCreate sets up the title bar and looks up the three views. It then makes
 * this activity their click listener and reads each stored setting through DirectoryConfiguration
 * to set both the boolean field and the image. Each click flips the matching field, swaps the
 * image, writes the new value back through DirectoryConfiguration and logs an analytics event
 * named for the direction of the change.
 */
package mimeno.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.umeng.analytics.MobclickAgent;

public class NotificationSettingActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Image views that act as toggles; they are nulled in onDestroy, so they can only be used
	 * between onCreate and onDestroy.
	 */
	private ImageView notificationCenterSwitcher;
	private ImageView soundSwitcher;
	private ImageView vibrateSwitcher;

	/**
	 * Cached copies of the stored settings. The true defaults are replaced in onCreate by the
	 * stored values, and onClick reads these fields rather than the store to decide which way to
	 * flip.
	 */
	private boolean notificationCenterIsChecked = true;
	private boolean soundIsChecked = true;
	private boolean vibrateIsChecked = true;

	private AbTitleBar mAbTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_push_notification);
		initActionBar();
		initView();
		viewSetListener();
		// These three calls each sync one field and image with the stored setting, and each needs
		// initView to have filled its view field first.
		switchAccept();
		switchVoice();
		switchShake();
	}

	private void initView() {
		notificationCenterSwitcher = (ImageView) findViewById(R.id.switcher_accept);
		soundSwitcher = (ImageView) findViewById(R.id.switcher_voice);
		vibrateSwitcher = (ImageView) findViewById(R.id.switcher_shake);

	}

	private void viewSetListener() {
		notificationCenterSwitcher.setOnClickListener(this);
		soundSwitcher.setOnClickListener(this);
		vibrateSwitcher.setOnClickListener(this);
	}

	/**
	 * Loads the notification center setting into its field and picks the matching image; for
	 * example a stored false shows switch_close_bg_new, and the next click then turns it on.
	 */
	private void switchAccept() {
		notificationCenterIsChecked = DirectoryConfiguration.getSettingNotificationCenter(this);
		if (notificationCenterIsChecked) {
			notificationCenterSwitcher.setImageResource(R.drawable.switch_open_bg_new);
		} else {
			notificationCenterSwitcher.setImageResource(R.drawable.switch_close_bg_new);
		}
	}

	private void switchVoice() {
		soundIsChecked = DirectoryConfiguration.getSettingNotificationSound(this);
		if (soundIsChecked) {
			soundSwitcher.setImageResource(R.drawable.switch_open_bg_new);
		} else {
			soundSwitcher.setImageResource(R.drawable.switch_close_bg_new);
		}
	}

	private void switchShake() {
		vibrateIsChecked = DirectoryConfiguration.getSettingNotificationVibrate(this);
		if (vibrateIsChecked) {
			vibrateSwitcher.setImageResource(R.drawable.switch_open_bg_new);
		} else {
			vibrateSwitcher.setImageResource(R.drawable.switch_close_bg_new);
		}
	}

	private void initActionBar() {
		mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(R.string.push_notification);
		mAbTitleBar.setLogo(R.drawable.qr_back_selector);
		mAbTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
		// The back arrow in the title bar logs an analytics event and then closes this screen.
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(NotificationSettingActivity.this, getString(R.string.Home_Setting_NewMessage_Notification_Back));
				NotificationSettingActivity.this.finish();

			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id, and an id matching none of the three switches does
		// nothing. In each branch the field, the image and the stored value are updated together
		// so they stay in step; for example with sound on, a click sets the field false, shows the
		// closed image, stores false and logs an Audio_Close event.
		int id = v.getId();
		if (id == R.id.switcher_accept) {
			if (notificationCenterIsChecked) {
				MobclickAgent.onEvent(this,
						getString(R.string.Home_Setting_Notification_Close));
				notificationCenterIsChecked = false;
				notificationCenterSwitcher
						.setImageResource(R.drawable.switch_close_bg_new);
				DirectoryConfiguration.setSettingNotificationCenter(this, false);
			} else {
				MobclickAgent.onEvent(this,
						getString(R.string.Home_Setting_Notification_Open));
				notificationCenterIsChecked = true;
				notificationCenterSwitcher
						.setImageResource(R.drawable.switch_open_bg_new);
				DirectoryConfiguration.setSettingNotificationCenter(this, true);
			}
		} else if (id == R.id.switcher_voice) {
			if (soundIsChecked) {
				MobclickAgent.onEvent(this,
						getString(R.string.Home_Setting_Audio_Close));
				soundIsChecked = false;
				soundSwitcher
						.setImageResource(R.drawable.switch_close_bg_new);
				DirectoryConfiguration.setSettingNotificationSound(this, false);
			} else {
				MobclickAgent.onEvent(this,
						getString(R.string.Home_Setting_Audio_Open));
				soundIsChecked = true;
				soundSwitcher.setImageResource(R.drawable.switch_open_bg_new);
				DirectoryConfiguration.setSettingNotificationSound(this, true);
			}
		} else if (id == R.id.switcher_shake) {
			if (vibrateIsChecked) {
				MobclickAgent.onEvent(this,
						getString(R.string.Home_Setting_Shake_Close));
				vibrateIsChecked = false;
				vibrateSwitcher.setImageResource(R.drawable.switch_close_bg_new);
				DirectoryConfiguration.setSettingNotificationVibrate(this, false);
			} else {
				MobclickAgent.onEvent(this,
						getString(R.string.Home_Setting_Shake_Open));
				vibrateIsChecked = true;
				vibrateSwitcher.setImageResource(R.drawable.switch_open_bg_new);
				DirectoryConfiguration.setSettingNotificationVibrate(this, true);
			}
		}
	}

	@Override
	public void onDestroy() {
		// After these references are cleared, switchAccept, switchVoice, switchShake or onClick
		// would dereference null, so none of them may run past this point.
		notificationCenterSwitcher = null;
		soundSwitcher = null;
		vibrateSwitcher = null;
		this.setAbContentView(R.layout.view_null);
		super.onDestroy();
	}

}
