/*
 * Runs the main editing screen: its buttons open a photo, choose the stamp and its colour,
 * transparency and rotation mode, and save the result, each by calling into the StampImageView. A
 * picked photo is decoded twice, first for its bounds and then subsampled and scaled so its longer
 * side is at most settings.maxImageDimension. Its Uri is kept so that Save can decode it again and
 * hand it to the view for rendering. Save writes a JPEG at the path the settings give and records
 * it as lastStoragePath before starting the preview screen. The settings are a shared singleton,
 * saved after each change to the fields this screen stores.
 */
package com.torsaria.watermarklite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Main screen: opens a photo, puts the chosen stamp onto it, saves it as a JPEG and shows the preview.
 */
public class MainActivity extends Activity {
	/**
	 * Request codes tell onActivityResult whether the pick is the photo to stamp or a picture to
	 * use as the stamp.
	 */
	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_CUSTOM_IMAGE = 2;
	/**
	 * Parallel to COLORS: the dialog shows these names and the chosen index selects the same index
	 * in COLORS, so both arrays must keep the same order and length.
	 */
	private static final String[] COLOR_NAMES = { "Red", "Green", "Blue", "Yellow", "White", "Black" };
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE, Color.BLACK };
	/**
	 * Parallel to ALPHAS in the same way; the values run from 0 to 255, so 191 is about 75 % of
	 * 255.
	 */
	private static final String[] ALPHA_NAMES = { "100 %", "75 %", "50 %", "25 %" };
	private static final int[] ALPHAS = { 255, 191, 128, 64 };

	private WatermarkSettings settings = null;
	private StampImageView stampImageView = null;
	/**
	 * Built-in stamps; their order sets the dialog indexes used by the Stamp button.
	 */
	private StampItem[] stamps = null;
	/**
	 * Uri of the opened photo, null until one loads; Save decodes from it again through loadImage.
	 */
	private Uri imageUri = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// activity initialization
		settings = WatermarkSettings.getInstance(this);
		stamps = new StampItem[] { new StampItem("Red square", 0, R.drawable.stamp_red_square),
				new StampItem("Blue circle", 1, R.drawable.stamp_blue_circle) };

		// create UI objects
		stampImageView = (StampImageView) findViewById(R.id.stampImageView);
		stampImageView.centerInDisplay(getWindowManager().getDefaultDisplay());
		stampImageView.setStamp(stamps[0]);

		// Open button
		findViewById(R.id.btnOpen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage(REQUEST_IMAGE);
			}});

		// Stamp button: the built-in stamps, then own picture, text and QR code
		findViewById(R.id.btnStamp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The built-in stamps come first, followed by three fixed entries, so with two
				// stamps the indexes 2, 3 and 4 mean own picture, text and QR code.
				String[] labels = new String[stamps.length + 3];
				for (int i = 0; i < stamps.length; i++) labels[i] = stamps[i].label;
				labels[stamps.length] = "Own picture";
				labels[stamps.length + 1] = "Text";
				labels[stamps.length + 2] = "QR code";
				new AlertDialog.Builder(MainActivity.this).setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// askText gets true only for the last entry, the QR code.
						if (which < stamps.length) stampImageView.setStamp(stamps[which]);
						else if (which == stamps.length) pickImage(REQUEST_CUSTOM_IMAGE);
						else askText(which == stamps.length + 2);
					}}).show();
			}});

		// Color button
		findViewById(R.id.btnColor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this).setItems(COLOR_NAMES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stampImageView.setStampColor(COLORS[which]);
					}}).show();
			}});

		// Transparency button
		findViewById(R.id.btnTransparency).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this).setItems(ALPHA_NAMES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stampImageView.setStampAlpha(ALPHAS[which]);
					}}).show();
			}});

		// Rotate button
		((ToggleButton) findViewById(R.id.btnRotate)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				stampImageView.setRotationMode(isChecked);
			}});

		// Save button
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveImage();
			}});

		// Settings and Info buttons
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingsGeneralActivity.class));
			}});
		findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, InfoViewActivity.class));
			}});

		// on the first start show how the app works
		if (settings.firstStart) {
			settings.firstStart = false;
			settings.saveSettings(this);
			startActivity(new Intent(this, InfoViewActivity.class));
		}
	}

	private void pickImage(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and answers without a Uri are ignored, leaving the current photo and
		// stamp as they were.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
		if (requestCode == REQUEST_IMAGE) {
			try {
				Bitmap bitmap = loadImage(data.getData());
				// imageUri is set only after decoding succeeds, so a failed open keeps the
				// previous photo for Save.
				imageUri = data.getData();
				stampImageView.setImageBitmap(bitmap);
			} catch (Exception ex) {
				Toast.makeText(this, "Error. The image could not be opened", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_CUSTOM_IMAGE) {
			// The custom stamp is passed as a file path; filePath gives null when the media query
			// finds no row.
			stampImageView.setCustomImage(filePath(data.getData()));
		}
	}

	/**
	 * Decodes the image with its longer side at most maxImageDimension
	 */
	private Bitmap loadImage(Uri uri) throws IOException {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		decode(uri, bitmapOptions);
		int longerSide = Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight);
		bitmapOptions.inJustDecodeBounds = false;
		bitmapOptions.inSampleSize = 1;
		// The sample size is a power of two, so the last step to the maximum is a scale.
		while (longerSide / (bitmapOptions.inSampleSize * 2) >= settings.maxImageDimension) bitmapOptions.inSampleSize *= 2;
		Bitmap bitmap = decode(uri, bitmapOptions);
		float ratio = (float) settings.maxImageDimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
		// A ratio of 1 or more means the decode already fits and is returned unscaled, so small
		// images are never enlarged.
		if (ratio >= 1) return bitmap;
		// In the example, 300x120 times 0.833 gives 250x100; the int casts truncate.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);
		// The intermediate decode is recycled once the scaled copy exists.
		bitmap.recycle();
		return scaled;
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options bitmapOptions) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, bitmapOptions);
		} finally {
			// The stream is closed even when decoding throws.
			in.close();
		}
	}

	/**
	 * Path of a file:// Uri, or of a content:// media Uri
	 */
	private String filePath(Uri uri) {
		// A file Uri carries its path directly; any other Uri is looked up in the media DATA
		// column.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Asks for the text of a text or QR code stamp, starting from the last one typed
	 */
	private void askText(final boolean qrCode) {
		final EditText input = new EditText(this);
		// Prefills the last accepted text, which is stored before %date% is substituted, so the
		// placeholder stays in the field for reuse.
		input.setText(settings.lastInputText);
		new AlertDialog.Builder(this).setTitle(qrCode ? "QR code" : "Text").setView(input)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = input.getText().toString();
					// an empty text changes nothing, an empty QR code can't be encoded
					if (text.length() == 0) return;
					settings.lastInputText = text;
					settings.saveSettings(MainActivity.this);
					// Every %date% becomes today's date in the device's date format.
					text = text.replace("%date%", DateFormat.getDateFormat(MainActivity.this).format(new Date()));
					if (qrCode) stampImageView.setQrCode(text);
					else stampImageView.setText(text);
				}})
			.setNegativeButton("Cancel", null).show();
	}

	/**
	 * Puts the stamp onto the photo in full size, writes it as JPEG and shows the preview
	 */
	private void saveImage() {
		// Without an opened photo nothing is rendered or written.
		if (imageUri == null) {
			Toast.makeText(this, "Open a photo first", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// renderToBitmap recycles the photo it is given
			Bitmap bitmap = stampImageView.renderToBitmap(loadImage(imageUri));
			// The path comes from the settings' file name pattern; the stream creates the file or
			// overwrites it.
			String path = settings.nextFilePath("jpg", false);
			FileOutputStream out = new FileOutputStream(path);
			try {
				// Quality 90 of 100; the finally block closes the stream and recycles the bitmap
				// even if writing fails.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
				bitmap.recycle();
			}
			// lastStoragePath is set only after the file is written and closed, because the
			// preview screen loads the image from it.
			settings.lastStoragePath = path;
			settings.saveSettings(this);
			// Adding the file to the gallery is optional, and the null callback means the scan
			// result is not used.
			if (settings.addPicturesToGallery)
				MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
			startActivity(new Intent(this, ImagePreviewActivity.class));
		} catch (IOException ex) {
			Toast.makeText(this, "Error. The image could not be saved", Toast.LENGTH_SHORT).show();
		}
	}
}
