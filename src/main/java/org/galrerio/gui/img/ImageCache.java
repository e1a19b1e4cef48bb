/*
 * Shows remote images in ImageViews through two cache layers: an in-memory cache shared through
 * getInstance, and image files on storage. display looks up the memory cache with the request
 * Bundle, whose KEY_* entries carry the URL, target view size, type prefix and optional blur
 * radius. On a miss it starts SetImageTask, which looks for a file named from those entries,
 * downloads it when absent and scales it to the view size. The task stores unblurred results in
 * memory and sets the bitmap on the view on the main thread, blurred when a radius is given.
 */
package org.galrerio.gui.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.wasabeef.blurry.Blurry;

import org.galrerio.gui.FileCache;
import org.galrerio.gui.XLruCache;

public class ImageCache {
	private static final String TAG 			= "ImageCache";
	public static final String TYPE_250 		= "_250_";
	public static final String TYPE_400 		= "_400_";
	private static ImageCache 	instance;
	public XLruCache 			cache;
	private FileCache 			fileCache;

	public static ImageCache getInstance() {

		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public static final String KEY_URL          = "_key_url";
    public static final String KEY_VIEW_HEIGHT  = "_key_view_height";
    public static final String KEY_VIEW_WIDTH   = "_key_view_width";
    public static final String KEY_IMAGE_TYPE   = "_key_image_type";
    public static final String KEY_BLUR_RADIUS  = "_key_blur_radius";

	public ImageCache() {

		// maxMemory is converted to kilobytes, so a 256 MB heap limit gives 262144 KB and a cache
		// size of 32768.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// use an eighth of the available memory (in KB) for the cache
		int cacheSize = maxMemory / 8;

		cache = new XLruCache(cacheSize);
	}
	
	private void clean_up() {
		cache.evictAll();
	}

	/**
	 * fileCache needs a Context, so it is created from the first view passed here; SetImageTask
	 * builds its paths from it, so display must run before any task does.
	 */
	public void display(ImageView ivContainer, Bundle args) {
		if (fileCache == null) {
			fileCache = new FileCache(ivContainer.getContext());
		}
		Bitmap bmp = null;
		
		bmp = cache.getWithSize(args);

		if (bmp != null) {
			ivContainer.setImageBitmap(bmp);
		} else {
			new SetImageTask(ivContainer,args).execute("");
		}
	}

	/**
	 * One task per memory-cache miss: doInBackground gets a bitmap off the main thread and keeps
	 * it in bmp, which onPostExecute then hands to the view. The result is 1 on success and 0 when
	 * no bitmap was obtained or an exception was caught.
	 */
	private class SetImageTask extends AsyncTask<String, Void, Integer> {

		private ImageView 	imageView;
		private Bitmap 		bmp;
		private Bundle bundle;
        public SetImageTask(ImageView imageView, Bundle bundle) {
			this.imageView = imageView;
			this.bundle = bundle;
		}
		/**
		 * Joins the type prefix, the height and width written back to back, and the last URL path
		 * segment; e.g. TYPE_250, height 300, width 200 and a URL ending in /pic.jpg give the
		 * cache directory plus /_250_300200pic.jpg.
		 */
		private String getFileAbsolutePath(){
            String shortUrl = bundle.getString(KEY_URL);
            String imageName = shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
            String type    = bundle.getString(KEY_IMAGE_TYPE);
            String size    = ""+bundle.getInt(KEY_VIEW_HEIGHT)+bundle.getInt(KEY_VIEW_WIDTH);
            return fileCache.getImageCachePath() + "/"+ type + size + imageName;
		}

		@Override
		protected Integer doInBackground(String... params) {

			try {
				// first we try to search on the sdcard

				bmp = getBitmapFromStorage(getFileAbsolutePath());
				// if not found in storage then we try to download it and cache
				// it on the sdcard
				if (bmp == null) {
					bmp = getBitmapFromURL();
				}

				if (bmp == null) {
					return 0;
				}

				// blurred images are not kept in the memory cache
				if (!bundle.containsKey(KEY_BLUR_RADIUS)) {
					cache.putWithSize(bmp, bundle);
				}

			} catch (Exception e) {

				e.printStackTrace();
				return 0;
			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Any result other than 1 leaves the view unchanged.
			if (result == 1 && imageView != null) {
				if (bundle.containsKey(KEY_BLUR_RADIUS)) {
					// Blurry blurs bmp with the bundle's radius, tints it with translucent black
					// and puts the result into the view asynchronously.
					Blurry.with(imageView.getContext())
                            .radius(bundle.getInt(KEY_BLUR_RADIUS))
							.color(Color.argb(0x7E, 0x00, 0x00, 0x00))
							.async()
							.from(bmp)
							.into(imageView);
				} else {
					imageView.setImageBitmap(bmp);
				}
			}

		
					
			super.onPostExecute(result);
		}

		/**
		 * Decodes the file at full size, then scales it to fit inside the view's width and height
		 * with its aspect ratio kept (ScaleToFit.CENTER); a zero width or height falls back to the
		 * bitmap's own. E.g. an 800x600 file and a 400x400 view scale by 0.5 to 400x300.
		 */
		private Bitmap getBitmapFromStorage(String path) {

			int viewWidth = bundle.getInt(KEY_VIEW_WIDTH);
			int viewHeight = bundle.getInt(KEY_VIEW_HEIGHT);

			File f = new File(path);
			if (!f.exists()) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			// A file that does not decode counts as missing, so it is downloaded again.
			if (bitmap == null) {
				return null;
			}

			Matrix mx = new Matrix();

			int targetW = viewWidth == 0 ? bitmap.getWidth() : viewWidth;
			int targetH = viewHeight == 0 ? bitmap.getHeight() : viewHeight;

			mx.setRectToRect(new RectF(0, 0, bitmap.getWidth(),
					bitmap.getHeight()), new RectF(0, 0, targetW, targetH),
					Matrix.ScaleToFit.CENTER);

            return Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(),bitmap.getHeight(), mx, true);
		}

		/**
		 * Streams the response body into the cache file named by getFileAbsolutePath, creating the
		 * cache directory first, then reads it back through getBitmapFromStorage so downloaded
		 * images get the same scaling as stored ones.
		 */
		private Bitmap getBitmapFromURL() {
			try {
				String urlString = bundle.getString(KEY_URL);
				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				int read = 0;
				// bytes are read in chunks of 4096
				byte[] bytes = new byte[4096];
				String path = getFileAbsolutePath();
				File parent = new File(fileCache.getImageCachePath());

				if (!parent.exists()) {
					parent.mkdirs();
				}

				File dest = new File(path);
				if (!dest.exists())
					dest.createNewFile();

				OutputStream output = new FileOutputStream(dest);

				Log.d(TAG, "Output : " + urlString);
				// writing the bytes, chunk by chunk
				while ((read = input.read(bytes)) != -1) {
					output.write(bytes, 0, read);
					output.flush();
				}
				input.close();
				output.close();

				return getBitmapFromStorage(path);
			} catch (IOException e) {
				e.printStackTrace();
				// A partial file would be found by later loads, so it is removed.
				new File(getFileAbsolutePath()).delete();
				return null;
			}
		}

	}
}
