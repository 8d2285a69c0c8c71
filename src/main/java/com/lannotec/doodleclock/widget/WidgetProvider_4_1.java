/*
 * Drives a home-screen widget that shows a background image, a linked title and a temperature.
 * Each entry point (onEnabled, onUpdate and the refresh broadcast in onReceive) first rebuilds the
 * shared context, RemoteViews and component fields and pushes the default click actions. onUpdate
 * and the refresh path then start a WidgetUpdateTask. Its doInBackground returns three strings
 * (content, weather JSON, geocoder JSON), and its onPostExecute stores weather and place name in
 * preferences and picks the doodle or pattern renderer from the pref_source_type preference. The
 * renderers load the image asynchronously, push each state change through AppWidgetManager, and
 * fall back to SetDefaultActions on failure or cancel.
 */
package com.lannotec.doodleclock.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.lannotec.doodleclock.MainActivity;
import com.lannotec.doodleclock.R;
import com.lannotec.doodleclock.WidgetUpdaterService_4_1;
import com.lannotec.doodleclock.helper.ConnectionHelper;
import com.lannotec.doodleclock.helper.FileOperations;
import com.lannotec.doodleclock.helper.Helper;
import com.lannotec.doodleclock.helper.ImageLoaderConfig;
import com.lannotec.doodleclock.helper.XMLHelper;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("deprecation")
public class WidgetProvider_4_1 extends AppWidgetProvider {

	/**
	 * Broadcast action for the refresh button: SetDefaultActions builds its PendingIntent with it,
	 * and onReceive intercepts it before the base class sees the intent.
	 */
	private final static String ACTION_WIDGET_REFRESH = "com.lannotec.doodleclock.WIDGET_REFRESH";

	/**
	 * Context, views and widget component are used by every helper below, so the entry point must
	 * set them before SetDefaultActions or the task runs; onDeleted does not set them.
	 */
	private Context mContext;
	private RemoteViews remoteViews;
	private ComponentName thisWidget;
	/**
	 * Holds the latest task, so later entry points, onDeleted and the timeout can cancel it while
	 * it is still running.
	 */
	private AsyncTask<String, String, String[]> updateTask;

	/**
	 * A Handler made with no arguments binds to the looper of the thread that creates this
	 * provider; taskCancel is posted on it as a per-task timeout.
	 */
	private Handler taskCancelHandler = new Handler();
	/**
	 * Timeout body: cancelling a running AsyncTask means its onPostExecute is skipped, so the
	 * default actions are pushed here to hide the spinner and show the refresh button again.
	 */
	private Runnable taskCancel = new Runnable() {
		@Override
		public void run() {
			if (updateTask != null
					&& updateTask.getStatus() == AsyncTask.Status.RUNNING) {
				updateTask.cancel(true);
			}
			SetDefaultActions();
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.appwidget.AppWidgetProvider#onEnabled(android.content.Context )
	 */
	@Override
	public void onEnabled(Context context) {
		// Only the default click actions are installed here; no content is fetched until onUpdate
		// or a refresh broadcast.
		mContext = context;
		remoteViews = new RemoteViews(context.getApplicationContext()
				.getPackageName(), R.layout.app_widget_4_1);
		thisWidget = new ComponentName(context.getApplicationContext(),
				WidgetProvider_4_1.class);
		SetDefaultActions();
		super.onEnabled(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.appwidget.AppWidgetProvider#onDeleted(android.content.Context,
	 * int[])
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		// The widgets still placed keep their clock and updates; only the last removal ends them.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, WidgetProvider_4_1.class)).length == 0) {
			// Clearing the timestamp makes the next task treat weather as never fetched, because
			// doInBackground forces a fetch when the stored value is not above 0.
			Helper.removePrefLong(context, Helper.PREF_WEATHER_LAST_UPDATE);
			Intent intent = new Intent(context, WidgetUpdaterService_4_1.class);
			context.stopService(intent);
			// Drops a pending timeout so it cannot fire after the last widget is gone.
			taskCancelHandler.removeCallbacks(taskCancel);
			if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
				updateTask.cancel(true);
			}
		}
		super.onDeleted(context, appWidgetIds);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.appwidget.AppWidgetProvider#onUpdate(android.content.Context,
	 * android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		mContext = context;
		remoteViews = new RemoteViews(context.getApplicationContext()
				.getPackageName(), R.layout.app_widget_4_1);
		thisWidget = new ComponentName(context.getApplicationContext(),
				WidgetProvider_4_1.class);
		// Defaults go out before the task starts, so the widget can be tapped even if the download
		// never completes.
		SetDefaultActions();
		// The older task is cancelled so its onPostExecute cannot later overwrite the views set by
		// the new one.
		if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
			updateTask.cancel(true);
		}
		Intent intent = new Intent(context, WidgetUpdaterService_4_1.class);
		context.startService(intent);
		// Clears the in-memory doodle XML; for the doodle source, doInBackground reloads it from
		// the cached file anyway.
		Helper.setXMLSource(null);
		updateTask = new WidgetUpdateTask().execute();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Refresh-button path: it does the same setup as onUpdate, but it neither starts the
		// updater service nor clears the XML copy.
		if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
			mContext = context;
			remoteViews = new RemoteViews(context.getApplicationContext()
					.getPackageName(), R.layout.app_widget_4_1);
			thisWidget = new ComponentName(context.getApplicationContext(),
					WidgetProvider_4_1.class);
			SetDefaultActions();
			if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
				updateTask.cancel(true);
			}
			updateTask = new WidgetUpdateTask().execute();
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Sets the default actions. if update fails these actions are called
	 */
	@SuppressLint("InlinedApi")
	private void SetDefaultActions() {
		Intent intent = new Intent(mContext, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent refreshIntent = new Intent();
		refreshIntent.setAction(ACTION_WIDGET_REFRESH);
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
				mContext, 0, refreshIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The clock line gets a tap action only when Helper finds an alarm activity.
		Intent alarmclockIntent = Helper.getAlarmActivity(mContext);
		if (alarmclockIntent != null) {
			PendingIntent alarmclockpendingIntent = PendingIntent.getActivity(
					mContext, 0, alarmclockIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.txt_widget_line1,
					alarmclockpendingIntent);
		}
		Intent weatherIntent;
		// On API levels above 15 the weather line opens the assist action, and on older ones a web
		// search, with the query text as an extra in both cases.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			weatherIntent = new Intent(Intent.ACTION_ASSIST);
		} else {
			weatherIntent = new Intent(Intent.ACTION_WEB_SEARCH);
		}
		weatherIntent.addCategory(Intent.CATEGORY_DEFAULT);
		weatherIntent.putExtra(SearchManager.QUERY, "What is weather");

		PendingIntent weatherPendingIntent = PendingIntent.getActivity(
				mContext, 0, weatherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Hiding the spinner and showing the refresh button here is what ends the loading state
		// after a timeout, a failure or a cancel.
		remoteViews
				.setViewVisibility(R.id.progress_widget_refresh, View.GONE);
		remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.VISIBLE);
		remoteViews.setOnClickPendingIntent(R.id.img_bg_appwidget,
				pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.btn_widget_refresh,
				refreshPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.txt_widget_line4,
				weatherPendingIntent);
		// Pushes the whole RemoteViews object, so any title, bitmap or text already set on it is
		// sent again along with the actions.
		AppWidgetManager.getInstance(mContext.getApplicationContext())
				.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Parses the doodle XML, caches it, then picks one random item and shows its title, link and
	 * first image. It does nothing if the XML does not parse or holds no item.
	 */
	private void SetDoodleActions(String strXML) {
		XMLHelper xh = new XMLHelper(mContext);
		Document doc = xh.XMLFromString(strXML);
		if (doc != null && doc.getElementsByTagName("item").getLength() > 0) {
			// The doodle time and the cached file are written only after the XML parses and holds
			// an item, so a bad download never replaces the stored copy.
			Helper.setPrefLong(mContext,
					Helper.PREF_DOODLE_LAST_UPDATE,
					Calendar.getInstance().getTimeInMillis());
			FileOperations fo = new FileOperations(mContext);
			fo.writeFile(strXML, Helper.FILENAME_DOODLE_XML);
			doc.getDocumentElement().normalize();
			NodeList nodes = doc.getElementsByTagName("item");
			Random random = new Random();
			// The guard above ensures at least one item, so the bound is positive; with 5 items
			// the index falls in 0 to 4.
			int randomIndex = random.nextInt(nodes.getLength());
			String strDesc = xh.getValue((Element) nodes.item(randomIndex),
					"description");
			String strTitle = xh.getValue((Element) nodes.item(randomIndex),
					"title");
			String strUrl = xh.getValue((Element) nodes.item(randomIndex),
					"link");
			// The item description is HTML, and only its first img tag is used for the background.
			org.jsoup.nodes.Document jdoc = Jsoup.parse(strDesc);
			org.jsoup.nodes.Element image = jdoc.select("img").first();
			if (image != null) {
				String doodleImageUrl = image.attr("src");
				doodleImageUrl = doodleImageUrl.replaceFirst("^//", "https://");
				// The loader is initialised with the doodle config before each load; the pattern
				// path initialises it with its own config.
				ImageLoader.getInstance().init(
						ImageLoaderConfig.GetConfig(mContext));
				ImageLoader.getInstance().loadImage(doodleImageUrl,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// Shows the spinner and hides the refresh button while the image
								// downloads.
								remoteViews.setViewVisibility(
										R.id.progress_widget_refresh,
										View.VISIBLE);
								remoteViews.setViewVisibility(
										R.id.btn_widget_refresh, View.GONE);
								AppWidgetManager
										.getInstance(
												mContext.getApplicationContext())
										.updateAppWidget(thisWidget,
												remoteViews);
								super.onLoadingStarted(imageUri, view);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								remoteViews.setViewVisibility(
										R.id.progress_widget_refresh, View.GONE);
								remoteViews.setViewVisibility(
										R.id.btn_widget_refresh, View.VISIBLE);
								remoteViews.setImageViewBitmap(
										R.id.img_bg_appwidget, loadedImage);

								AppWidgetManager
										.getInstance(
												mContext.getApplicationContext())
										.updateAppWidget(thisWidget,
												remoteViews);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

								// Failure falls back to the defaults, which hide the spinner; the
								// title and link set below still reach the widget.
								SetDefaultActions();
								super.onLoadingFailed(imageUri, view,
										failReason);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

								SetDefaultActions();

								super.onLoadingCancelled(imageUri, view);
							}

						});
			} else {
				SetDefaultActions();
			}

			// The title line opens the item's link. This runs as soon as loadImage returns, so the
			// title can appear before the image finishes.
			Intent gotourlIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(strUrl));
			PendingIntent gotoUrlpendingIntent = PendingIntent.getActivity(
					mContext, 0, gotourlIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setTextViewText(R.id.txt_widget_line2, strTitle);
			remoteViews.setOnClickPendingIntent(R.id.txt_widget_line2,
					gotoUrlpendingIntent);
			AppWidgetManager.getInstance(mContext.getApplicationContext())
					.updateAppWidget(thisWidget, remoteViews);
		}
	}

	/**
	 * Uses only the first entry of the pattern JSON array. If the text is not an array or title,
	 * url or imageUrl is missing, it returns early and the defaults pushed by onPostExecute stay.
	 */
	private void setPatternActions(String strJSON) {
		String strTitle;
		String strContentUrl;
		String strImageUrl;
		try {
			JSONArray ja = new JSONArray(strJSON);
			strTitle = ja.getJSONObject(0).getString("title");
			strContentUrl = ja.getJSONObject(0).getString("url");
			strImageUrl = ja.getJSONObject(0).getString("imageUrl");
		} catch (JSONException e) {
			return;
		}
		// An empty image URL shows the defaults, but the title and link below are still set.
		if (strImageUrl != null && !strImageUrl.equals("")) {
			ImageLoader.getInstance().init(
					ImageLoaderConfig.GetConfigForPattern(mContext));
			ImageLoader.getInstance().loadImage(strImageUrl,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							remoteViews.setViewVisibility(
									R.id.progress_widget_refresh, View.VISIBLE);
							remoteViews.setViewVisibility(
									R.id.btn_widget_refresh, View.GONE);
							AppWidgetManager.getInstance(
									mContext.getApplicationContext())
									.updateAppWidget(thisWidget, remoteViews);
							super.onLoadingStarted(imageUri, view);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							remoteViews.setViewVisibility(
									R.id.progress_widget_refresh, View.GONE);
							remoteViews.setViewVisibility(
									R.id.btn_widget_refresh, View.VISIBLE);
							// Pattern images are passed through Helper.GetPatternBitmap before
							// display, unlike doodles which are shown as loaded.
							remoteViews
									.setImageViewBitmap(
											R.id.img_bg_appwidget,
											Helper.GetPatternBitmap(mContext,
													loadedImage));

							AppWidgetManager.getInstance(
									mContext.getApplicationContext())
									.updateAppWidget(thisWidget, remoteViews);
						}

						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							SetDefaultActions();
							super.onLoadingFailed(imageUri, view, failReason);
						}

						public void onLoadingCancelled(String imageUri,
								View view) {
							SetDefaultActions();

							super.onLoadingCancelled(imageUri, view);
						}
					});
		} else {
			SetDefaultActions();
		}

		Intent gotourlIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(strContentUrl));
		PendingIntent gotoUrlpendingIntent = PendingIntent.getActivity(mContext,
				0, gotourlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setTextViewText(R.id.txt_widget_line2, strTitle);
		remoteViews.setOnClickPendingIntent(R.id.txt_widget_line2,
				gotoUrlpendingIntent);
		AppWidgetManager.getInstance(mContext.getApplicationContext())
				.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Copies the first current_condition entry into preferences, e.g. temp_C of 21 is stored as
	 * 21°C. The timestamp is written last, so a JSON error leaves it unchanged and weather counts
	 * as due again on the next run.
	 */
	private void setWeatherActions(String strJSON) {
		try {
			JSONArray joCurrentCondition = new JSONObject(strJSON)
					.getJSONObject("data").getJSONArray("current_condition");
			Helper.setPrefString(
					mContext,
					Helper.PREF_TEMPC,
					joCurrentCondition.getJSONObject(0).getString("temp_C")
							+ "°C");
			Helper.setPrefString(
					mContext,
					Helper.PREF_TEMPF,
					joCurrentCondition.getJSONObject(0).getString("temp_F")
							+ "°F");
			Helper.setPrefString(mContext,
					Helper.PREF_WEATHER_CODE, joCurrentCondition
							.getJSONObject(0).getString("weatherCode"));
			Helper.setPrefString(
					mContext,
					Helper.PREF_WEATHER_CONDITION,
					joCurrentCondition.getJSONObject(0)
							.getJSONArray("weatherDesc").getJSONObject(0)
							.getString("value"));
			Helper.setPrefLong(mContext, Helper.PREF_WEATHER_LAST_UPDATE,
					Calendar.getInstance().getTimeInMillis());
		} catch (JSONException e) {
		}
	}

	/**
	 * Runs one refresh. doInBackground fetches content and, when due, weather and geocoder data;
	 * onPostExecute applies them on the main thread.
	 */
	private class WidgetUpdateTask extends AsyncTask<String, String, String[]> {
		/**
		 * Last known location, read in doInBackground; it stays null when no suitable provider is
		 * enabled or the provider has no last fix.
		 */
		Location loc = null;

		@Override
		protected void onPreExecute() {
			taskCancelHandler.removeCallbacks(taskCancel);
			// Restarts the 40,000 ms timeout; if the task is still running 40 seconds later,
			// taskCancel cancels it.
			taskCancelHandler.postDelayed(taskCancel, 40000);
			super.onPreExecute();
		}

		@Override
		@SuppressLint("InlinedApi")
		protected void onPostExecute(String[] result) {
			// Cancels the timeout first so it cannot later reset the views of a finished refresh.
			taskCancelHandler.removeCallbacks(taskCancel);
			// Defaults go on first, and the renderers below then replace the image and title.
			SetDefaultActions();
			// Each slot is used only when it is non-empty and free of the ERR: marker; weather is
			// stored before the content is rendered.
			if (!result[1].contains("ERR:") && !result[1].equals("")) {
				setWeatherActions(result[1]);
			}
			if (!result[0].contains("ERR:") && !result[0].equals("")) {
				String strValue = Helper.getPrefString(mContext,
						"pref_source_type");
				if (strValue.equals("")) {
					strValue = "0";
				}
				// A value of 0 or an unset preference renders a doodle, 1 renders a pattern, and
				// any other number renders a doodle.
				switch (Integer.parseInt(strValue)) {
				case 0:// doodle
					SetDoodleActions(result[0]);
					break;
				case 1:// pattern
					setPatternActions(result[0]);
					break;
				default: // Go Default
					SetDoodleActions(result[0]);
					break;
				}
			}

			if (!result[2].contains("ERR:") && !result[2].equals("")) {
				try {
					// The place name is the short_name of the third address component of the first
					// result; if that path is missing, an empty name is stored instead.
					JSONArray joadress = new JSONObject(result[2])
							.getJSONArray("results").getJSONObject(0)
							.getJSONArray("address_components");
					Helper.setPrefString(mContext,
							Helper.PREF_LOCATION_NAME,
							joadress.getJSONObject(2).getString("short_name"));
				} catch (JSONException e) {
					Helper.setPrefString(mContext,
							Helper.PREF_LOCATION_NAME, "");
				}
			}
			// The temperature is read back from preferences, not from this run's response, so the
			// last stored value shows when weather was skipped or failed to parse.
			String strTemp;
			if (Helper.getPrefBoolean(mContext,
					"pref_weather_use_metrics")) {
				strTemp = Helper.getPrefString(mContext,
						Helper.PREF_TEMPC);
			} else {
				strTemp = Helper.getPrefString(mContext,
						Helper.PREF_TEMPF);
			}
			// The weather line is drawn by Helper as a bitmap, so it is set as an image rather
			// than as text.
			remoteViews.setImageViewBitmap(R.id.txt_widget_line4,
					Helper.GetWeatherTextPaint(mContext, strTemp));
			AppWidgetManager.getInstance(mContext.getApplicationContext())
					.updateAppWidget(thisWidget, remoteViews);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// Shows the spinner before any network work starts.
			remoteViews.setViewVisibility(R.id.progress_widget_refresh,
					View.VISIBLE);
			remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.GONE);
			AppWidgetManager.getInstance(mContext.getApplicationContext())
					.updateAppWidget(thisWidget, remoteViews);
			String strXML = "";
			String strWeatherJson = "";
			String strGeocoderJson = "";
			String strValue = Helper.getPrefString(mContext,
					"pref_source_type");
			if (strValue.equals("")) {
				strValue = "0";
			}
			LocationManager lm = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			// Coarse accuracy with cost allowed; getBestProvider with true considers only enabled
			// providers and returns null when none fits.
			final Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setCostAllowed(true);
			String providerName = lm.getBestProvider(criteria, true);
			if (providerName != null) {
				loc = lm.getLastKnownLocation(providerName);
			}
			boolean isWeatherUpdateRequired = false;
			long lastUpdate = Helper.getPrefLong(mContext,
					Helper.PREF_WEATHER_LAST_UPDATE);
			// A stored time of 0 or less means weather was never fetched or was reset, so a fetch
			// is forced.
			if (lastUpdate > 0) {
				// weather is refreshed at most every three hours
				lastUpdate = lastUpdate + 10800000L;
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if (lastUpdate <= currentTime) {
					isWeatherUpdateRequired = true;

				} else {
					String lastLocation = Helper.getPrefString(mContext,
							Helper.PREF_LAST_LOCATION);
					// Within the three hours a fetch is still forced when the device has moved
					// more than 5 km from the location stored at the last
					// fetch, which is saved as "lat,lng".
					if (!lastLocation.equals("") && loc != null) {
						// A stored value such as 48.1,11.5 yields lat1 48.1 and lng1 11.5.
						double lat1 = Double.parseDouble((lastLocation
								.split(","))[0]);
						double lng1 = Double.parseDouble((lastLocation
								.split(","))[1]);
						double distance = Helper.HaverSineDistance(lat1, lng1,
								loc.getLatitude(), loc.getLongitude());
						if (distance > 5) {
							isWeatherUpdateRequired = true;

						}
					}
				}
			} else {
				isWeatherUpdateRequired = true;

			}
			switch (Integer.parseInt(strValue)) {
			case 0:// doodle
				FileOperations fo = new FileOperations(mContext);
				
				// The cached doodle file is loaded first but dropped whenever weather is due, so
				// the doodle list is downloaded again on the same schedule as the weather.
				Helper.setXMLSource(fo.readFile(Helper.FILENAME_DOODLE_XML));
				if (isWeatherUpdateRequired) {
					Helper.setXMLSource(null);
				}
				if (Helper.getXMLSource() != null) {
					strXML = Helper.getXMLSource();
				} else {
					String posterServiceUrl = "https://www.google.com/doodles/doodles.xml";
					ConnectionHelper ch = new ConnectionHelper();
					strXML = ch.GetStringFromUrl(posterServiceUrl);
					Helper.setXMLSource(strXML);
				}
				break;
			case 1:// pattern
				// Patterns are downloaded on every run, with no file cache.
				String posterServiceUrl = "https://www.colourlovers.com/api/patterns/random?format=json";
				ConnectionHelper ch = new ConnectionHelper();
				strXML = ch.GetStringFromUrl(posterServiceUrl);
				break;
			// Any other source value fetches nothing; the empty content string is then skipped by
			// onPostExecute.
			default: // Go Default
				break;
			}
			if (isWeatherUpdateRequired) {
				if (loc != null) {
					// Latitude and longitude are joined with %2C, the URL-encoded comma, to form
					// the q parameter.
					String WeatherApiUrl = String
							.format("https://api.worldweatheronline.com/free/v1/weather.ashx?q=%1$s&format=json&num_of_days=1&key=YOUR_API_KEY",
									loc.getLatitude() + "%2C"
											+ loc.getLongitude());
					ConnectionHelper ch = new ConnectionHelper();
					strWeatherJson = ch.GetStringFromUrl(WeatherApiUrl);
					// The location is stored before the response is checked, so the 5 km
					// movement test compares against the last attempted fetch, not the last
					// successful one.
					Helper.setPrefString(
							mContext,
							Helper.PREF_LAST_LOCATION,
							loc.getLatitude() + "," + loc.getLongitude());
					String GeocoderApiUrl = String.format(
							"https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$s,%2$s&sensor=false",
							loc.getLatitude(), loc.getLongitude());
					strGeocoderJson = ch.GetStringFromUrl(GeocoderApiUrl);
				} else {
					// With no location, every weather preference is blanked and the timestamp set
					// to 0. The next run therefore tries again, and onPostExecute draws an empty
					// temperature.
					Helper.setPrefString(mContext,
							Helper.PREF_TEMPC, "");
					Helper.setPrefString(mContext,
							Helper.PREF_TEMPF, "");
					Helper.setPrefString(mContext,
							Helper.PREF_WEATHER_CODE, "");
					Helper.setPrefString(mContext,
							Helper.PREF_WEATHER_CONDITION, "");
					Helper.setPrefLong(mContext,
							Helper.PREF_WEATHER_LAST_UPDATE, 0);
				}
			}
			// onPostExecute reads content at index 0, weather at 1 and geocoder at 2; empty
			// strings mark slots that were not fetched.
			return new String[] { strXML, strWeatherJson, strGeocoderJson };
		}

	}
}
