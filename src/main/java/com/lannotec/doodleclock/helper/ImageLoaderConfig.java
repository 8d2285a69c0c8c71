/*
 * Builds Universal Image Loader configurations. Both share LIFO task order, one cached size per
 * image in memory, a 2 MB memory cache, a 50 MB disc cache capped at 100 files, and default
 * options that reset the view before loading and cache in memory and on disc. GetConfigForPattern
 * also limits cached bitmaps to 48dp squares and stores them on disc as PNG.
 */
package com.lannotec.doodleclock.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ImageLoaderConfig {
	public static ImageLoaderConfiguration GetConfig(Context ctx) {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheInMemory().cacheOnDisc().build();

		// With LIFO order, the most recently requested image loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).tasksProcessingOrder(QueueProcessingType.LIFO).denyCacheImageMultipleSizesInMemory().memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024).discCacheFileCount(100).defaultDisplayImageOptions(defaultOptions).build();

		return config;
	}

	public static ImageLoaderConfiguration GetConfigForPattern(Context ctx) {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheInMemory().cacheOnDisc().build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).memoryCacheExtraOptions((int) Helper.pxFromDp(ctx, 48), (int) Helper.pxFromDp(ctx, 48)).discCacheExtraOptions((int) Helper.pxFromDp(ctx, 48), (int) Helper.pxFromDp(ctx, 48), Bitmap.CompressFormat.PNG, 90).tasksProcessingOrder(QueueProcessingType.LIFO).denyCacheImageMultipleSizesInMemory().memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024).discCacheFileCount(100).defaultDisplayImageOptions(defaultOptions).build();

		return config;
	}
}
