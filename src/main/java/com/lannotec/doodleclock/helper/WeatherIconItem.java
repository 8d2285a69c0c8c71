/*
 * Maps weather condition codes, given as numeric strings, to drawable resources and decodes the
 * matching bitmap. The code-to-drawable table is static: the first constructor call fills it, and
 * every later instance shares it. Many codes point to the same drawable, so several conditions
 * share one icon. Each instance keeps the Context it was built with and uses it in getIcon to
 * reach the app's resources.
 */
package com.lannotec.doodleclock.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannotec.doodleclock.R;

import java.util.Hashtable;

public class WeatherIconItem {
	
	private Context mContext;
	/**
	 * Null until the first instance is constructed; getIcon can rely on it because an instance
	 * only exists after a constructor has run.
	 */
	private static Hashtable<String, Integer> weatherIcons;

	public WeatherIconItem(Context c){
		
		mContext = c;
		
		// Later constructions skip the fill, so the table is built once for as long as the class
		// stays loaded.
		if(weatherIcons == null){
			weatherIcons = new Hashtable<String, Integer>();
			weatherIcons.put("113", R.drawable.ic_weather_113);
			weatherIcons.put("116", R.drawable.ic_weather_116);
			weatherIcons.put("119", R.drawable.ic_weather_119);
			// From here on several codes reuse another code's drawable, e.g. "122" shows the same
			// icon as "116".
			weatherIcons.put("122", R.drawable.ic_weather_116);
			weatherIcons.put("143", R.drawable.ic_weather_143);
			weatherIcons.put("176", R.drawable.ic_weather_176);
			weatherIcons.put("179", R.drawable.ic_weather_179);
			weatherIcons.put("182", R.drawable.ic_weather_182);
			weatherIcons.put("185", R.drawable.ic_weather_182);
			weatherIcons.put("227", R.drawable.ic_weather_182);
			weatherIcons.put("230", R.drawable.ic_weather_230);
			weatherIcons.put("248", R.drawable.ic_weather_248);
			weatherIcons.put("260", R.drawable.ic_weather_248);
			weatherIcons.put("263", R.drawable.ic_weather_176);
			weatherIcons.put("266", R.drawable.ic_weather_176);
			weatherIcons.put("281", R.drawable.ic_weather_176);
			weatherIcons.put("284", R.drawable.ic_weather_176);
			weatherIcons.put("293", R.drawable.ic_weather_176);
			weatherIcons.put("296", R.drawable.ic_weather_296);
			weatherIcons.put("299", R.drawable.ic_weather_296);
			weatherIcons.put("302", R.drawable.ic_weather_296);
			weatherIcons.put("305", R.drawable.ic_weather_296);
			weatherIcons.put("308", R.drawable.ic_weather_296);
			weatherIcons.put("311", R.drawable.ic_weather_176);
			weatherIcons.put("314", R.drawable.ic_weather_176);
			weatherIcons.put("317", R.drawable.ic_weather_176);
			weatherIcons.put("320", R.drawable.ic_weather_179);
			weatherIcons.put("323", R.drawable.ic_weather_179);
			weatherIcons.put("326", R.drawable.ic_weather_179);
			weatherIcons.put("329", R.drawable.ic_weather_182);
			weatherIcons.put("332", R.drawable.ic_weather_182);
			weatherIcons.put("335", R.drawable.ic_weather_182);
			weatherIcons.put("338", R.drawable.ic_weather_182);
			weatherIcons.put("350", R.drawable.ic_weather_176);
			weatherIcons.put("353", R.drawable.ic_weather_176);
			weatherIcons.put("356", R.drawable.ic_weather_182);
			weatherIcons.put("359", R.drawable.ic_weather_182);
			weatherIcons.put("362", R.drawable.ic_weather_176);
			weatherIcons.put("365", R.drawable.ic_weather_176);
			weatherIcons.put("368", R.drawable.ic_weather_179);
			weatherIcons.put("371", R.drawable.ic_weather_182);
			weatherIcons.put("374", R.drawable.ic_weather_176);
			weatherIcons.put("377", R.drawable.ic_weather_176);
			weatherIcons.put("386", R.drawable.ic_weather_386);
			weatherIcons.put("389", R.drawable.ic_weather_386);
			weatherIcons.put("392", R.drawable.ic_weather_386);
			weatherIcons.put("395", R.drawable.ic_weather_230);
		}
	}
	
	/**
	 * Returns a newly decoded bitmap for a mapped code, or null for an empty or unmapped one:
	 * "122" decodes ic_weather_116, while "999" gives null. A null code throws
	 * NullPointerException at equals.
	 */
	public Bitmap getIcon(String code){
		
		if(!code.equals("") && weatherIcons.containsKey(code)){
			return BitmapFactory.decodeResource(mContext.getResources(), weatherIcons.get(code));
		}
		else{
			return null;
		}
	}

}
