package com.zalvora.fastcamera;

import android.hardware.Camera;

/**
 * Walks "luma-adaptation" one index per step and applies the parameters each time. Index is (luma
 * - lumaMin) / 3, e.g. luma 30 with lumaMin 0 gives 10.
 */
class ExposureSweeper implements Runnable
{
	private final Camera.Parameters parameters;
    final CozyCamera camera;

	ExposureSweeper(CozyCamera main, Camera.Parameters params)
	{
        this.camera = main;
		this.parameters = params;
	}

	@Override
	public void run()
	{
		// Step the luma adaptation towards the target value, one unit at a time
		if ((this.camera.previousExposure - this.camera.minExposure) / 3 < (this.camera.exposureValue - this.camera.minExposure) / 3) {
			// Rises from the current index up to the target index inclusive.
			for (int i = (this.camera.previousExposure - this.camera.minExposure) / 3; i <= (this.camera.exposureValue - this.camera.minExposure) / 3; i++) {
				this.parameters.set("luma-adaptation", i);
				this.camera.cameraHolder.setParameters(this.parameters);
			}
		} else {
			// Falls from the current index down to the target index inclusive.
			for (int i = (this.camera.previousExposure - this.camera.minExposure) / 3; i >= (this.camera.exposureValue - this.camera.minExposure) / 3; i--) {
				this.parameters.set("luma-adaptation", i);
				this.camera.cameraHolder.setParameters(this.parameters);
			}
		}
	}
}
