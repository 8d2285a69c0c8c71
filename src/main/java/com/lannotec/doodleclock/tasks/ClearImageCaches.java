package com.lannotec.doodleclock.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lannotec.doodleclock.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Empties the image loader's memory and disc caches off the UI thread, then tells the user.
 */
public class ClearImageCaches extends AsyncTask<Void, Void, Void> {

	/**
	 * Held until onPostExecute so the toast can be shown.
	 */
	private Context mContext;

	public ClearImageCaches(Context context) {
		super();
		this.mContext = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// This runs on the UI thread only after both caches have been cleared.
		Toast.makeText(mContext, R.string.str_images_deleted, Toast.LENGTH_SHORT).show();
	}
}
