/*
 * Shows the image stored at the shared WatermarkSettings lastStoragePath, decoded at a reduced
 * size, under a banner ad, with buttons to go back or to share that file. onCreate builds the ad,
 * the buttons and the preview. onResume and onPause forward to the ad, and onDestroy releases the
 * bitmap and the ad.
 */
package com.torsaria.watermarklite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class ImagePreviewActivity extends Activity {
	private WatermarkSettings settings = null;
	private Button backButton = null;
	private Button shareButton = null;
	private ImageView previewImageView = null;
	private Bitmap bitmap = null;
	private AdView adView = null;
	private AdRequest adRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepreview);
		
		// add ads
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.f);
		((LinearLayout) findViewById(R.id.linearLayoutBottom)).addView(adView, 0);
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// activity initialization
		settings = WatermarkSettings.getInstance(this);
		
		// create UI objects
		backButton = (Button) findViewById(R.id.btnImagePreviewBack);
		shareButton = (Button) findViewById(R.id.btnImagePreviewShare);
		previewImageView = (ImageView) findViewById(R.id.prev_imageView);
		
		// Back button
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// go back
				ImagePreviewActivity.this.onBackPressed();
			}});

		// Share button
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// share
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				// The chooser gets a file URI for lastStoragePath, so sharing works only while a
				// file exists at that path.
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + settings.lastStoragePath));
				try {
					startActivity(Intent.createChooser(shareIntent, "Share"));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(ImagePreviewActivity.this, "Error. No intent found for sharing", Toast.LENGTH_SHORT).show();
				}
			}});

		// image preview
		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); 
			bitmapOptions.inJustDecodeBounds = true; // trick to get image size quickly
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// returns no bitmap, so the real decode comes later.
			bitmap = BitmapFactory.decodeFile(settings.lastStoragePath, bitmapOptions); // first read without reading pixel data
			bitmapOptions.inJustDecodeBounds = false;
			// RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
			bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmapOptions.inScaled = true;
			bitmapOptions.inSampleSize = 1;

			// calculate scale from display size and image size
			Display display = getWindowManager().getDefaultDisplay();
			int imageWidth = bitmapOptions.outWidth;
			int imageHeight = bitmapOptions.outHeight;
			// The sample size rises only while both dimensions exceed the screen. For example, a
			// 4000x3000 image on a 1080x1920 display becomes 2000x1500 at size 2, where the height
			// fits, so decoding uses 2.
			while (imageWidth > display.getWidth() && imageHeight > display.getHeight()) {
				// the image size is higher than the screen size
				bitmapOptions.inSampleSize ++;
				imageWidth = bitmapOptions.outWidth / bitmapOptions.inSampleSize;
				imageHeight = bitmapOptions.outHeight / bitmapOptions.inSampleSize;
			}
			
			// load the image at the optimal size
			bitmap = BitmapFactory.decodeFile(settings.lastStoragePath, bitmapOptions);
			previewImageView.setImageBitmap(bitmap);
		} catch (Exception ex) {
			// ignore
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // resume and pause forward the activity lifecycle to the ad view.
	    adView.resume();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    adView.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// clean up memory
		previewImageView.setImageBitmap(null);
		// The view was cleared first so it no longer draws the bitmap being recycled; bitmap is
		// null when decoding failed.
		if (bitmap != null)
			bitmap.recycle();
		if (adView != null)
			adView.destroy();
	}
}
