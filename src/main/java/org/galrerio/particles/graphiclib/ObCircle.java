/*
 * A particle drawn as the shared circle bitmap from DataProvider, placed at a random spot on a
 * screen of the given size and moved by Next. draw makes it larger and more transparent the lower
 * it sits; Next steps it by velocity times a factor and bounces it off the edges of the area.
 */
package org.galrerio.particles.graphiclib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.Random;

public class ObCircle {
	public static float	MAX_VELOCITY_X	= 20;
	public static float	MAX_VELOCITY_Y	= 30;
	private static final String TAG = "ObCircle";
	public static final int SIZE_NORMAL = 15;
	private DataProvider	dataProvider;
	private int				x, y;
	public int alpha = 255;
	private int 			size;
	private float			velocityX =   0,
							velocityY =   0;
	private int				scr_h, scr_w;
	private int maxSize = 0;
	private Random random = new Random();

	public ObCircle(int scr_h, int scr_w,int maxSize) {
		this.scr_h = scr_h;
		this.scr_w = scr_w ;
		this.maxSize = maxSize;
		
		// scr_w, scr_h and maxSize must be positive, since each is a modulo divisor and zero
		// throws ArithmeticException. size is a random value below maxSize times 5, e.g. maxSize
		// 10 gives a multiple of 5 from 0 to 45.
		x = (Math.abs(random.nextInt()) + 0) % (scr_w + 0);
		y = (Math.abs(random.nextInt()) + 0) % (scr_h + 0);
		size = (Math.abs(random.nextInt()) + 0) % (maxSize + 0);
		size *= 5;
		Log.d(TAG, "x = " + x + ", y = " + y + " height = " + scr_h + ", width=" + scr_w + ", size = " + size);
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
		// percentage runs from 0 at the top to 1 at the bottom. With scr_h 1000, y 500 and size
		// 40, dx is 20 + 5 = 25 pixels and tmpAlpha 127, so the paint alpha is 128.
		float percentage = ((float)getY() / scr_h);

		int dx = (int) (size * percentage);
		dx += 5; // Base size
		Rect dst = new Rect(getX(), getY(), getX() + dx, getY() + dx);

		Paint paint = new Paint();
		
		int tmpAlpha = (int) (alpha*percentage);
		paint.setAlpha(255 - tmpAlpha);
		c.drawBitmap(mBitmap, null, dst, paint);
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
	 * The step is cast to int, so fractional moves are dropped; a position outside 0 to screen
	 * minus size reverses that axis's velocity and is then clamped back. E.g. scr_w 500, size 20,
	 * x 470, velocityX 15: x becomes 485, above 480, so velocityX turns -15 and x is set to 480.
	 */
	public void Next(float factor) {
		x += ((int) (velocityX * factor));
		y += ((int) (velocityY * factor));

		if (x > scr_w - size || x < 0) { // Hit the right or left wall of the play field
			velocityX= velocityX * -1;
		}

		if (y > scr_h - size || y < 0) { // Hit the top or bottom of the play field

			velocityY = velocityY * -1;
		}

		if (y > scr_h - size) {
			y = scr_h - size;
		}

		if (x > scr_w - size) {
			x = scr_w - size;
		} // Don't go past the right wall of the play field
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
	}
}
