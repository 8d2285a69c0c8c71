/*
 * Static helpers for a clock display. They render time, date and weather strings into small
 * transparent bitmaps, tile a pattern image into a strip as wide as the screen, find an installed
 * clock app to launch, measure great-circle distance, and wrap reads and writes to the default
 * SharedPreferences. Each text renderer loads a font from assets and builds a dark-gray stroke
 * paint and a white fill paint with the same size and alignment. It then draws the string twice at
 * one origin, so the white glyphs get a thin outline. Sizes are given in dp or sp and converted by
 * pxFromDp and spToPixels, so output scales with screen density.
 */
package com.lannotec.doodleclock.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

public class Helper {
	public static final String PATTERN_JSON_SOURCE = "http://www.colourlovers.com/api/patterns/random?format=json";
	public static final String DOODLE_XML_SOURCE = "http://www.google.com/doodles/doodles.xml";
	/**
	 * Format template: String.format puts the two coordinates into %1$s and %2$s in that order.
	 */
	public static final String GOOGLE_GEOCODER_API_URL = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$s,%2$s&sensor=false";
	/**
	 * Format template with one positional slot, %1$s, for the query value.
	 */
	public static final String WEATHER_API_URL = "http://api.worldweatheronline.com/free/v1/weather.ashx?q=%1$s&format=json&num_of_days=1&key=YOUR_API_KEY";
	public static final String FILENAME_DOODLE_XML = "doodlexml";
	public static final String FILENAME_WEATHER_JSON = "weatherjson";
	/**
	 * Preference key strings: every read and write of a setting must use the same key, and the
	 * getter must match the type that was stored, or SharedPreferences throws ClassCastException.
	 */
	public static final String PREF_DOODLE_LAST_UPDATE = "prefs_doodlelastupdate";
	public static final String PREF_WEATHER_LAST_UPDATE = "prefs_weatherlastupdate";
	public static final String PREF_LAST_LOCATION = "prefs_last_location";
	public static final String PREF_LOCATION_NAME = "prefs_locationname";
	public static final String PREF_TEMPC = "prefs_tempc";
	public static final String PREF_TEMPF = "prefs_tempf";
	public static final String PREF_WEATHER_CONDITION = "prefs_weather_condition";
	public static final String PREF_WEATHER_CODE = "prefs_weather_code";

	/**
	 * Returns a new ARGB_8888 bitmap as wide as the default display and a quarter as tall, with
	 * bSource repeated from the top-left corner. Tiles in the last row and column are clipped at
	 * the edge. Example: a 1080x1920 display gives 1080x480; a 48x48 source steps x over 0..1056
	 * (23 columns) and y over 0..432 (10 rows). bSource must have nonzero width and height,
	 * because those are the loop steps.
	 */
	public static Bitmap GetPatternBitmap(Context ctx, Bitmap bSource) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Bitmap myBitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight() / 4, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(myBitmap);
		int bmWidth = bSource.getWidth();
		int bmHeight = bSource.getHeight();
		// Only the width and height of this rectangle are read; it bounds the tiling loops.
		Rect rSource = new Rect(0, 0, myBitmap.getWidth(), myBitmap.getHeight());

		// tile the source bitmap over the whole target
		int x, y;
		for (y = 0; y < rSource.height(); y += bmHeight) {
			for (x = 0; x < rSource.width(); x += bmWidth) {
				canvas.drawBitmap(bSource, x, y, null);
			}
		}

		return myBitmap;
	}

	/**
	 * Same layout as GetTimeTextPaint24Hour, but larger: a 155x46dp bitmap with 56sp text and its
	 * baseline at 44dp. At density 2.0 the bitmap is 310x92px.
	 */
	public static Bitmap GetTimeTextPaint24HourX2(Context ctx, String strText) {
		float cx = 0;
		// A new Typeface is created from the asset on every call; the font file must be present in
		// assets.
		Typeface roboto_light = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");

		// A new bitmap starts fully transparent, so only the drawn text shows. ARGB_4444 uses 2
		// bytes per pixel instead of the 4 bytes of ARGB_8888.
		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 155), (int) Helper.pxFromDp(ctx, 46), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pText2Stroke = new Paint();
		pText2Stroke.setAntiAlias(true);
		pText2Stroke.setSubpixelText(true);
		pText2Stroke.setTypeface(roboto_light);
		pText2Stroke.setStyle(Paint.Style.STROKE);
		// Cast to int, so the width is truncated to whole pixels: 2dp at density 1.5 gives 3px.
		pText2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pText2Stroke.setColor(Color.DKGRAY);
		pText2Stroke.setTextSize((int) Helper.spToPixels(ctx, 56));
		pText2Stroke.setTextAlign(Paint.Align.LEFT);
		Paint pText2 = new Paint();
		pText2.setAntiAlias(true);
		pText2.setSubpixelText(true);
		pText2.setTypeface(roboto_light);
		pText2.setStyle(Paint.Style.FILL);
		pText2.setColor(Color.WHITE);
		pText2.setTextSize((int) Helper.spToPixels(ctx, 56));
		pText2.setTextAlign(Paint.Align.LEFT);

		// The stroke must come first. The fill then covers the stroke's inner half, leaving only
		// the outer half as an outline; the reverse order would paint gray over the edges of the
		// white glyphs. Text is left-aligned at x=0, and anything wider than the bitmap is clipped
		// on the right.
		myCanvas.drawText(strText, cx, (int) Helper.pxFromDp(ctx, 44), pText2Stroke);
		myCanvas.drawText(strText, cx, (int) Helper.pxFromDp(ctx, 44), pText2);

		return myBitmap;
	}

	/**
	 * Renders a single left-aligned string at 46sp into a 120x40dp bitmap, with its baseline at
	 * 36dp.
	 */
	public static Bitmap GetTimeTextPaint24Hour(Context ctx, String strText) {
		float cx = 0;
		Typeface roboto_light = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");

		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 120), (int) Helper.pxFromDp(ctx, 40), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pText2Stroke = new Paint();
		pText2Stroke.setAntiAlias(true);
		pText2Stroke.setSubpixelText(true);
		pText2Stroke.setTypeface(roboto_light);
		pText2Stroke.setStyle(Paint.Style.STROKE);
		pText2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pText2Stroke.setColor(Color.DKGRAY);
		pText2Stroke.setTextSize((int) Helper.spToPixels(ctx, 46));
		pText2Stroke.setTextAlign(Paint.Align.LEFT);
		Paint pText2 = new Paint();
		pText2.setAntiAlias(true);
		pText2.setSubpixelText(true);
		pText2.setTypeface(roboto_light);
		pText2.setStyle(Paint.Style.FILL);
		pText2.setColor(Color.WHITE);
		pText2.setTextSize((int) Helper.spToPixels(ctx, 46));
		pText2.setTextAlign(Paint.Align.LEFT);

		myCanvas.drawText(strText, cx, (int) Helper.pxFromDp(ctx, 36), pText2Stroke);
		myCanvas.drawText(strText, cx, (int) Helper.pxFromDp(ctx, 36), pText2);

		return myBitmap;
	}

	/**
	 * strText must contain a space. The part before the first space is drawn at 46sp,
	 * left-aligned. The part after it is drawn at 12sp, right-aligned to end at the bitmap's 130dp
	 * right edge, and both share a baseline at 36dp. Example: "10:45 PM" splits into "10:45" and
	 * "PM". Without a space, index [1] throws ArrayIndexOutOfBoundsException; words after a second
	 * space are dropped.
	 */
	public static Bitmap GetTimeTextPaint12Hour(Context ctx, String strText) {
		float cx = 0;
		Typeface roboto_light = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");

		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 130), (int) Helper.pxFromDp(ctx, 40), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pText2Stroke = new Paint();
		pText2Stroke.setAntiAlias(true);
		pText2Stroke.setSubpixelText(true);
		pText2Stroke.setTypeface(roboto_light);
		pText2Stroke.setStyle(Paint.Style.STROKE);
		pText2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pText2Stroke.setColor(Color.DKGRAY);
		pText2Stroke.setTextSize((int) Helper.spToPixels(ctx, 46));
		pText2Stroke.setTextAlign(Paint.Align.LEFT);
		Paint pText2 = new Paint();
		pText2.setAntiAlias(true);
		pText2.setSubpixelText(true);
		pText2.setTypeface(roboto_light);
		pText2.setStyle(Paint.Style.FILL);
		pText2.setColor(Color.WHITE);
		pText2.setTextSize((int) Helper.spToPixels(ctx, 46));
		pText2.setTextAlign(Paint.Align.LEFT);

		// Second paint pair, for the short suffix. Align.RIGHT makes the x passed to drawText the
		// text's right end.
		Paint pTextA2Stroke = new Paint();
		pTextA2Stroke.setAntiAlias(true);
		pTextA2Stroke.setSubpixelText(true);
		pTextA2Stroke.setTypeface(roboto_light);
		pTextA2Stroke.setStyle(Paint.Style.STROKE);
		pTextA2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pTextA2Stroke.setColor(Color.DKGRAY);
		pTextA2Stroke.setTextSize((int) Helper.spToPixels(ctx, 12));
		pTextA2Stroke.setTextAlign(Paint.Align.RIGHT);
		Paint pTextA2 = new Paint();
		pTextA2.setAntiAlias(true);
		pTextA2.setSubpixelText(true);
		pTextA2.setTypeface(roboto_light);
		pTextA2.setStyle(Paint.Style.FILL);
		pTextA2.setColor(Color.WHITE);
		pTextA2.setTextSize((int) Helper.spToPixels(ctx, 12));
		pTextA2.setTextAlign(Paint.Align.RIGHT);

		myCanvas.drawText(strText.split(" ")[0], cx, (int) Helper.pxFromDp(ctx, 36), pText2Stroke);
		myCanvas.drawText(strText.split(" ")[0], cx, (int) Helper.pxFromDp(ctx, 36), pText2);

		// x equals the bitmap width, so the suffix ends flush with the right edge; the outer half
		// of its stroke falls outside and is clipped.
		myCanvas.drawText(strText.split(" ")[1], (int) Helper.pxFromDp(ctx, 130), (int) Helper.pxFromDp(ctx, 36), pTextA2Stroke);
		myCanvas.drawText(strText.split(" ")[1], (int) Helper.pxFromDp(ctx, 130), (int) Helper.pxFromDp(ctx, 36), pTextA2);

		return myBitmap;
	}

	/**
	 * Larger form of GetTimeTextPaint12Hour with the same space-split rule: a 165x46dp bitmap,
	 * 56sp main text, and an 18sp suffix right-aligned at 165dp, both on a baseline at 44dp.
	 */
	public static Bitmap GetTimeTextPaint12HourX2(Context ctx, String strText) {
		float cx = 0;
		Typeface roboto_light = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");

		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 165), (int) Helper.pxFromDp(ctx, 46), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pText2Stroke = new Paint();
		pText2Stroke.setAntiAlias(true);
		pText2Stroke.setSubpixelText(true);
		pText2Stroke.setTypeface(roboto_light);
		pText2Stroke.setStyle(Paint.Style.STROKE);
		pText2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pText2Stroke.setColor(Color.DKGRAY);
		pText2Stroke.setTextSize((int) Helper.spToPixels(ctx, 56));
		pText2Stroke.setTextAlign(Paint.Align.LEFT);
		Paint pText2 = new Paint();
		pText2.setAntiAlias(true);
		pText2.setSubpixelText(true);
		pText2.setTypeface(roboto_light);
		pText2.setStyle(Paint.Style.FILL);
		pText2.setColor(Color.WHITE);
		pText2.setTextSize((int) Helper.spToPixels(ctx, 56));
		pText2.setTextAlign(Paint.Align.LEFT);

		Paint pTextA2Stroke = new Paint();
		pTextA2Stroke.setAntiAlias(true);
		pTextA2Stroke.setSubpixelText(true);
		pTextA2Stroke.setTypeface(roboto_light);
		pTextA2Stroke.setStyle(Paint.Style.STROKE);
		pTextA2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pTextA2Stroke.setColor(Color.DKGRAY);
		pTextA2Stroke.setTextSize((int) Helper.spToPixels(ctx, 18));
		pTextA2Stroke.setTextAlign(Paint.Align.RIGHT);
		Paint pTextA2 = new Paint();
		pTextA2.setAntiAlias(true);
		pTextA2.setSubpixelText(true);
		pTextA2.setTypeface(roboto_light);
		pTextA2.setStyle(Paint.Style.FILL);
		pTextA2.setColor(Color.WHITE);
		pTextA2.setTextSize((int) Helper.spToPixels(ctx, 18));
		pTextA2.setTextAlign(Paint.Align.RIGHT);

		myCanvas.drawText(strText.split(" ")[0], cx, (int) Helper.pxFromDp(ctx, 44), pText2Stroke);
		myCanvas.drawText(strText.split(" ")[0], cx, (int) Helper.pxFromDp(ctx, 44), pText2);

		myCanvas.drawText(strText.split(" ")[1], (int) Helper.pxFromDp(ctx, 165), (int) Helper.pxFromDp(ctx, 44), pTextA2Stroke);
		myCanvas.drawText(strText.split(" ")[1], (int) Helper.pxFromDp(ctx, 165), (int) Helper.pxFromDp(ctx, 44), pTextA2);


		return myBitmap;
	}

	/**
	 * Draws 12sp Roboto-Regular right-aligned so the text ends at 150dp, with its baseline at 12dp
	 * in a 158x20dp bitmap. The 8dp to the right edge keeps the outline inside the bitmap; long
	 * strings run off the left edge and are clipped.
	 */
	public static Bitmap GetDateTextPaint(Context ctx, String strText) {
		Typeface roboto_regular = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Regular.ttf");

		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 158), (int) Helper.pxFromDp(ctx, 20), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pTextA2Stroke = new Paint();
		pTextA2Stroke.setAntiAlias(true);
		pTextA2Stroke.setSubpixelText(true);
		pTextA2Stroke.setTypeface(roboto_regular);
		pTextA2Stroke.setStyle(Paint.Style.STROKE);
		pTextA2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pTextA2Stroke.setColor(Color.DKGRAY);
		pTextA2Stroke.setTextSize((int) Helper.spToPixels(ctx, 12));
		pTextA2Stroke.setTextAlign(Paint.Align.RIGHT);
		Paint pTextA2 = new Paint();
		pTextA2.setAntiAlias(true);
		pTextA2.setSubpixelText(true);
		pTextA2.setTypeface(roboto_regular);
		pTextA2.setStyle(Paint.Style.FILL);
		pTextA2.setColor(Color.WHITE);
		pTextA2.setTextSize((int) Helper.spToPixels(ctx, 12));
		pTextA2.setTextAlign(Paint.Align.RIGHT);

		myCanvas.drawText(strText, (int) Helper.pxFromDp(ctx, 150), (int) Helper.pxFromDp(ctx, 12), pTextA2Stroke);
		myCanvas.drawText(strText, (int) Helper.pxFromDp(ctx, 150), (int) Helper.pxFromDp(ctx, 12), pTextA2);

		return myBitmap;
	}

	/**
	 * Unlike GetDateTextPaint, this places 14sp text left-aligned at x=0 with its baseline at
	 * 14dp, in the same 158x20dp size. Only the stroke paint turns on dithering.
	 */
	public static Bitmap GetDateTextPaintX2(Context ctx, String strText) {
		float cx = 0;
		Typeface roboto_regular = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Regular.ttf");

		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 158), (int) Helper.pxFromDp(ctx, 20), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pTextA2Stroke = new Paint();
		pTextA2Stroke.setAntiAlias(true);
		pTextA2Stroke.setSubpixelText(true);
		pTextA2Stroke.setDither(true);
		pTextA2Stroke.setTypeface(roboto_regular);
		pTextA2Stroke.setStyle(Paint.Style.STROKE);
		pTextA2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pTextA2Stroke.setColor(Color.DKGRAY);
		pTextA2Stroke.setTextSize((int) Helper.spToPixels(ctx, 14));
		pTextA2Stroke.setTextAlign(Paint.Align.LEFT);
		Paint pTextA2 = new Paint();
		pTextA2.setAntiAlias(true);
		pTextA2.setSubpixelText(true);
		pTextA2.setTypeface(roboto_regular);
		pTextA2.setStyle(Paint.Style.FILL);
		pTextA2.setColor(Color.WHITE);
		pTextA2.setTextSize((int) Helper.spToPixels(ctx, 14));
		pTextA2.setTextAlign(Paint.Align.LEFT);

		myCanvas.drawText(strText, cx, (int) Helper.pxFromDp(ctx, 14), pTextA2Stroke);
		myCanvas.drawText(strText, cx, (int) Helper.pxFromDp(ctx, 14), pTextA2);

		return myBitmap;
	}

	/**
	 * Draws with Roboto-Light. 18sp text is right-aligned at 150dp with its baseline at 18dp of a
	 * 20dp height.
	 */
	public static Bitmap GetWeatherTextPaint(Context ctx, String strText) {
		Typeface roboto_light = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");

		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 158), (int) Helper.pxFromDp(ctx, 20), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pTextA2Stroke = new Paint();
		pTextA2Stroke.setAntiAlias(true);
		pTextA2Stroke.setSubpixelText(true);
		pTextA2Stroke.setTypeface(roboto_light);
		pTextA2Stroke.setStyle(Paint.Style.STROKE);
		pTextA2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pTextA2Stroke.setColor(Color.DKGRAY);
		pTextA2Stroke.setTextSize((int) Helper.spToPixels(ctx, 18));
		pTextA2Stroke.setTextAlign(Paint.Align.RIGHT);
		Paint pTextA2 = new Paint();
		pTextA2.setAntiAlias(true);
		pTextA2.setSubpixelText(true);
		pTextA2.setTypeface(roboto_light);
		pTextA2.setStyle(Paint.Style.FILL);
		pTextA2.setColor(Color.WHITE);
		pTextA2.setTextSize((int) Helper.spToPixels(ctx, 18));
		pTextA2.setTextAlign(Paint.Align.RIGHT);

		// The 8dp between 150dp and the 158dp width gives the 2dp stroke room on the right.
		myCanvas.drawText(strText, (int) Helper.pxFromDp(ctx, 150), (int) Helper.pxFromDp(ctx, 18), pTextA2Stroke);
		myCanvas.drawText(strText, (int) Helper.pxFromDp(ctx, 150), (int) Helper.pxFromDp(ctx, 18), pTextA2);

		return myBitmap;
	}

	/**
	 * Keeps the 158dp width but doubles the height to 40dp, for 36sp text right-aligned at 150dp
	 * with its baseline at 36dp. The text size doubles and the width does not, so long strings
	 * lose their left part.
	 */
	public static Bitmap GetWeatherTextPaintX2(Context ctx, String strText) {
		Typeface roboto_light = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");

		Bitmap myBitmap = Bitmap.createBitmap((int) Helper.pxFromDp(ctx, 158), (int) Helper.pxFromDp(ctx, 40), Bitmap.Config.ARGB_4444);
		Canvas myCanvas = new Canvas(myBitmap);

		Paint pTextA2Stroke = new Paint();
		pTextA2Stroke.setAntiAlias(true);
		pTextA2Stroke.setSubpixelText(true);
		pTextA2Stroke.setTypeface(roboto_light);
		pTextA2Stroke.setStyle(Paint.Style.STROKE);
		pTextA2Stroke.setStrokeWidth((int) Helper.pxFromDp(ctx, 2));
		pTextA2Stroke.setColor(Color.DKGRAY);
		pTextA2Stroke.setTextSize((int) Helper.spToPixels(ctx, 36));
		pTextA2Stroke.setTextAlign(Paint.Align.RIGHT);
		Paint pTextA2 = new Paint();
		pTextA2.setAntiAlias(true);
		pTextA2.setSubpixelText(true);
		pTextA2.setTypeface(roboto_light);
		pTextA2.setStyle(Paint.Style.FILL);
		pTextA2.setColor(Color.WHITE);
		pTextA2.setTextSize((int) Helper.spToPixels(ctx, 36));
		pTextA2.setTextAlign(Paint.Align.RIGHT);

		myCanvas.drawText(strText, (int) Helper.pxFromDp(ctx, 150), (int) Helper.pxFromDp(ctx, 36), pTextA2Stroke);
		myCanvas.drawText(strText, (int) Helper.pxFromDp(ctx, 150), (int) Helper.pxFromDp(ctx, 36), pTextA2);

		return myBitmap;
	}

	/**
	 * Returns a launcher intent aimed at the first clock activity from a fixed candidate list that
	 * is installed, or null when none is found. Callers must check for null before starting it.
	 */
	public static Intent getAlarmActivity(Context ctx) {
		final PackageManager packageManager = ctx.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Each row holds a label, a package name and an activity class name; only columns 1 and 2
		// are read. Rows are tried in order, so an earlier row wins when several apps are
		// installed.
		final String[][] clockImpls = new String[][]{{"HTC", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"}, {"Standard", "com.android.deskclock", "com.android.deskclock.AlarmClock"}, {"Froyo", "com.google.android.deskclock", "com.android.deskclock.DeskClock"}, {"Motorola", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"}, {"Sony Ericsson", "com.sonyericsson.alarm", "com.sonyericsson.alarm.Alarm"}, {"Sony Ericsson", "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer"}, {"Samsung", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage",},};
		boolean foundClockImpl = false;

		for (int i = 0; i < clockImpls.length; i++) {
			final String packageName = clockImpls[i][1];
			final String className = clockImpls[i][2];
			try {
				ComponentName cn = new ComponentName(packageName, className);
				// Called only to test that the component exists. It throws NameNotFoundException
				// when the package or activity is absent, which moves on to the next row; the
				// returned info is discarded.
				packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
				intent.setComponent(cn);
				foundClockImpl = true;
				break;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed, try the next clock app
			}
		}

		// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an
		// Activity.
		if (foundClockImpl)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		else
			return null;

		return intent;
	}

	/**
	 * Haversine formula: distance in kilometres between two points given in decimal degrees, on a
	 * sphere of radius 6371 km. Example: from (0,0) to (0,1), deltaLng is 0.0174533 rad, a =
	 * sin²(0.0087266) ≈ 7.615e-5, the central angle ≈ 0.0174533, and the result ≈ 111.19 km.
	 */
	public static double HaverSineDistance(double lat1, double lng1, double lat2, double lng2) {
		// great circle distance.

		double earthRadius = 6371; // in kilometers

		// convert to radians

		double radLat1 = Math.toRadians(lat1);

		double radLng1 = Math.toRadians(lng1);

		double radLat2 = Math.toRadians(lat2);

		double radLng2 = Math.toRadians(lng2);

		double deltaLat = radLat2 - radLat1;

		double deltaLng = radLng2 - radLng1;

		// a is the square of half the chord between the points, between 0 and 1; the atan2 form
		// turns it into the central angle in radians.
		double a = Math.pow(Math.sin(deltaLat / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(deltaLng / 2), 2);

		double greatCircleDistance = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return earthRadius * greatCircleDistance;
	}

	/**
	 * A missing key reads as true, so a flag counts as on until it is stored as false.
	 */
	public static boolean getPrefBoolean(Context ctx, String prefName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(prefName, true);
	}

	/**
	 * commit writes to storage synchronously before returning, so a read right after it sees the
	 * new value.
	 */
	public static void setPrefString(Context ctx, String prefName, String strValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefName, strValue);
		editor.commit();
	}

	/**
	 * Opens an editor and writes only when the key exists; otherwise nothing happens.
	 */
	public static void removePrefString(Context ctx, String prefName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (settings.contains(prefName)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(prefName);
			editor.commit();
		}
	}

	/**
	 * Returns an empty string when the key is absent, so an unset key looks the same as a stored
	 * empty string.
	 */
	public static String getPrefString(Context ctx, String prefName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString(prefName, "");
	}

	public static void setPrefLong(Context ctx, String prefName, long longValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefName, longValue);
		editor.commit();
	}

	public static void removePrefLong(Context ctx, String prefName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (settings.contains(prefName)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(prefName);
			editor.commit();
		}
	}

	/**
	 * Returns 0 when the key is absent, the same as a stored 0.
	 */
	public static long getPrefLong(Context ctx, String prefName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getLong(prefName, 0);
	}

	/**
	 * Multiplies by display density (1.0 at 160dpi), for example 46dp at density 2.0 gives 92px.
	 * Callers cast the float to int, which truncates.
	 */
	public static float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	/**
	 * scaledDensity includes the user's font-size setting, but pxFromDp does not. With a font
	 * scale above 1, text grows while the fixed-size bitmaps above stay the same, so text can be
	 * clipped.
	 */
	public static float spToPixels(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return sp * scaledDensity;
	}

	//Holds the Doodle XML
	private static String XMLSource;

	/**
	 * Returns null until setXMLSource runs in this process; the value lives only in memory and is
	 * lost when the process ends.
	 */
	public static String getXMLSource() {
		return XMLSource;
	}

	public static void setXMLSource(String xMLSource) {
		XMLSource = xMLSource;
	}
}
