package com.torsaria.watermarklite;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: settings as on a new install, and a JPEG of one colour.
 */
final class Fixtures {
	static WatermarkSettings freshSettings() throws Exception {
		// the singleton outlives a test in Robolectric's sandbox
		Field instance = WatermarkSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return WatermarkSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	static File writeJpeg(String name, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}
}
