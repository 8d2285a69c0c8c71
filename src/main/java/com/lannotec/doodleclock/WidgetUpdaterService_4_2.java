/*
 * Keeps the clock and date images of every 4x2 widget current. Each start command posts a one-time
 * redraw that runs almost at once, and registers a receiver for the system's minute tick that
 * redraws on every tick. UpdateWidgetClock draws the time in 24-hour or 12-hour form and a
 * shortened full date as white text through TextPainter. It sends both to all instances of the
 * provider. onDestroy unregisters the receiver.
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
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lannotec.doodleclock.helper.Helper;
import com.lannotec.doodleclock.helper.TextPainter;
import com.lannotec.doodleclock.widget.WidgetProvider_4_2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WidgetUpdaterService_4_2 extends Service {
    
    private Handler handlerUpdater = new Handler();
    private BroadcastReceiver receiver;

    public IBinder onBind(Intent intent) {
    	return null;
    }

    public int onStartCommand(Intent i, int flags, int startId) {
    	// The 5 ms post gives a first redraw at once instead of waiting up to a minute for the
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
    	// Registered on the application context, which both unregister calls also use.
    	getApplicationContext().registerReceiver(receiver, intentFilter);
    	return super.onStartCommand(i, flags, startId);
    }

   
    private Runnable widgetTimeUpdater = new Runnable() {

    	public void run() {
    			UpdateWidgetClock();
    		// Removes pending posts of itself, so this stays a one-time redraw.
    		handlerUpdater.removeCallbacks(this);
    	}
    };


	public void onDestroy() {
    	getApplicationContext().unregisterReceiver(receiver);
    	super.onDestroy();
    }

    /**
     * The 24-hour preference is read on each call, so a change to it shows at the next tick.
     */
    private void UpdateWidgetClock() {

    	RemoteViews remoteViews = new RemoteViews(getPackageName(),
    			R.layout.app_widget_4_2);

		ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider_4_2.class);
		Calendar cal = Calendar.getInstance();

		if(Helper.getPrefBoolean(this, "pref_use24hour_format")){
		    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
		    String shortTimeStr = sdfTime.format(cal.getTime());

			// 24-hour time, for example 13:05 as "13:05", drawn in white at size 56.
			remoteViews.setImageViewBitmap(R.id.txt_widget_line1, TextPainter.getTextLight(this, shortTimeStr, Color.WHITE,56));
		}else{
		    SimpleDateFormat sdfTime = new SimpleDateFormat("KK:mm a", Locale.getDefault());
		    String shortTimeStr = sdfTime.format(cal.getTime());

			// 12-hour time with a marker, for example 13:05 as "01:05 PM" in an English locale,
			// drawn in white at size 56.
			remoteViews.setImageViewBitmap(R.id.txt_widget_line1, TextPainter.getText12Hour(this, shortTimeStr,Color.WHITE,56));
		}

    	// Shortens the locale's full date pattern so that weekday and month appear abbreviated,
    	// for example "Mon" and "Jan".
    	DateFormat df = DateFormat.getDateInstance(DateFormat.FULL,Locale.getDefault());
		String pattern = ((SimpleDateFormat)df).toPattern();
		pattern = pattern.replace("EEEE", "E");
		pattern = pattern.replace("MMMM", "MMM");
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		String formattedDate = sdf.format(cal.getTime());
			Bitmap dateBitmap = TextPainter.getTextRegular(this,formattedDate, Color.WHITE,14);
			remoteViews.setImageViewBitmap(R.id.txt_widget_line5, dateBitmap);
			
			AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
	}
}
