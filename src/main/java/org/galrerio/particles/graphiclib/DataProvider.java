package org.galrerio.particles.graphiclib;

import android.graphics.Bitmap;

/**
 * Holds the bitmap every particle draws; ParticleView sets it, ObCircle and ObSpline read it.
 */
public class DataProvider {
	private static DataProvider instance;
	private Bitmap circle;

	public static synchronized DataProvider getInstance() {
		if (instance == null)
			instance = new DataProvider();
		return instance;
	}

	public Bitmap getCircle() {
		return circle;
	}

	void setCircle(Bitmap circle) {
		this.circle = circle;
	}
}
