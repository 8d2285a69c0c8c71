/*
 * Drives the settings screen under Robolectric and checks what it shows and what it sends. It
 * covers the summaries of the source and about entries, the widget refresh broadcast sent on
 * close, the provider link's view intent, and the delete-images entry emptying the image loader's
 * disc cache. Preference changes go straight to each preference's change listener. Sent broadcasts
 * and started activities are read back from the application's shadow.
 */
package com.lannotec.doodleclock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void releaseImageLoader() {
		// The image loader is one instance for the whole process, so it is destroyed after each
		// test; the next test's screen then does not meet a loader already set up for an earlier
		// application.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	private boolean refreshSent() {
		// Looks at every broadcast the application has sent so far in this test, not at who
		// received it, so one refresh anywhere in the test makes this true.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.lannotec.doodleclock.WIDGET_REFRESH".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static boolean change(MainActivity screen, String key, Object value) {
		// Calls only the change listener, as a tap does before the value is stored; the new value
		// is not saved. A key with no preference, or a preference without a listener, ends in a
		// NullPointerException.
		Preference preference = screen.findPreference(key);
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void opensFromTheLauncherWithSourceAndVersionSummaries() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent is resolved from the manifest, so this checks that MainActivity is
		// the entry the launcher opens.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals("Doodle feed", screen.findPreference("pref_source_type").getSummary());
		assertEquals("Clock Widgets v1.0", screen.findPreference("pref_about").getSummary());
	}

	@Test
	public void sourceChangeUpdatesSummaryAndRefreshesWidgetsOnClose() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(change(screen.get(), "pref_source_type", "1"));
		assertEquals("Patterns", screen.get().findPreference("pref_source_type").getSummary());
		assertFalse(refreshSent());

		// The refresh is expected only once the screen is destroyed, not when the value changes.
		screen.pause().stop().destroy();
		assertTrue(refreshSent());
	}

	@Test
	public void onlyAChangeRefreshesWidgets() {
		// Opening and closing the screen with no change must send nothing; after that, one change
		// to the metric switch is enough to send the refresh.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertFalse(refreshSent());

		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(change(screen.get(), "pref_weather_use_metrics", false));
		screen.pause().stop().destroy();
		assertTrue(refreshSent());
	}

	@Test
	public void providerLinkOpensItsPage() {
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

		screen.findPreference("pref_weather_provider_link").performClick(screen.getPreferenceScreen());

		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.worldweatheronline.com/", page.getDataString());
	}

	@Test
	public void deleteImagesEmptiesTheDiscCache() throws Exception {
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The disc cache exists only once the screen has set up the loader, so it is read after
		// the activity is built.
		File cached = ImageLoader.getInstance().getDiscCache().get("http://www.google.com/logos/a.png");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(1);
		}

		screen.findPreference("pref_delete_images").performClick(screen.getPreferenceScreen());

		// The clearing runs in an AsyncTask, so this idles the main looper every 10 ms until the
		// toast from onPostExecute appears, or until 10 seconds pass and the assertions below
		// fail.
		for (long end = System.currentTimeMillis() + 10000; ShadowToast.getLatestToast() == null
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(getMainLooper()).idle();
		}
		assertEquals("Images deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
	}
}
