/*
 * Keeps the clock and date images of every 4x1 widget current. Each start command posts a one-time
 * redraw that runs almost at once, and registers a receiver for the system's minute tick that
 * redraws on every tick. Both paths call UpdateWidgetClock. That method renders the time in
 * 24-hour or 12-hour form and a shortened full date to bitmaps through Helper, and pushes them to
 * every instance of the provider. onDestroy unregisters the receiver.
 */
package com.lannotec.doodleclock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lannotec.doodleclock.helper.Helper;
import com.lannotec.doodleclock.widget.WidgetProvider_4_1;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WidgetUpdaterService_4_1 extends Service {
    
    private Handler handlerUpdater = new Handler();
    private BroadcastReceiver receiver;

    public IBinder onBind(Intent intent) {
    	return null;
    }

    public int onStartCommand(Intent i, int flags, int startId) {
    	// The 5 ms delay draws the widget right away instead of waiting up to a minute for the
    	// first tick.
    	handlerUpdater.postDelayed(widgetTimeUpdater, 5);

    	// Each start command replaces the receiver of the one before, so onDestroy unregisters the
    	// only one.
    	if (receiver != null) {
    		getApplicationContext().unregisterReceiver(receiver);
    	}
    	receiver = new BroadcastReceiver() {

    		@Override
    		public void onReceive(Context context, Intent intent) {
    			UpdateWidgetClock();
    		}
    	};
    	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
    	intentFilter.addAction(Intent.ACTION_TIME_TICK);
    	// The application context is used both here and when unregistering, so the two calls
    	// match.
    	getApplicationContext().registerReceiver(receiver, intentFilter);
    	return super.onStartCommand(i, flags, startId);
    }

   
    private Runnable widgetTimeUpdater = new Runnable() {

    	public void run() {
    			UpdateWidgetClock();
    		// Drops any further pending posts of this runnable, so it never repeats by itself;
    		// later updates come only from the tick receiver.
    		handlerUpdater.removeCallbacks(this);
    	}
    };


	public void onDestroy() {
    	getApplicationContext().unregisterReceiver(receiver);
    	super.onDestroy();
    }

    /**
     * The 24-hour preference is read on every call, so a change to it shows at the next tick.
     */
    private void UpdateWidgetClock() {

    	RemoteViews remoteViews = new RemoteViews(getPackageName(),
    			R.layout.app_widget_4_1);

		ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider_4_1.class);
		Calendar cal = Calendar.getInstance();

		if(Helper.getPrefBoolean(this, "pref_use24hour_format")){
		    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
		    String shortTimeStr = sdfTime.format(cal.getTime());

			remoteViews.setImageViewBitmap(R.id.txt_widget_line1, Helper.GetTimeTextPaint24Hour(this, shortTimeStr));
		}else{
		    // Hours run 00 to 11 with a marker, so 13:05 prints as "01:05 PM" in an English
		    // locale.
		    SimpleDateFormat sdfTime = new SimpleDateFormat("KK:mm a", Locale.getDefault());
		    String shortTimeStr = sdfTime.format(cal.getTime());

			remoteViews.setImageViewBitmap(R.id.txt_widget_line1, Helper.GetTimeTextPaint12Hour(this, shortTimeStr));
		}

    	// Starts from the locale's full date pattern and shortens the weekday and month names, for
    	// example "Monday" to "Mon" and "January" to "Jan".
    	DateFormat df = DateFormat.getDateInstance(DateFormat.FULL,Locale.getDefault());
		String pattern = ((SimpleDateFormat)df).toPattern();
		pattern = pattern.replace("EEEE", "E");
		pattern = pattern.replace("MMMM", "MMM");
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		String formattedDate = sdf.format(cal.getTime());
			Bitmap dateBitmap = Helper.GetDateTextPaint(this, formattedDate);
			remoteViews.setImageViewBitmap(R.id.txt_widget_line3, dateBitmap);
			
			// Updating by ComponentName replaces the views of all placed instances of this
			// provider.
			AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
	}
}
