package com.telmezo.ams.ui.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view around its vertical axis, from one angle to another (in degrees), about a centre
 * point given in pixels. 90 to 0 brings a view in edge-on; 0 to -90 takes it away.
 */
public class Flip3DAnimation extends Animation {

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private Camera camera;

	public Flip3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (camera == null) {
			camera = new Camera();
		}
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Rotate about the centre instead of the top left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
