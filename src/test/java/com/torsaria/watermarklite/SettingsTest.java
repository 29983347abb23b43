/*
 * Checks WatermarkSettings starting from fresh settings. The settings screen must show
 * maxImageDimension in its summary. On pause it must store the value with a floor of 100, or keep
 * the old value when the text is not a number. nextFilePath must fill the file name pattern with
 * today's date or a counter and count up past files that already exist.
 */
package com.torsaria.watermarklite;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	@SuppressWarnings("deprecation")
	public void settingsScreenShowsAndStoresMaxImageDimension() throws Exception {
		WatermarkSettings settings = Fixtures.freshSettings();
		ActivityController<SettingsGeneralActivity> controller = Robolectric.buildActivity(SettingsGeneralActivity.class).setup();
		EditTextPreference preference = (EditTextPreference) controller.get().findPreference("maxImageDimension");
		// 2048 is the value fresh settings start with.
		assertEquals("Longer side of the saved image in pixels (current value: 2048)", preference.getSummary().toString());

		// under 100 becomes 100, and is saved
		preference.setText("50");
		// The summary shows the typed text at once; the floor is applied only when the activity
		// pauses.
		assertEquals("Longer side of the saved image in pixels (current value: 50)", preference.getSummary().toString());
		controller.pause();
		assertEquals(100, settings.maxImageDimension);
		assertEquals(100, controller.get().getSharedPreferences("Watermark", 0).getInt("maxImageDimension", 0));

		// no number keeps the old value
		preference.setText("abc");
		// Resume then pause applies the preference again; abc is not a number, so 100 stays.
		controller.resume().pause();
		assertEquals(100, settings.maxImageDimension);
	}

	@Test
	public void nextFilePathFillsPatternAndCountsUpPastExistingFiles() throws Exception {
		WatermarkSettings settings = Fixtures.freshSettings();
		// With true the method gives the storage directory, and the file names below are built
		// under it.
		File dir = new File(settings.nextFilePath("jpg", true));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		settings.imgStorageFn = "@y-@m-@d";
		assertEquals(new File(dir, today + ".jpg").getPath(), settings.nextFilePath("jpg", false));
		new File(dir, today + ".jpg").createNewFile();
		// When the name is taken, a six-digit counter starting at 000001 is appended.
		assertEquals(new File(dir, today + "000001.jpg").getPath(), settings.nextFilePath("jpg", false));

		settings.imgStorageFn = "IMG@COUNTER";
		new File(dir, "IMG000000.jpg").createNewFile();
		// @COUNTER becomes six digits; with 000000 present, the next free number is 000001.
		assertEquals(new File(dir, "IMG000001.jpg").getPath(), settings.nextFilePath("jpg", false));
	}
}
