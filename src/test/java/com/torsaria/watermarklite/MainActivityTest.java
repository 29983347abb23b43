/*
 * Drives MainActivity in Robolectric through its buttons, dialogs and picker results. Outcomes are
 * checked by drawing the stamp view into a bitmap or by decoding the saved JPEG. Each test starts
 * from fresh settings and a new activity. Helpers answer the picker with a file Uri, click dialog
 * items, type into the stamp text dialog and build touch events with any number of pointers.
 * Colours are compared per channel with a tolerance of 24.
 */
package com.torsaria.watermarklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Colour the built-in red square is expected to draw, compared within the tolerance rather
	 * than exactly.
	 */
	private static final int SQUARE_RED = Color.rgb(220, 30, 30);
	private WatermarkSettings settings;
	private MainActivity activity;
	private StampImageView stampView;

	@Before
	public void setUp() throws Exception {
		settings = Fixtures.freshSettings();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		stampView = (StampImageView) activity.findViewById(R.id.stampImageView);
	}

	@Test
	public void firstStartAlsoOpensInfoScreenOnce() throws Exception {
		// onCreate on the first start has already queued the info screen.
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoViewActivity.class.getName(), info.getComponent().getClassName());
		assertFalse(activity.getSharedPreferences("Watermark", 0).getBoolean("firstStart", true));
		ViewGroup content = (ViewGroup) Robolectric.buildActivity(InfoViewActivity.class, info).setup().get().findViewById(android.R.id.content);
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("stamp"));

		// Resetting the singleton makes the settings reload from preferences, where firstStart is
		// now false, so the second activity starts nothing.
		Fixtures.freshSettings();
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void openShowsPhotoWithLongerSideAtMostMaxImageDimension() throws Exception {
		// With a maximum of 250, the 1200x480 photo is decoded at sample size 4 as 300x120 and
		// then scaled to 250x100.
		settings.maxImageDimension = 250;
		open(Fixtures.writeJpeg("wide.jpg", 1200, 480, Color.WHITE));
		Drawable photo = stampView.getDrawable();
		assertEquals(250, photo.getIntrinsicWidth());
		assertEquals(100, photo.getIntrinsicHeight());
	}

	@Test
	public void stampCanBeBuiltInOwnPictureTextOrQrCode() throws Exception {
		moveTo(160, 200);
		// Item 1 is the blue circle; items 2, 3 and 4 are own picture, text and QR code.
		choose(R.id.btnStamp, 1);
		assertColor(Color.rgb(30, 60, 220), screen().getPixel(160, 200));

		choose(R.id.btnStamp, 2);
		pick(Fixtures.writeJpeg("own.jpg", 90, 90, Color.GREEN));
		assertColor(Color.GREEN, screen().getPixel(160, 200));

		// an empty text changes nothing
		typeText(3, "");
		assertColor(Color.GREEN, screen().getPixel(160, 200));
		// The empty answer returns before anything is stored, so lastInputText keeps its fresh
		// value.
		assertEquals("%date%", settings.lastInputText);

		// a file that is no picture shows no stamp
		choose(R.id.btnStamp, 2);
		File notPicture = new File(activity.getCacheDir(), "note.jpg");
		Files.write(notPicture.toPath(), "no picture".getBytes());
		pick(notPicture);
		// A failed decode leaves no stamp drawn, so the pixel is fully transparent.
		assertEquals(0, Color.alpha(screen().getPixel(160, 200)));

		typeText(3, "Hi");
		assertEquals("Hi", settings.lastInputText);
		// More than 100 pure red pixels show that the text was drawn.
		assertTrue(countPixels(screen(), Color.RED) > 100);

		// %date% stands for today's date
		assertEquals("Hi", typeText(4, "%date%"));
		// The stored text keeps the placeholder; only the encoded text holds the date.
		assertEquals("%date%", settings.lastInputText);
		Bitmap screen = screen();
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		// Decoding the drawn view with ZXing checks that the QR code holds today's formatted date.
		String qrText = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(screen.getWidth(), screen.getHeight(), pixels)))).getText();
		assertEquals(DateFormat.getDateFormat(activity).format(new Date()), qrText);
	}

	@Test
	public void colourKeepsTransparencyAndTouchesMoveAndTurnTheStamp() throws Exception {
		open(Fixtures.writeJpeg("photo.jpg", 600, 800, Color.WHITE));
		// Expected colour of the half-transparent stamp over the white photo, checked within the
		// tolerance.
		int halfRed = Color.rgb(237, 143, 143);
		// Item 2 of the transparency list is 50 %, alpha 128.
		choose(R.id.btnTransparency, 2);
		choose(R.id.btnColor, 1);
		// one finger: the stamp's centre goes under it; the view's centre is the photo's
		moveTo(stampView.getWidth() / 2, stampView.getHeight() / 2);
		assertColor(halfRed, screen().getPixel(stampView.getWidth() / 2, stampView.getHeight() / 2));
		Bitmap saved = save();
		// The saved photo is stamped at its centre, so the same colour must appear there.
		assertColor(halfRed, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

		// two fingers with Rotate on: the stamp's centre goes under the first finger
		activity.findViewById(R.id.btnRotate).performClick();
		stampView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 250, 20, 250));
		assertColor(halfRed, screen().getPixel(200, 150));
		assertColor(Color.WHITE, screen().getPixel(60, 150));
	}

	@Test
	public void pinchScalesTheStamp() {
		moveTo(160, 200);
		assertEquals(0, Color.alpha(screen().getPixel(160, 40)));
		stampView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 200));
		// POINTER_DOWN with index 1 shifted into the action marks the second pointer as the one
		// going down.
		stampView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200));
		// The spread between the fingers grows from 200 to 400 pixels, and the grown stamp must
		// then cover (160, 40), which was transparent before.
		stampView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200));
		stampView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -40, 200, 360, 200));
		assertColor(SQUARE_RED, screen().getPixel(160, 40));
	}

	@Test
	public void saveWritesStampedJpegAndOpensPreview() throws Exception {
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals("Open a photo first", ShadowToast.getTextOfLatestToast());
		assertNull(settings.lastStoragePath);

		settings.maxImageDimension = 300;
		open(Fixtures.writeJpeg("photo.jpg", 600, 800, Color.WHITE));
		moveTo(stampView.getWidth() / 2, stampView.getHeight() / 2);
		Bitmap saved = save();
		// nextFilePath with true gives the save directory, so the file must land directly in it.
		assertEquals(new File(settings.nextFilePath("jpg", true)), new File(settings.lastStoragePath).getParentFile());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(settings.lastStoragePath));
		// 600x800 limited to 300: sample size 2 gives 300x400, and a scale of 0.75 gives 225x300.
		assertEquals(225, saved.getWidth());
		assertEquals(300, saved.getHeight());
		// (112, 150) is the image centre, where the stamp was moved.
		assertColor(SQUARE_RED, saved.getPixel(112, 150));
		assertColor(Color.WHITE, saved.getPixel(3, 3));
	}

	private void open(File photo) {
		activity.findViewById(R.id.btnOpen).performClick();
		pick(photo);
	}

	private void pick(File file) {
		// Takes the pending picker request and answers it as if the file had been picked.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", picker.getType());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void choose(int buttonId, int item) {
		activity.findViewById(buttonId).performClick();
		// Clicks the given item in the dialog the button has just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Types into the text or QR code dialog; returns the text it started from. */
	private String typeText(int item, String text) {
		choose(R.id.btnStamp, item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		String before = input.getText().toString();
		input.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that work posted by the OK click has run before the caller
		// checks the view.
		shadowOf(Looper.getMainLooper()).idle();
		return before;
	}

	private Bitmap save() {
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals(ImagePreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Decoding the file the activity stored checks that Save wrote a readable JPEG.
		return BitmapFactory.decodeFile(settings.lastStoragePath);
	}

	private void moveTo(float x, float y) {
		// A single move with no preceding down; the view is expected to put the stamp's centre
		// under the pointer.
		stampView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
	}

	/** A touch event with a pointer at each x, y pair. */
	private static MotionEvent touch(int action, float... xy) {
		// Pointer ids run 0 to count-1 in order; an odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the remaining arguments leave meta state,
		// buttons, device, source and flags at zero with x and y precision 1.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private Bitmap screen() {
		Bitmap screen = Bitmap.createBitmap(stampView.getWidth(), stampView.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws only the stamp view, not the whole window.
		stampView.draw(new Canvas(screen));
		return screen;
	}

	private static int countPixels(Bitmap bitmap, int color) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == color) count++;
		return count;
	}

	private static void assertColor(int expected, int actual) {
		String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
		// Alpha is not compared; each of red, green and blue may differ by up to 24.
		assertEquals(message, Color.red(expected), Color.red(actual), 24);
		assertEquals(message, Color.green(expected), Color.green(actual), 24);
		assertEquals(message, Color.blue(expected), Color.blue(actual), 24);
	}
}
