/*
 * Runs a home-screen app widget that shows a background image from a doodle XML feed or a pattern
 * JSON feed, plus the current weather and a place name. Each refresh, from onUpdate or the refresh
 * broadcast, rebuilds the shared RemoteViews and ComponentName, cancels any running task and
 * starts a new WidgetUpdateTask. Its doInBackground fetches the feed, weather and geocoder text
 * into a three-element array. onPostExecute parses that array, stores weather and place in
 * preferences and redraws the text lines, while image loads finish later in listeners that push
 * the views again. A 40-second handler timeout cancels a stalled task and restores the default
 * click actions.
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
import android.graphics.Color;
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
import com.lannotec.doodleclock.WidgetUpdaterService_4_2;
import com.lannotec.doodleclock.helper.ConnectionHelper;
import com.lannotec.doodleclock.helper.FileOperations;
import com.lannotec.doodleclock.helper.Helper;
import com.lannotec.doodleclock.helper.ImageLoaderConfig;
import com.lannotec.doodleclock.helper.TextPainter;
import com.lannotec.doodleclock.helper.WeatherIconItem;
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

public class WidgetProvider_4_2  extends AppWidgetProvider {

	/**
	 * Custom action used both by the refresh button's broadcast PendingIntent and by the match in
	 * onReceive, so the two must stay equal.
	 */
	private static final String ACTION_WIDGET_REFRESH = "com.lannotec.doodleclock.WIDGET_REFRESH";
	/**
	 * Posts the timeout runnable; onPreExecute arms it and onPostExecute and onDeleted disarm it.
	 */
	private Handler taskCancelHandler = new Handler();
	/**
	 * Shared by every callback, the task and the image listeners; it is reassigned on each
	 * refresh, so later listener callbacks write to whichever instance is current.
	 */
	private RemoteViews remoteViews;
	private ComponentName thisWidget;
	private AsyncTask<String, String, String[]> updateTask;
	/**
	 * Set in onEnabled, onUpdate and onReceive before SetDefaultActions or a task runs, because
	 * both read it together with remoteViews and thisWidget.
	 */
	private Context mContext;
		
	/**
	 * Timeout action: stops a task still running after the delay and puts back the refresh button
	 * and click targets.
	 */
	private Runnable taskCancel = new Runnable() {		
		@Override
		public void run() {
			if(updateTask!=null && updateTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				updateTask.cancel(true);
			}
			SetDefaultActions();
		}
	};
	
	/**
	 * Fetches on a background thread and applies results on the main thread; the params are not
	 * read.
	 */
	private class WidgetUpdateTask extends AsyncTask<String, String, String[]> {

		/**
		 * Last known position from the best enabled coarse provider; it stays null when no
		 * provider is enabled or none has a fix.
		 */
		Location loc = null;
		
		@Override
        protected void onPreExecute() {
			// Removing first keeps at most one pending timeout when tasks are restarted quickly;
			// 40000 ms is 40 seconds.
			taskCancelHandler.removeCallbacks(taskCancel);
			taskCancelHandler.postDelayed(taskCancel, 40000);
            super.onPreExecute();
        }
		
        @Override
        @SuppressLint("InlinedApi")
        protected void onPostExecute(String[] result) {
                       
        	// The task has finished, so the timeout must not fire and reset the views afterwards.
        	taskCancelHandler.removeCallbacks(taskCancel);
        	// Resets the click targets and hides the progress spinner before the new content is
        	// layered on top.
        	SetDefaultActions();
        	
        	// Index 1 is the weather JSON, 0 the feed and 2 the geocoder JSON; an empty string
        	// means it was not fetched and any text holding "ERR:" is skipped.
        	if(!result[1].contains("ERR:") && !result[1].equals("")){
        		// Weather is parsed first so the temperature and code preferences read further
        		// down already hold the new values.
        		setWeatherActions(result[1]);
        	}
        	if(!result[0].contains("ERR:") && !result[0].equals("")){
        		
        		String strValue = Helper.getPrefString(mContext, "pref_source_type");
        		if(strValue.equals("")){
        			strValue="0";
        		}
    			// Source 0 is the doodle feed and 1 the pattern feed; any other number also goes
    			// to the doodle parser.
    			switch (Integer.parseInt(strValue)) {
				case 0:
					SetDoodleActions(result[0]);
					break;
				case 1:
					setPatternActions(result[0]);
					break;
				default:
					SetDoodleActions(result[0]);
					break;
				}
        	}
        	if(!result[2].contains("ERR:") && !result[2].equals("")){
        		try{
        			// Takes the third address component of the first geocoder result as the place
        			// name; a missing key or fewer than three components throws, and the name is
        			// cleared.
        			JSONObject jObject = new JSONObject(result[2]);
        			JSONArray joadress = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
        			Helper.setPrefString(mContext, Helper.PREF_LOCATION_NAME,joadress.getJSONObject(2).getString("short_name"));
        		}catch(JSONException e){
        			Helper.setPrefString(mContext, Helper.PREF_LOCATION_NAME,"");
        	    }
        	}
					
        	String strTemp = "";
        	
        	// Both temperature strings already carry their unit suffix from setWeatherActions, so
        	// only the choice of string is made here.
        	if(Helper.getPrefBoolean(mContext, "pref_weather_use_metrics")){
        		strTemp=Helper.getPrefString(mContext, Helper.PREF_TEMPC);
        	}else{
        		strTemp=Helper.getPrefString(mContext, Helper.PREF_TEMPF);
        	}
        	
        	
        	WeatherIconItem witm = new WeatherIconItem(mContext);
        	// An empty or unknown code can yield no bitmap, in which case the icon view is left
        	// untouched in this RemoteViews.
        	Bitmap bmpIcon = witm.getIcon(Helper.getPrefString(mContext, Helper.PREF_WEATHER_CODE));
        	if(bmpIcon != null){
        		remoteViews.setImageViewBitmap(R.id.txt_widget_line3,bmpIcon);
        	}
        	
        	// Text is drawn into a bitmap at size 42 rather than set as text.
        	remoteViews.setImageViewBitmap(R.id.txt_widget_line4,TextPainter.getTextRegular(mContext, strTemp, Color.WHITE, 42));
        	// Looks up the string resource "str_" + weather code; an empty or unknown code has none
        	// and shows no condition.
        	int conditionId = mContext.getResources().getIdentifier("str_"+Helper.getPrefString(mContext, Helper.PREF_WEATHER_CODE), "string",mContext.getPackageName());
        	remoteViews.setImageViewBitmap(R.id.txt_widget_line6,TextPainter.getTextBold(mContext,conditionId == 0 ? "" : mContext.getString(conditionId), Color.WHITE, 14));
        	// Place name comes from preferences, so it may be stale or empty when no geocoder
        	// result arrived this run.
        	remoteViews.setImageViewBitmap(R.id.txt_widget_line7,TextPainter.getTextRegular(mContext, Helper.getPrefString(mContext, Helper.PREF_LOCATION_NAME), Color.WHITE, 14));
        	
        	AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
        	
        }
                
        @Override
        protected String[] doInBackground(String... params) {
        	
        	
			// Shows the spinner right away from the worker thread; the change only appears after
			// updateAppWidget is called.
			remoteViews.setViewVisibility(R.id.progress_widget_refresh, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.GONE);
			
			AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
			
			String strXML="";
			String strWeatherJson="";
			String strGeocoderJson="";
			String strValue = Helper.getPrefString(mContext, "pref_source_type");
			
    		if(strValue.equals("")){
    			strValue="0";
    		}
			
    		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); 
			Criteria criteria = new Criteria();
	        // Coarse accuracy with cost allowed, and getBestProvider(..., true) returns only an
	        // enabled provider; no fresh fix is requested, only the cached one is read.
	        criteria.setAccuracy( Criteria.ACCURACY_COARSE);
	        criteria.setCostAllowed(true);
	        String providerName = lm.getBestProvider(criteria, true);
	        
	        if (providerName!=null) {            
			     loc = lm.getLastKnownLocation(providerName);
			}
	        
	        boolean isWeatherUpdateRequired = false;
	        
	        // Weather is refreshed after three hours, or sooner when the location has moved far enough
	        long lastUpdate = Helper.getPrefLong(mContext, Helper.PREF_WEATHER_LAST_UPDATE);
	        // 180 * 60 * 1000 is 10,800,000 ms, so an update saved at time t is due once the
	        // current time reaches t + 10,800,000.
	        if(lastUpdate>0){
	        	lastUpdate += (180 * 60 * 1000);
	        	
	        	long currentTime = Calendar.getInstance().getTimeInMillis();
	        	if(lastUpdate<=currentTime){
	        		isWeatherUpdateRequired = true;
	        	}else{

	        		String lastLocation = Helper.getPrefString(mContext, Helper.PREF_LAST_LOCATION);
	        		// The saved position has the form "lat,lng", as written after the weather
	        		// fetch, so index 0 is latitude and 1 longitude.
	        		if(!lastLocation.equals("") && loc!=null ){
	        			double lat1 = Double.parseDouble(lastLocation.split(",")[0]);
	        			double lng1 = Double.parseDouble(lastLocation.split(",")[1]);
	        			double distance = Helper.HaverSineDistance(lat1, lng1, loc.getLatitude(), loc.getLongitude());
	        			// HaverSineDistance returns kilometres. Moving
	        			// more than 5 km from the last fetch position refreshes the weather early.
	        			if(distance>5){
	        				isWeatherUpdateRequired=true;
	        			}
	        		}
	        		
	        	}
	        }else{
	        	// A zero or missing timestamp forces a fetch, as after onEnabled, onDeleted or a
	        	// run without location.
	        	isWeatherUpdateRequired = true;
	        }
			
			switch (Integer.parseInt(strValue)) {
			case 0:
			{
				FileOperations fo =new FileOperations(mContext);
				// Reads the cached feed file, but a due weather update drops the cache so the
				// doodle feed is refetched on the same schedule.
				Helper.setXMLSource(fo.readFile(Helper.FILENAME_DOODLE_XML));
				if(isWeatherUpdateRequired){
					Helper.setXMLSource(null);
				}
				
				// Downloads the feed only when no cached text remains and keeps it in Helper's
				// in-memory source.
				if(Helper.getXMLSource()==null){
					String posterServiceUrl = Helper.DOODLE_XML_SOURCE;
					  ConnectionHelper ch = new ConnectionHelper();
					  strXML = ch.GetStringFromUrl(posterServiceUrl);
					  Helper.setXMLSource(strXML);
				}else{
					strXML = Helper.getXMLSource();
				}
				break;
			}
			case 1:
			{
				// The pattern feed has no cache and is downloaded on every run.
				String posterServiceUrl = Helper.PATTERN_JSON_SOURCE;
				  ConnectionHelper ch = new ConnectionHelper();
				  strXML = ch.GetStringFromUrl(posterServiceUrl);
				break;
			}
			default:
				// Any other source type leaves the feed text empty, so onPostExecute skips the
				// image.
				break;
			}
			
				
			if(isWeatherUpdateRequired){
				if(loc!=null){
					// "%2C" is the URL-encoded comma joining latitude and longitude inside the
					// weather API URL.
					String weatherApiUrl = String.format(Helper.WEATHER_API_URL, loc.getLatitude()+"%2C"+loc.getLongitude());
					ConnectionHelper ch = new ConnectionHelper();
					strWeatherJson = ch.GetStringFromUrl(weatherApiUrl);
					
					// This position becomes the reference for the 5 km check on later runs.
					Helper.setPrefString(mContext, Helper.PREF_LAST_LOCATION, loc.getLatitude() + ","+loc.getLongitude());
					
					String geocoderApiUrl = String.format(Helper.GOOGLE_GEOCODER_API_URL, loc.getLatitude(),loc.getLongitude());
					strGeocoderJson = ch.GetStringFromUrl(geocoderApiUrl);
					
				}else{
					// Without a location, the stored weather is cleared and the timestamp reset to
					// 0, so the widget shows no temperature and the next run tries again.
					Helper.setPrefString(mContext, Helper.PREF_TEMPC, "");
		        	Helper.setPrefString(mContext, Helper.PREF_TEMPF, "");
		        	Helper.setPrefString(mContext, Helper.PREF_WEATHER_CODE, "");
		        	Helper.setPrefString(mContext, Helper.PREF_WEATHER_CONDITION, "");
		        	Helper.setPrefLong(mContext, Helper.PREF_WEATHER_LAST_UPDATE, 0);
				}
			}
			// The order feed, weather, geocoder is the one onPostExecute indexes into.
			return new String[]{strXML,strWeatherJson, strGeocoderJson};
        }

}
	
	@Override
    public void onEnabled(Context context) {
		
		// Fields are set before SetDefaultActions, which reads all three.
		mContext = context;
		remoteViews= new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget_4_2);
		thisWidget = new ComponentName(context.getApplicationContext(), WidgetProvider_4_2.class);
		// Clearing the timestamp makes the first task fetch weather regardless of earlier data.
		Helper.removePrefLong(mContext, Helper.PREF_WEATHER_LAST_UPDATE);
		SetDefaultActions();
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	// The widgets still placed keep their clock and updates; only the last removal ends them.
    	if(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider_4_2.class)).length == 0){
	        // The timestamp is cleared so a widget placed later fetches weather at once.
	        Helper.removePrefLong(context, Helper.PREF_WEATHER_LAST_UPDATE);
	        Intent intent = new Intent(context, WidgetUpdaterService_4_2.class);
		    context.stopService(intent);	    

		    // Nothing remains to update, so the pending timeout and any running task are dropped
		    // too.
		    taskCancelHandler.removeCallbacks(taskCancel);
		    if(updateTask!=null && updateTask.getStatus() == AsyncTask.Status.RUNNING)
			{
		    	updateTask.cancel(true);
			}
    	}
	  
	    
        super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	    	
    	mContext = context;

		// A fresh RemoteViews each time means values from earlier refreshes are not carried over
		// unless redrawn.
		remoteViews= new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget_4_2);
		thisWidget = new ComponentName(context.getApplicationContext(), WidgetProvider_4_2.class);
    	
    	SetDefaultActions();

    	// Only one task should write to the shared views, so a running one is cancelled before the
    	// new start.
    	if(updateTask!=null && updateTask.getStatus() == AsyncTask.Status.RUNNING)
		{
    		updateTask.cancel(true);
		}
    	
    	// Starts the updater service on every update; onDeleted stops it once no widget remains.
    	Intent intent = new Intent(context, WidgetUpdaterService_4_2.class);
	    context.startService(intent);
	    
	    // Clears the in-memory feed, though doInBackground reloads it from the cached file.
	    Helper.setXMLSource(null);
	    
    	updateTask = new WidgetUpdateTask().execute();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
		// Handles only the refresh button's action; it repeats the refresh steps of onUpdate but
		// does not start the service.
		if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
			
			mContext = context;

			remoteViews= new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget_4_2);
			thisWidget = new ComponentName(context.getApplicationContext(), WidgetProvider_4_2.class);
			
			SetDefaultActions();
			
			if(updateTask!=null && updateTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				updateTask.cancel(true);
			}
			
			updateTask = new WidgetUpdateTask().execute();

		}else{
    		// Every other broadcast goes to the base class, which dispatches to onUpdate,
    		// onEnabled and onDeleted.
    		super.onReceive(context, intent);
    	}    	
    }
    
    
    /**
     * Binds the default click targets, shows the refresh button instead of the spinner and pushes
     * the views; it is called before content is applied and whenever a load fails.
     */
    @SuppressLint("InlinedApi")
	private void SetDefaultActions(){
    	
    	Intent intent = new Intent(mContext, MainActivity.class);
		// All PendingIntents here use request code 0 and are told apart by their intent's action,
		// data and component; FLAG_UPDATE_CURRENT replaces the extras of a matching one.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Broadcast carries only the custom action, which onReceive matches.
		Intent refreshIntent = new Intent();
		refreshIntent.setAction(ACTION_WIDGET_REFRESH);
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(mContext, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		Intent alarmclockIntent = Helper.getAlarmActivity(mContext);
		// The clock line is made clickable only when the helper finds an alarm activity.
		if(alarmclockIntent!=null){
			PendingIntent alarmclockpendingIntent = PendingIntent.getActivity(mContext, 0, alarmclockIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.txt_widget_line1, alarmclockpendingIntent);
		}
		
		Intent weatherIntent;
		// Above API level 15 the assist action is used, otherwise a web search; both carry the
		// same query extra.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			weatherIntent = new Intent(Intent.ACTION_ASSIST);
		}else{
			weatherIntent = new Intent(Intent.ACTION_WEB_SEARCH);
		}
		
		weatherIntent.addCategory(Intent.CATEGORY_DEFAULT);
		weatherIntent.putExtra(SearchManager.QUERY, "What is weather");
		PendingIntent weatherPendingIntent = PendingIntent.getActivity(mContext, 0, weatherIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		
		remoteViews.setViewVisibility(R.id.progress_widget_refresh, View.GONE);
		remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.VISIBLE);
		
		remoteViews.setOnClickPendingIntent(R.id.img_bg_appwidget, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.btn_widget_refresh, refreshPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.txt_widget_line4, weatherPendingIntent);
		AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
    }
    
    /**
     * Parses the doodle feed, caches it to file, picks one random item and shows its title, link
     * and image. Nothing changes if the XML does not parse or holds no item.
     */
    private void SetDoodleActions(String strXML){
    	
    	XMLHelper xh = new XMLHelper(mContext);
		
		Document doc = xh.XMLFromString(strXML);
		// A feed without items is not cached and leaves the widget as it is.
		if (doc != null && doc.getElementsByTagName("item").getLength() > 0) {
			
			// Timestamp and file cache are written only for a feed that holds at least one item.
			Helper.setPrefLong(mContext, Helper.PREF_DOODLE_LAST_UPDATE, Calendar.getInstance().getTimeInMillis());
			
			FileOperations fo =new FileOperations(mContext);
			fo.writeFile(strXML, Helper.FILENAME_DOODLE_XML);
				                        
			doc.getDocumentElement().normalize();
		    NodeList nodes = doc.getElementsByTagName("item");
		    
		    Random random = new Random();

			// nextInt returns 0 to length - 1, so with 5 items the index is 0 to 4; the item check
			// above keeps length above zero.
			int randomIndex = random.nextInt(nodes.getLength());
		    
			String strDesc = xh.getValue((Element) nodes.item(randomIndex), "description");
			
			String strTitle = xh.getValue((Element) nodes.item(randomIndex), "title");
			
			String strUrl = xh.getValue((Element) nodes.item(randomIndex), "link");
			
		    
			org.jsoup.nodes.Document jdoc = Jsoup.parse(strDesc);
		    org.jsoup.nodes.Element image = jdoc.select("img").first();
		    
		    if(image!=null && isWebUrl(image.attr("src").replaceFirst("^//", "http://"))){
		    	
		    	String doodleImageUrl = image.attr("src");
		    	doodleImageUrl = doodleImageUrl.replaceFirst("^//", "http://");
		    	
		    	
		    	// Configures the shared loader before each load; the callbacks below run after
		    	// this method has returned.
		    	ImageLoader.getInstance().init(ImageLoaderConfig.GetConfig(mContext));
		    	ImageLoader.getInstance().loadImage(doodleImageUrl, new SimpleImageLoadingListener(){
		            @Override
		            public void onLoadingStarted(String imageUri, View view) {
		            	remoteViews.setViewVisibility(R.id.progress_widget_refresh, View.VISIBLE);
		        		remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.GONE);
		        		
		        		AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
		                super.onLoadingStarted(imageUri, view);
		            }
		            @Override
		        	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		            	remoteViews.setViewVisibility(R.id.progress_widget_refresh, View.GONE);
		        		remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.VISIBLE);
		        		// Puts the downloaded bitmap in as the background and restores the refresh
		        		// button.
		        		remoteViews.setImageViewBitmap(R.id.img_bg_appwidget,loadedImage);
		        		
		        		AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
		        	}
		        	@Override
		            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		        		SetDefaultActions();
		        		super.onLoadingFailed(imageUri, view, failReason);
		            	
		        	}
		        	@Override
		            public void onLoadingCancelled(String imageUri, View view) {
		            	SetDefaultActions();
		            	super.onLoadingCancelled(imageUri, view);
		        	}
			    });
		    }else{
		    	// Without a usable image, the defaults are restored while the title is still set
		    	// below.
		    	SetDefaultActions();
		    }
		    
			remoteViews.setTextViewText(R.id.txt_widget_line2,strTitle);
			
			// The title opens the link only for http or https URLs; otherwise it keeps no click
			// action from this refresh.
			if(isWebUrl(strUrl)){
				Intent gotourlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				PendingIntent gotoUrlpendingIntent = PendingIntent.getActivity(mContext, 0, gotourlIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.txt_widget_line2, gotoUrlpendingIntent);
			}
			
			AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
		}
    }
    
    /**
     * Shows the first entry of the pattern JSON array; if any of title, url or imageUrl is missing
     * the method returns and nothing changes.
     */
    private void setPatternActions(String strJSON){
    	
    
    	String strImageUrl="";
    	String strTitle = "";
    	String strContentUrl = "";
    	
    	try{
    		JSONArray ja = new JSONArray(strJSON);
    		strTitle = ja.getJSONObject(0).getString("title");
    		strContentUrl = ja.getJSONObject(0).getString("url");
    	
    		strImageUrl = ja.getJSONObject(0).getString("imageUrl");
    		
    	}catch(JSONException e){
	        return;
	    }
    	    	
    	
    	if(strImageUrl!=null && !strImageUrl.equals("") && isWebUrl(strImageUrl)){
    		
    		// Uses a separate loader configuration for patterns before loading.
    		ImageLoader.getInstance().init(ImageLoaderConfig.GetConfigForPattern(mContext));
	    	ImageLoader.getInstance().loadImage(strImageUrl, new SimpleImageLoadingListener(){
	            @Override
	            public void onLoadingStarted(String imageUri, View view) {
	            	remoteViews.setViewVisibility(R.id.progress_widget_refresh, View.VISIBLE);
	        		remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.GONE);
	        		
	        		AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
	                super.onLoadingStarted(imageUri, view);
	            }
	            @Override
	        	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            	remoteViews.setViewVisibility(R.id.progress_widget_refresh, View.GONE);
	        		remoteViews.setViewVisibility(R.id.btn_widget_refresh, View.VISIBLE);
	        		// Loaded image is passed through Helper.GetPatternBitmap before it becomes the
	        		// background.
	        		remoteViews.setImageViewBitmap(R.id.img_bg_appwidget,Helper.GetPatternBitmap(mContext, loadedImage));
	        		
	        		AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
	        	}
	        	@Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	        		SetDefaultActions();
	        		super.onLoadingFailed(imageUri, view, failReason);
	            	
	        	}
	        	@Override
	            public void onLoadingCancelled(String imageUri, View view) {
	            	SetDefaultActions();
	            	super.onLoadingCancelled(imageUri, view);
	        	}
		    });
    	}else{
    		SetDefaultActions();
    	}
    	
		
		remoteViews.setTextViewText(R.id.txt_widget_line2,strTitle);
		
		if(isWebUrl(strContentUrl)){
			Intent gotourlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strContentUrl));
			PendingIntent gotoUrlpendingIntent = PendingIntent.getActivity(mContext, 0, gotourlIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.txt_widget_line2, gotoUrlpendingIntent);
		}
		
		AppWidgetManager.getInstance(mContext.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
		
    }
    
    private static boolean isWebUrl(String url){
    	if(url==null){
    		return false;
    	}
    	String scheme = Uri.parse(url).getScheme();
    	return scheme!=null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }
    
    /**
     * Reads data.current_condition[0] and stores temperatures, code and description; for temp_C
     * "21" the stored string is "21°C".
     */
    private void setWeatherActions(String strJSON){
    	
    	String strTempC="";
    	
    	try{
    	             
            JSONObject jObject = new JSONObject(strJSON);
            JSONObject joData = jObject.getJSONObject("data");
            JSONArray joCurrentCondition = joData.getJSONArray("current_condition");
            
            strTempC = joCurrentCondition.getJSONObject(0).getString("temp_C") + "\u00b0C";
        	// Preferences are written one by one, so a parse failure further on leaves the earlier
        	// ones set.
        	Helper.setPrefString(mContext, Helper.PREF_TEMPC, strTempC);
        	
        	String strTempF = joCurrentCondition.getJSONObject(0).getString("temp_F") + "\u00b0F";
        	Helper.setPrefString(mContext, Helper.PREF_TEMPF, strTempF);
        	
        	String strWeatherCondition = joCurrentCondition.getJSONObject(0).getString("weatherCode");
        	Helper.setPrefString(mContext, Helper.PREF_WEATHER_CODE, strWeatherCondition);
        	
        	String strWeatherConditionDesc = joCurrentCondition.getJSONObject(0).getJSONArray("weatherDesc").getJSONObject(0).getString("value");
        	Helper.setPrefString(mContext, Helper.PREF_WEATHER_CONDITION, strWeatherConditionDesc);
        	
        	// The timestamp moves only after every field parsed, so a failed parse keeps weather
        	// due on the next run.
        	Helper.setPrefLong(mContext, Helper.PREF_WEATHER_LAST_UPDATE, Calendar.getInstance().getTimeInMillis());
    	}catch(JSONException e){
        }
    	    	       
    }
}
