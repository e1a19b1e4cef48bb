package org.galrerio.particles.graphiclib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Draws drifting ObCircle and ObSpline particles over its whole area. init needs the view's size,
 * so it is called after the first layout; nothing is drawn until the circle bitmap is set.
 */
public class ParticleView extends View {
	private static final int CIRCLES = 20, SPLINES = 6, FRAME_MS = 40;
	private final List<ObCircle> circles = new ArrayList<>();
	private final List<ObSpline> splines = new ArrayList<>();
	private final Random random = new Random();
	private long lastFrame;

	public ParticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity) {
		int w = getWidth(), h = getHeight();
		circles.clear();
		splines.clear();
		if (w <= 0 || h <= 0)
			return;
		for (int i = 0; i < CIRCLES; i++) {
			ObCircle c = new ObCircle(h, w, ObCircle.SIZE_NORMAL);
			c.setVelocity(speed(ObCircle.MAX_VELOCITY_X), speed(ObCircle.MAX_VELOCITY_Y));
			circles.add(c);
		}
		for (int i = 0; i < SPLINES; i++) {
			ObSpline s = new ObSpline(h, w, ObSpline.SIZE_NORMAL);
			// Splines rise from the bottom edge and drift sideways.
			s.setVelocity(speed(ObSpline.MAX_VELOCITY_X), -Math.abs(speed(ObSpline.MAX_VELOCITY_Y)) - 1);
			splines.add(s);
		}
		lastFrame = SystemClock.uptimeMillis();
		invalidate();
	}

	public void setCircleBmp(Bitmap bitmap) {
		DataProvider.getInstance().setCircle(bitmap);
		invalidate();
	}

	/** A random speed in -max/4..max/4 per frame. */
	private float speed(float max) {
		return (random.nextFloat() - 0.5f) * max / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (DataProvider.getInstance().getCircle() == null || circles.isEmpty())
			return;
		long now = SystemClock.uptimeMillis();
		// Moves by elapsed frames, so a late frame catches up instead of slowing the motion.
		float factor = Math.min(3f, Math.max(0f, (now - lastFrame) / (float) FRAME_MS));
		lastFrame = now;
		for (ObSpline s : splines) {
			s.Next(factor);
			s.draw(canvas);
		}
		for (ObCircle c : circles) {
			c.Next(factor);
			c.draw(canvas);
		}
		postInvalidateDelayed(FRAME_MS);
	}
}
