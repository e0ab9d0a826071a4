/*
 * Switches the device's audio mode based on proximity readings. Once registered, this object
 * listens to the proximity sensor: a near reading puts the audio manager into communication mode,
 * and a far reading restores normal mode. Unregistering stops the readings and also restores
 * normal mode.
 */
package collaboration.infrastructure.AudioManager;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

public class BOAudioManager implements SensorEventListener {

	private AudioManager audioManager;
	private Activity _hostActivity;

	SensorManager _sensorManager = null;

	Sensor mProximity = null;

	float proximity;

	public BOAudioManager(Activity activity) {
		_hostActivity = activity;

		audioManager = (android.media.AudioManager) _hostActivity
				.getSystemService(Context.AUDIO_SERVICE);

		_sensorManager = (SensorManager) _hostActivity
				.getSystemService(_hostActivity.SENSOR_SERVICE);
		mProximity = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	// 接近传感器开启
	public void registerSensorListener() {
		_sensorManager.registerListener(this, mProximity,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	// 接近传感器关闭
	public void unregisterSensorListener() {
		// Resets the mode first so audio is not left in communication mode once readings stop
		// arriving.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		_sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// 距离小于3且小于传感器最大量程时切换到通话模式，否则恢复普通模式
	@Override
	public void onSensorChanged(SensorEvent event) {
		proximity = event.values[0];

		// A reading of 3 or more, or one at the sensor's maximum range, counts as far. For
		// example, with a max range of 5, a reading of 0 gives communication mode and 5 gives
		// normal.
		if (proximity >= 3 || proximity >= event.sensor.getMaximumRange()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

}
