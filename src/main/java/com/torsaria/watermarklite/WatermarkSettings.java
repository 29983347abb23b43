/*
 * Loads the app's watermark settings from the private "Watermark" preferences into one shared
 * instance, lets callers change its public fields and write them back with saveSettings, and
 * builds unique output file paths from the stored folder and file name template. getInstance must
 * first be called with a non-null context to create the instance.
 */
package com.torsaria.watermarklite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Date;

public final class WatermarkSettings {

	
	static private WatermarkSettings instance = null;
	
	public  String imgStoragePath = null;
	public  String imgStorageFn = null;
	public  int maxImageDimension;
	public  String lastInputText = null;
	public  boolean addPicturesToGallery = false;
	
	public  boolean firstStart = true;
	public  String lastStoragePath = null;
	


	private WatermarkSettings(Context context) 
	{
		SharedPreferences savedValues = context.getSharedPreferences("Watermark", Context.MODE_PRIVATE);	
		
		firstStart = savedValues.getBoolean("firstStart", true);
		addPicturesToGallery = savedValues.getBoolean("addPicturesToGallery", true);
		
		maxImageDimension = savedValues.getInt("maxImageDimension", 2048);
		lastInputText = savedValues.getString("lastInputText", "%date%");
		imgStoragePath = savedValues.getString("imgStoragePath", null);
		imgStorageFn = savedValues.getString("imgStorageFn", "@y@m@d_@H@M@S");
		
		// An unset or empty folder falls back to a Watermark folder under the public DCIM
		// directory, created at once; API levels below Froyo lack
		// getExternalStoragePublicDirectory, so there the path is built from the external storage
		// root.
		if (imgStoragePath == null || imgStoragePath.length()==0) 
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
			{
				this.imgStoragePath = Environment.getExternalStorageDirectory().toString() + 
						"/" + Environment.DIRECTORY_DCIM + "/Watermark/";
			}
			else
			{
				this.imgStoragePath = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM).toString() + "/Watermark/"; 
			}
			new File(this.imgStoragePath).mkdirs();
		}
		
		
	}
	
	static public WatermarkSettings getInstance(Context context) 
	{
		// A null context never creates the instance, so before the first call with a context this
		// returns null; later calls ignore the context.
		if (instance == null && context != null) 
		{
			instance = new WatermarkSettings(context);
		}
		
		return instance;
	}
	
	public  void saveSettings(Context context) 
	{
		SharedPreferences savedValues = context.getSharedPreferences("Watermark", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = savedValues.edit();
		
		prefsEditor.putBoolean("firstStart", this.firstStart);
		prefsEditor.putBoolean("addPicturesToGallery", this.addPicturesToGallery);
		prefsEditor.putInt("maxImageDimension", this.maxImageDimension);
		prefsEditor.putString("lastInputText", this.lastInputText);			
		prefsEditor.putString("imgStoragePath", this.imgStoragePath);
		prefsEditor.putString("imgStorageFn", this.imgStorageFn);
		
		// SharedPreferences.Editor applies clear() before the puts when committing, whatever the
		// call order, so the six values written here replace every other stored key.
		prefsEditor.clear();
		prefsEditor.commit();
	}
	
	public  String nextFilePath(String ending, boolean onlyDir) {
		
		String destDir = this.imgStoragePath;
		String newFn = this.imgStorageFn;
		
		// Directory
		if (destDir.endsWith("/") == false) destDir += "/";
		File dir = new File(destDir);
		dir.mkdirs();
		String destFile = destDir;
		// With onlyDir the created directory is returned with its trailing slash, and no file name
		// is built.
		if (onlyDir) return destFile;
		else {
			
			// Filename
			Date date = new Date();
			// Date counts years from 1900 and months from 0, hence the offsets; each field is
			// padded to at least two digits, in the default time zone.
			String yearStr = String.format("%02d", date.getYear()+1900);
			String monthStr = String.format("%02d", date.getMonth()+1);
			String dayStr = String.format("%02d", date.getDate());
			String hourStr = String.format("%02d", date.getHours());
			String minuteStr = String.format("%02d", date.getMinutes());
			String secondStr = String.format("%02d", date.getSeconds());
			newFn = newFn.replace("@y", yearStr);
			newFn = newFn.replace("@m", monthStr);
			newFn = newFn.replace("@d", dayStr);
			newFn = newFn.replace("@H", hourStr);
			newFn = newFn.replace("@M", minuteStr);
			newFn = newFn.replace("@S", secondStr);
			
			boolean counterInFilename = false;
			if (newFn.contains("@COUNTER")) counterInFilename = true;
			String firstFn = newFn.replace("@COUNTER", String.format("%06d", 0));
			
			// The name is tried first with @COUNTER as 000000; while that file exists the counter
			// rises, e.g. template "IMG" with IMG.jpg taken gives IMG000001.jpg, since without
			// @COUNTER the six digits are appended to the end.
			File destFileHandle = new File(destFile + firstFn + "." + ending);
			int counter = 0;
			while(destFileHandle.exists())
			{
				counter++;
				String counterFn = null;
				if (counterInFilename) {
					counterFn = newFn.replace("@COUNTER", String.format("%06d", counter));
				}
				else {
					counterFn = newFn + String.format("%06d", counter);
				}
			    destFileHandle = new File(destFile + counterFn + "." + ending);
			}
			
			return destFileHandle.getAbsolutePath();
			
		}
		
	}

	
}
