/*
 * Runs both widget sizes end to end under Robolectric with native graphics. Before each test, the
 * sample web files are copied to a temporary folder, WebStandIn is started on it, and a network
 * location is set. Tests then place widgets through Device and wait with Device.settle until the
 * updates are done. They change served files with serve and preferences directly, then compare the
 * bitmaps in the widget views with bitmaps drawn by the app's own painters. The image loader is
 * destroyed after each test so the next one begins without it.
 */
package com.lannotec.doodleclock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotec.doodleclock.MainActivity;
import com.lannotec.doodleclock.R;
import com.lannotec.doodleclock.WidgetUpdaterService_4_1;
import com.lannotec.doodleclock.helper.FileOperations;
import com.lannotec.doodleclock.helper.Helper;
import com.lannotec.doodleclock.helper.TextPainter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.Device;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	/**
	 * Files under the web folder laid out as host, then address path; the tests write to these
	 * paths to change what they expect that address to return.
	 */
	private static final String FEED = "www.google.com/doodles/doodles.xml";
	private static final String WEATHER = "api.worldweatheronline.com/free/v1/weather.ashx";
	private static final String PATTERN = "www.colourlovers.com/api/patterns/random";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private Path web;

	@Before
	public void startWeb() throws Exception {
		web = folder.newFolder("web").toPath();
		// Relative to the working directory; the samples are copied so that tests can overwrite or
		// delete served files without touching them.
		Path sample = Paths.get("stubs/web");
		try (Stream<Path> files = Files.walk(sample)) {
			// Files.walk lists each directory before its contents, so every folder is created
			// before files are copied into it; the root maps to web itself, which
			// createDirectories accepts as already there.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = web.resolve(sample.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		System.setProperty("web", web.toString());
		WebStandIn.start();
		// The first test expects the location name Berlin to be stored for these coordinates.
		Device.setLocation(52.52, 13.405);
	}

	@After
	public void releaseImageLoader() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	private void serve(String path, String text) throws Exception {
		Files.write(web.resolve(path), text.getBytes(StandardCharsets.UTF_8));
	}

	private void setPref(String key, boolean value) {
		// commit writes synchronously, so the value is stored before the widget is placed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
		// Each placement waits up to 30 seconds and fails the test if the widgets have not settled
		// by then.
		int id = Device.placeWidget(provider);
		assertTrue(Device.settle(30000));
		return id;
	}

	private void refresh() throws Exception {
		// The same action the settings screen sends on close.
		app.sendBroadcast(new Intent("com.lannotec.doodleclock.WIDGET_REFRESH"));
		assertTrue(Device.settle(30000));
	}

	private static Bitmap picture(int widget, int line) {
		// Throws a ClassCastException when the line shows no bitmap; hasPicture checks for that
		// case instead.
		return ((BitmapDrawable) ((ImageView) Device.widgetView(widget).findViewById(line)).getDrawable()).getBitmap();
	}

	private static boolean hasPicture(int widget, int line) {
		return ((ImageView) Device.widgetView(widget).findViewById(line)).getDrawable() instanceof BitmapDrawable;
	}

	private static String title(int widget) {
		return ((TextView) Device.widgetView(widget).findViewById(R.id.txt_widget_line2)).getText().toString();
	}

	/** The page a tap on the widget's title opens. */
	private String titleLink(int widget) {
		// The click fires the view's pending intent; the shadow records the started activity, and
		// getNextStartedActivity consumes it.
		Device.widgetView(widget).findViewById(R.id.txt_widget_line2).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		return page.getDataString();
	}

	@Test
	public void doodleWidgetShowsAFeedItemAndTheTemperatureInCelsius() throws Exception {
		int widget = place(WidgetProvider_4_1.class);

		String title = title(widget);
		// For example, "First Snow" becomes "first-snow", which is expected both in the page
		// address and in the image file's name.
		String name = title.toLowerCase(Locale.ROOT).replace(' ', '-');
		assertEquals("http://www.google.com/doodles/" + name, titleLink(widget));
		Device.widgetView(widget).findViewById(R.id.img_bg_appwidget).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		byte[] png = Files.readAllBytes(web.resolve("www.google.com/logos/doodles/" + name + ".png"));
		Bitmap doodle = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertTrue(picture(widget, R.id.img_bg_appwidget).sameAs(doodle));
		// 18°C comes from the sample weather file served for the default location.
		assertTrue(picture(widget, R.id.txt_widget_line4).sameAs(Helper.GetWeatherTextPaint(app, "18°C")));
		assertEquals("Berlin", Helper.getPrefString(app, "prefs_locationname"));
		String feed = new String(Files.readAllBytes(web.resolve(FEED)), StandardCharsets.UTF_8);
		// The stored copy of the feed has its line breaks removed, as FileOperationsTest shows.
		assertEquals(feed.replace("\n", ""), new FileOperations(app).readFile("doodlexml"));
	}

	@Test
	public void patternWidgetShowsTheTiledPatternAndWeatherInFahrenheit() throws Exception {
		// "1" selects patterns as the source.
		Helper.setPrefString(app, "pref_source_type", "1");
		setPref("pref_weather_use_metrics", false);
		int widget = place(WidgetProvider_4_2.class);

		assertEquals("Blue Checks", title(widget));
		assertEquals("http://www.colourlovers.com/pattern/1/Blue_Checks", titleLink(widget));
		Bitmap background = picture(widget, R.id.img_bg_appwidget);
		DisplayMetrics display = app.getResources().getDisplayMetrics();
		// The background is expected to be as wide as the display and a quarter of its height.
		assertEquals(display.widthPixels, background.getWidth());
		assertEquals(display.heightPixels / 4, background.getHeight());
		// The colour is checked at the bottom-right pixel of the background.
		assertEquals(Color.rgb(0x39, 0x49, 0xAB), background.getPixel(background.getWidth() - 1, background.getHeight() - 1));
		Bitmap icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_weather_116);
		assertTrue(picture(widget, R.id.txt_widget_line3).sameAs(icon));
		assertTrue(picture(widget, R.id.txt_widget_line4).sameAs(TextPainter.getTextRegular(app, "64°F", Color.WHITE, 42)));
		assertTrue(picture(widget, R.id.txt_widget_line6).sameAs(TextPainter.getTextBold(app, "Partly cloudy", Color.WHITE, 14)));
		assertTrue(picture(widget, R.id.txt_widget_line7).sameAs(TextPainter.getTextRegular(app, "Berlin", Color.WHITE, 14)));
	}

	@Test
	public void settingsCloseAndRefreshButtonUpdateBothWidgets() throws Exception {
		int small = place(WidgetProvider_4_1.class);
		int large = place(WidgetProvider_4_2.class);

		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		Preference source = screen.get().findPreference("pref_source_type");
		// The listener does not store the value, so it is written by hand before the screen is
		// closed.
		assertTrue(source.getOnPreferenceChangeListener().onPreferenceChange(source, "1"));
		Helper.setPrefString(app, "pref_source_type", "1");
		screen.pause().stop().destroy();
		assertTrue(Device.settle(30000));
		assertEquals("Blue Checks", title(small));
		assertEquals("Blue Checks", title(large));

		// A new pattern is served; a refresh tap on only the small widget is expected to update
		// both.
		serve(PATTERN, "[{\"title\":\"Red Stripes\",\"url\":\"http://www.colourlovers.com/pattern/2\","
				+ "\"imageUrl\":\"http://www.colourlovers.com/images/patterns/blue-checks.png\"}]");
		Device.widgetView(small).findViewById(R.id.btn_widget_refresh).performClick();
		assertTrue(Device.settle(30000));
		assertEquals("Red Stripes", title(small));
		assertEquals("Red Stripes", title(large));
	}

	@Test
	public void weatherIsFetchedAgainOnlyAfterThreeHoursOrAMove() throws Exception {
		place(WidgetProvider_4_1.class);
		assertEquals("18°C", Helper.getPrefString(app, "prefs_tempc"));

		serve(WEATHER, "{\"data\":{\"current_condition\":[{\"temp_C\":\"25\",\"temp_F\":\"77\","
				+ "\"weatherCode\":\"113\",\"weatherDesc\":[{\"value\":\"Clear\"}]}]}}");
		// Same location and less than three hours since the last fetch, so the newly served 25°C
		// must not be read.
		refresh();
		assertEquals("18°C", Helper.getPrefString(app, "prefs_tempc"));

		// A move of 0.145° of longitude, about 10 km at this latitude, is enough to fetch again.
		Device.setLocation(52.52, 13.55);
		refresh();
		assertEquals("25°C", Helper.getPrefString(app, "prefs_tempc"));

		serve(WEATHER, "{\"data\":{\"current_condition\":[{\"temp_C\":\"30\",\"temp_F\":\"86\","
				+ "\"weatherCode\":\"113\",\"weatherDesc\":[{\"value\":\"Clear\"}]}]}}");
		// 10800000 ms is three hours; the last update is set back by exactly that much, which must
		// be enough to fetch again.
		Helper.setPrefLong(app, "prefs_weatherlastupdate", Calendar.getInstance().getTimeInMillis() - 10800000L);
		refresh();
		assertEquals("30°C", Helper.getPrefString(app, "prefs_tempc"));
	}

	@Test
	public void withoutLocationReadingsAreBlankedAndTheLargeWidgetStillUpdates() throws Exception {
		// Old readings are stored first, so the test can see that they are cleared when there is
		// no location.
		Helper.setPrefString(app, "prefs_tempc", "18°C");
		Helper.setPrefString(app, "prefs_weather_code", "116");
		Device.setNoLocation();

		int widget = place(WidgetProvider_4_2.class);

		assertEquals("", Helper.getPrefString(app, "prefs_tempc"));
		assertEquals("", Helper.getPrefString(app, "prefs_weather_code"));
		assertEquals(0, Helper.getPrefLong(app, "prefs_weatherlastupdate"));
		assertFalse(title(widget).isEmpty());
		assertFalse(hasPicture(widget, R.id.txt_widget_line3));
		assertTrue(picture(widget, R.id.txt_widget_line6).sameAs(TextPainter.getTextBold(app, "", Color.WHITE, 14)));
	}

	@Test
	public void aMissingOrBrokenFeedLeavesTheDefaultState() throws Exception {
		// With the file deleted, the address has nothing to serve.
		Files.delete(web.resolve(FEED));
		int widget = place(WidgetProvider_4_1.class);
		assertDefaultState(widget);

		// This text is not well-formed XML, so XMLFromString gives null.
		serve(FEED, "<html><body>Moved");
		refresh();
		assertDefaultState(widget);

		// This feed is well-formed but has no item.
		serve(FEED, "<rss><channel><title>Doodles</title></channel></rss>");
		refresh();
		assertDefaultState(widget);
	}

	@Test
	public void aDoodleWithAnAbsoluteImageAddressIsShownOnBothWidgets() throws Exception {
		String feed = new String(Files.readAllBytes(web.resolve(FEED)), StandardCharsets.UTF_8);
		// The protocol-relative "//" image sources are turned into absolute http addresses.
		serve(FEED, feed.replace("src=\"//", "src=\"http://"));

		assertTrue(hasPicture(place(WidgetProvider_4_1.class), R.id.img_bg_appwidget));
		assertTrue(hasPicture(place(WidgetProvider_4_2.class), R.id.img_bg_appwidget));
	}

	private void assertDefaultState(int widget) {
		// The default state: an empty title, no background bitmap, the refresh button shown with
		// no spinner, and no stored feed.
		View view = Device.widgetView(widget);
		assertEquals("", title(widget));
		assertFalse(hasPicture(widget, R.id.img_bg_appwidget));
		assertEquals(View.VISIBLE, view.findViewById(R.id.btn_widget_refresh).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.progress_widget_refresh).getVisibility());
		assertNull(new FileOperations(app).readFile("doodlexml"));
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	private static String today() {
		// The locale's full date pattern with its long weekday and month fields cut to short ones;
		// for example, "EEEE" becomes "E" and "MMMM" becomes "MMM".
		String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault())).toPattern();
		return now(pattern.replace("EEEE", "E").replace("MMMM", "MMM"));
	}

	/** The clock is drawn from one of these two times, as the minute may turn during the draw. */
	private static void assertClock(Bitmap shown, String before, String after, Function<String, Bitmap> draw) {
		// Each time is drawn again with the given painter and compared bitmap to bitmap.
		assertTrue(shown.sameAs(draw.apply(before)) || shown.sameAs(draw.apply(after)));
	}

	@Test
	public void clockServicesDrawTimeAndDateOnEveryTickUntilTheWidgetIsRemoved() throws Exception {
		// The times before and after placing bracket the moment the clock was drawn.
		String before = now("HH:mm");
		int small = place(WidgetProvider_4_1.class);
		int large = place(WidgetProvider_4_2.class);
		String after = now("HH:mm");
		assertClock(picture(small, R.id.txt_widget_line1), before, after, time -> Helper.GetTimeTextPaint24Hour(app, time));
		assertClock(picture(large, R.id.txt_widget_line1), before, after, time -> TextPainter.getTextLight(app, time, Color.WHITE, 56));
		assertTrue(picture(small, R.id.txt_widget_line3).sameAs(Helper.GetDateTextPaint(app, today())));
		assertTrue(picture(large, R.id.txt_widget_line5).sameAs(TextPainter.getTextRegular(app, today(), Color.WHITE, 14)));

		setPref("pref_use24hour_format", false);
		// KK gives the hour as 0 to 11, and a gives the AM or PM marker.
		before = now("KK:mm a");
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertTrue(Device.settle(30000));
		after = now("KK:mm a");
		assertClock(picture(small, R.id.txt_widget_line1), before, after, time -> Helper.GetTimeTextPaint12Hour(app, time));
		assertClock(picture(large, R.id.txt_widget_line1), before, after, time -> TextPainter.getText12Hour(app, time, Color.WHITE, 56));

		int secondSmall = place(WidgetProvider_4_1.class);
		place(WidgetProvider_4_2.class);
		// Four widgets are placed, yet exactly two registrations must handle the tick.
		assertEquals(2, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());

		// Once no small widget remains, its updater service is expected to be stopped.
		Device.removeWidget(small, WidgetProvider_4_1.class);
		Device.removeWidget(secondSmall, WidgetProvider_4_1.class);
		assertEquals(WidgetUpdaterService_4_1.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
