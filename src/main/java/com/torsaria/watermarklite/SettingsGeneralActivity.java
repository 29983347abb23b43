/*
 * Shows the general settings preference screen and keeps each summary showing its current value by
 * appending that value to the summary from the XML. On pause, the maxImageDimension text is parsed
 * into the shared WatermarkSettings, raised to at least 100, and saved.
 */
package com.torsaria.watermarklite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingsGeneralActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private WatermarkSettings settings = null;
	private Map<String, CharSequence> summaries = null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = WatermarkSettings.getInstance(this);
		addPreferencesFromResource(R.xml.settingsgeneral);
		summaries = new HashMap<String, CharSequence>();
		// Summaries are copied before any are rewritten, so later updates append to the original
		// text instead of stacking values.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			summaries.put(getPreferenceScreen().getPreference(i).getKey(), getPreferenceScreen().getPreference(i).getSummary());
		}
		
		((EditTextPreference) findPreference("maxImageDimension")).setText(String.valueOf(settings.maxImageDimension));
		
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Calls the handler once per key to fill in the starting summaries; the handler uses only
		// the key, so the null preferences argument is never read.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
			onSharedPreferenceChanged(null, getPreferenceScreen().getPreference(i).getKey());
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			// Non-numeric text throws and is caught, keeping the previous value; "50" parses and
			// is then raised to 100.
			settings.maxImageDimension = Integer.parseInt(((EditTextPreference) findPreference("maxImageDimension")).getText());
			if (settings.maxImageDimension < 100) settings.maxImageDimension = 100;
		} catch (Exception ex) {
		
		}
	
		// Saves even when parsing failed.
		settings.saveSettings(this);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key != null) {
			Preference pref = findPreference(key);
			CharSequence summ = summaries.get(key);
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				// getEntry gives the displayed label of the chosen item, not its stored value;
				// preference types other than list and text keep their summary unchanged.
				pref.setSummary((summ == null ? "" : summ + " ") + "(current value: " + listPref.getEntry() + ")");
			} else if (pref instanceof EditTextPreference) {
				EditTextPreference editTextPref = (EditTextPreference) pref;
				pref.setSummary((summ == null ? "" : summ + " ") + "(current value: " + editTextPref.getText() + ")");
			}
		}
	}
}
