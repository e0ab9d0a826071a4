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
	private Activity _hostActiviy;

	SensorManager _sensorManager = null;

	Sensor mProximiny = null;

	float f_proximiny;

	public BOAudioManager(Activity activity) {
		_hostActiviy = activity;

		audioManager = (android.media.AudioManager) _hostActiviy
				.getSystemService(Context.AUDIO_SERVICE);

		_sensorManager = (SensorManager) _hostActiviy
				.getSystemService(_hostActiviy.SENSOR_SERVICE);
		mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	// 接近传感器开启
	public void registerSensorListener() {
		_sensorManager.registerListener(this, mProximiny,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	// 接近传感器关闭
	public void unregisterSensorListener() {
		audioManager.setMode(AudioManager.MODE_NORMAL);
		_sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// 距离小于3且小于传感器最大量程时切换到通话模式，否则恢复普通模式
	@Override
	public void onSensorChanged(SensorEvent event) {
		f_proximiny = event.values[0];

		if (f_proximiny >= 3 || f_proximiny >= event.sensor.getMaximumRange()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

}
