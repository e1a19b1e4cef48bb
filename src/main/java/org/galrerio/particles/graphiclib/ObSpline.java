/*
 * A streak particle that stretches the shared circle bitmap from DataProvider to a random width
 * and height and starts off the right side of the screen at its bottom edge. Next moves it by
 * velocity times a factor and wraps it horizontally, and from above the top back below the bottom.
 */
package org.galrerio.particles.graphiclib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.util.Random;

public class ObSpline {
	private static final String TAG = "ObSpline";
	public static float	MAX_VELOCITY_X	= 20;
	public static float	MAX_VELOCITY_Y	= 20;
	public static final int SIZE_NORMAL = 25;
	private DataProvider	dataProvider;
	private int				x, y;
	private int 			sizex, sizey;
	private float			velocityX =0,
							velocityY =0;
	private int				scr_h, scr_w;
	private int maxSize = 0;
	private Random random = new Random();

	public ObSpline(int scr_h, int scr_w, int maxSize) {
		this.scr_h = scr_h;
		this.scr_w = scr_w;
		this.maxSize = maxSize;
		// scr_w, scr_h and maxSize must be positive, as each is a modulo divisor. sizex ends below
		// maxSize and sizey is a multiple of 10 below ten times maxSize.
		x = (Math.abs(random.nextInt()) + 0) % (scr_w + 0);
		y = (Math.abs(random.nextInt()) + 0) % (scr_h + 0);
		sizex = (Math.abs(random.nextInt()) + 0) % (maxSize + 0);
		sizey = (Math.abs(random.nextInt()) + 0) % (maxSize + 0);
		sizex *= 1;
		sizey *= 10;

		// Shifting x by scr_w starts the particle past the right edge, e.g. scr_w 720 and a random
		// 300 give x 1020.
		x += this.scr_w;
		y = this.scr_h;
		Log.d(TAG, "x = " + x + ", y = " + y + " height = " + scr_h + ", width=" + scr_w + ", sizex = " + sizex + ", sizey = " + sizey);
		dataProvider = DataProvider.getInstance();
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void draw(Canvas c) {
		Bitmap mBitmap = dataProvider.getCircle();
		Rect dst = new Rect(getX(), getY(), getX() + sizex, getY() + sizey);
		c.drawBitmap(mBitmap, null, dst, null);
	}

	/**
	 * Sets the velocity.
	 * 
	 * @param velocityX
	 *            the new horizontal velocity
	 * @param velocityY
	 *            the new vertical velocity
	 */
	public void setVelocity(float velocityX, float velocityY) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
	}

	/**
	 * The left check runs first and sets x to scr_w, which the strict right check leaves alone;
	 * passing the right edge sets x to -sizex so the bitmap starts fully hidden at the left.
	 * Leaving through the top moves it sizey below the bottom, so it re-enters fully hidden.
	 */
	public void Next(float factor) {
		x += ((int) (velocityX * factor));
		y += ((int) (velocityY * factor));

		if (x < 0) { // Past the left edge: wrap around to the right
			x = scr_w;
		}

		if (x > scr_w  ) { // Past the right edge: wrap around to the left

			x = 0 - sizex;
		}

		if (y < 0) {
			y = scr_h + sizey;
		}
	}
}
