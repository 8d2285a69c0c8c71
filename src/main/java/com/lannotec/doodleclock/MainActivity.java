/*
 * Backs the app's settings screen, built from the preferences_main resource, with the activity
 * listening for both clicks and value changes. Clicks on the link entries open a web page, and a
 * click on the image-deletion entry starts a cache-clearing task. A change to the source type or
 * the metric-units setting is accepted and sets a flag. When the activity is destroyed, that flag
 * decides whether a widget refresh broadcast goes out. The shared ImageLoader is set up in onStart
 * and torn down in onDestroy.
 */
package com.lannotec.doodleclock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lannotec.doodleclock.helper.Helper;
import com.lannotec.doodleclock.helper.ImageLoaderConfig;
import com.lannotec.doodleclock.tasks.ClearImageCaches;

public class MainActivity extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private static final String ACTION_WIDGET_REFRESH = "com.lannotec.doodleclock.WIDGET_REFRESH";
	/**
	 * Stays false unless onPreferenceChange accepts a change, and is only read in onDestroy.
	 */
	private boolean isPreferencesChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_main);

		findPreference("pref_developer")
				.setOnPreferenceClickListener(this);
		findPreference("pref_delete_images")
				.setOnPreferenceClickListener(this);
		findPreference("pref_weather_provider_link")
				.setOnPreferenceClickListener(this);
		findPreference("pref_colourlovers_provider_link")
				.setOnPreferenceClickListener(this);
		findPreference(
				"pref_googledoodles_provider_link").setOnPreferenceClickListener(this);
		findPreference("pref_source_type").setOnPreferenceChangeListener(this);

		findPreference("pref_weather_use_metrics")
		.setOnPreferenceChangeListener(this);
		
		String strValue = Helper.getPrefString(this, "pref_source_type");
		// An unset preference gives "", so it falls back to "0" before parseInt; the summary then
		// shows the first entry of str_array_sources.
		strValue = strValue.equals("") ? "0" : strValue;
		findPreference("pref_source_type").setSummary(
				getResources().getStringArray(R.array.str_array_sources)[Integer
						.parseInt(strValue)]);

		// Stays "" if the package lookup throws, so the summary then ends in a bare "v".
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Preference prefAbout = findPreference("pref_about");
		
		// Gives the version label, a space, "v" and then the version name.
		prefAbout.setSummary(String.format("%1$s v%2$s",getString(R.string.str_version),versionName));

	}

	/**
	 * Each key is tested in turn, so one click can match at most one branch.
	 */
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals("pref_developer")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://developer-profile.example/"));
			startActivity(i);
		}
		if (preference.getKey().equals("pref_weather_provider_link")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.worldweatheronline.com/"));
			startActivity(i);
		}
		if (preference.getKey().equals("pref_colourlovers_provider_link")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.colourlovers.com/"));
			startActivity(i);
		}
		if (preference.getKey().equals(
				"pref_googledoodles_provider_link")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.google.com/doodles/"));
			startActivity(i);
		}
		if (preference.getKey().equals("pref_delete_images")) {
			
			new ClearImageCaches(this).execute();
		}

		// Returning false leaves the click unconsumed, so any default handling of the preference
		// still runs.
		return false;
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;
		if (preference.getKey().equals("pref_source_type")) {

			// The new value is the string index of the chosen entry, so "2" shows the third label
			// of str_array_sources.
			int index = Integer.parseInt((String) newValue);
			preference.setSummary(getResources().getStringArray(
					R.array.str_array_sources)[index]);
			// True both lets the new value be stored and marks the widget for a refresh on exit.
			result = isPreferencesChanged = true;
			
		} else	if (preference.getKey().equals("pref_weather_use_metrics")) {
			result = isPreferencesChanged = true;
		}
		// Any other key returns false, so its new value is rejected.
		return result;
	}

	@Override
	protected void onStart() {

		// Runs on every start; it pairs with the destroy call in onDestroy.
		ImageLoader.getInstance().init(ImageLoaderConfig.GetConfig(this));
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().destroy();
		// The broadcast goes out once per activity, however many settings changed during it.
		if (isPreferencesChanged) {
			Intent in = new Intent();
			in.setAction(ACTION_WIDGET_REFRESH);
			sendBroadcast(in);
		}
		super.onDestroy();
	}

}
