/*
 * Turns accelerometer readings into smoothed pitch and roll. create refuses devices without an
 * accelerometer, and the constructor decides once whether the device's axes need remapping. start
 * and stop register and unregister this listener, and each reading updates the angles, then
 * notifies updateListener.
 */
package com.quanevex.qlib.android;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.quanevex.qlib.MathUtils;

public final class TiltSensor extends SensorSupport {
	public float[] orientation;
	GameContext context;
	float pitch;
	float roll;
	boolean landscape;

	private TiltSensor(GameContext context) {
		super(context);
		this.context = context;
		this.orientation = new float[3];
		
		WindowManager wm = (WindowManager) this.context.activity.getSystemService(Context.WINDOW_SERVICE); 
		Configuration config = this.context.activity.getResources().getConfiguration();
	    int rot = wm.getDefaultDisplay().getRotation();  

	    // A landscape layout at rotation 0 or 180, or a portrait layout at 90 or 270, means the
	    // device's natural orientation is landscape, so its axes are swapped when readings arrive.
	    this.landscape = ((rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE 
                  || (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT);
		
		this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public static TiltSensor create(GameContext context) {
		SensorManager sensorManager = (SensorManager) context.activity.getSystemService(Context.SENSOR_SERVICE);
		// Returns null when there is no accelerometer, so callers must check the result before
		// calling start.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			return null;
		}
		return new TiltSensor(context);
	}

	public final void start() {
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public final void stop() {
		// Unregisters this listener from every sensor it was registered for.
		sensorManager.unregisterListener(this);
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// On landscape-natural devices, x takes the y reading and y takes the negated x reading.
		orientation[0] = landscape ? event.values[1] : event.values[0];
		orientation[1] = landscape ? -event.values[0] : event.values[1];
		orientation[2] = event.values[2];
		float x = 10000.0F * orientation[0];
		float y = 10000.0F * orientation[1];
		float z = 10000.0F * orientation[2];
		float rollAngle = MathUtils.atan2(x, z);
		float targetPitch = MathUtils.normalizeAngle(MathUtils.atan2(y, z * (float) Math.cos(rollAngle) + x * (float) Math.sin(rollAngle)));
		float targetRoll = MathUtils.normalizeAngle(rollAngle);
		// Each reading moves pitch and roll 20% of the normalized gap toward the target: starting
		// at 0 with a target of 1.0, the value goes to 0.2, then 0.36, then 0.488.
		pitch = MathUtils.normalizeAngle(pitch + 0.2F * MathUtils.normalizeAngle(targetPitch - pitch));
		roll = MathUtils.normalizeAngle(roll + 0.2F * MathUtils.normalizeAngle(targetRoll - roll));
		if (updateListener != null) {
			updateListener.onUpdate();
		}
	}
}
