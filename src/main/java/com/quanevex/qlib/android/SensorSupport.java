/*
 * Base for sensor readers. It fetches the SensorManager and supplies empty SensorEventListener
 * callbacks for subclasses to override, plus an UpdateListener hook that TiltSensor calls after
 * each reading.
 */
package com.quanevex.qlib.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class SensorSupport implements SensorEventListener {
	public SensorManager sensorManager;
	public UpdateListener updateListener;
	public Sensor sensor;
	float[] rotationMatrix = new float[9];

	protected SensorSupport(GameContext context) {
		sensorManager = (SensorManager) context.activity.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		     
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		 
	}

	public interface UpdateListener {
		public void onUpdate();
	}
}
