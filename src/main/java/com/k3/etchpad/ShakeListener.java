/*
 * On each sensor update, takes the largest absolute value of the three orientation readings of
 * Etchpad's tilt sensor. Above 17.1, it deletes the saved drawing file and fades the board toward
 * blank.
 */
package com.k3.etchpad;

import com.quanevex.qlib.MathUtils;
import com.quanevex.qlib.android.SensorSupport;

final class ShakeListener implements SensorSupport.UpdateListener
{
	Etchpad etchpad;

	public ShakeListener(Etchpad etchpad)
	{
		this.etchpad = etchpad;
	}

	@Override
	public final void onUpdate()
	{
		final float maxShake = 17.1f;
		float phoneX = etchpad.shakeDetector.orientation[0];
		float phoneY = etchpad.shakeDetector.orientation[1];
		float phoneZ = etchpad.shakeDetector.orientation[2];
		float shake = MathUtils.max(MathUtils.max(MathUtils.abs(phoneX), MathUtils.abs(phoneY)), MathUtils.abs(phoneZ));
		if (shake > maxShake)
		{
			etchpad.getContext().activity.deleteFile(Etchpad.SAVE_NAME);
			// A reading of 21.375 or more fades the board fully.
			etchpad.drawFadeBackground((shake - maxShake) / (maxShake / 4));
		}
	}
}
