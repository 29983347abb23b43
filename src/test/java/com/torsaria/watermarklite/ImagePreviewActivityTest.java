/*
 * Exercises the preview screen on a JPEG saved with fresh settings. The image must be scaled to
 * fit the screen and an ad view must head the bottom bar. Share must start a chooser that wraps a
 * send intent for the file, and Back must finish the activity.
 */
package com.torsaria.watermarklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {
	@Test
	public void previewFitsLastImageToScreenSharesItAndGoesBack() throws Exception {
		WatermarkSettings settings = Fixtures.freshSettings();
		// The preview reads lastStoragePath, so it is set before the activity is built.
		settings.lastStoragePath = Fixtures.writeJpeg("saved.jpg", 1000, 800, Color.BLUE).getAbsolutePath();
		ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class).setup().get();

		// 1000x800 on the 320x470 screen: 500x400, as 400 is not above 470
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.prev_imageView)).getDrawable();
		assertEquals(500, preview.getBitmap().getWidth());
		// Checks that the first child of the bottom bar is the ad view.
		assertTrue(((LinearLayout) activity.findViewById(R.id.linearLayoutBottom)).getChildAt(0) instanceof AdView);

		activity.findViewById(R.id.btnImagePreviewShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual share intent as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		// The shared stream must be a file Uri built from the stored path.
		assertEquals(Uri.parse("file://" + settings.lastStoragePath), share.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.btnImagePreviewBack).performClick();
		assertTrue(activity.isFinishing());
	}
}
