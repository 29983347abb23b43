/*
 * Displays the static infoview layout and adds no behavior of its own.
 */
package com.torsaria.watermarklite;

import android.app.Activity;
import android.os.Bundle;

public class InfoViewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoview);
	}
}
