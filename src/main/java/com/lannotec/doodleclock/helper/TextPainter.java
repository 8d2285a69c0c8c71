/*
 * Renders a string into a new bitmap with a black drop shadow, using one of three Roboto fonts
 * loaded from the app's assets. The three single-font methods differ only in the font file. Each
 * converts the size with Helper.pxFromDp, builds a shadow paint and a colored paint, sizes the
 * bitmap from the measured text, then draws the shadow 3 px right and down before the text so the
 * text lands on top. getText12Hour splits the string at a space and draws the second part at a
 * third of the size, right-aligned after the first. No state is kept between calls, and each call
 * returns a fresh bitmap to its caller.
 */
package com.lannotec.doodleclock.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

public class TextPainter {
	
	/**
	 * Paths relative to the app's assets folder; createFromAsset reads the files by exactly these
	 * names, so each file must exist there.
	 */
	private static final String ROBOTOLIGHT = "Roboto-Light.ttf";
	private static final String ROBOTOREGULAR = "Roboto-Regular.ttf";
	private static final String ROBOTOBOLD = "Roboto-Bold.ttf";
	
	/**
	 * Draws the text in Roboto Light, with a margin of fontsize/9 on each side of the measured
	 * text width.
	 */
	public static Bitmap getTextLight(Context c, String text, int color, float fontsizeSP){
		
		// Truncated to whole pixels; every later size, margin and position derives from this one
		// value, e.g. 36 gives a margin of 4, a bitmap height of 48 and a baseline at 36.
		int fontsize = (int) Helper.pxFromDp(c, fontsizeSP);
    	// Integer division: 36/9 = 4, and any size below 9 gives no margin at all.
    	int fontWidth = fontsize/9;
    	
    	// Loaded from assets anew on every call; nothing is cached.
    	Typeface font = Typeface.createFromAsset(c.getAssets(), ROBOTOLIGHT);
    	
    	Paint shadowPaint = new Paint();
    	shadowPaint.setAntiAlias(true);
    	shadowPaint.setSubpixelText(true);
    	shadowPaint.setTypeface(font);
    	shadowPaint.setStyle(Style.FILL);
    	shadowPaint.setColor(Color.BLACK); // text shadow
    	shadowPaint.setTextSize(fontsize);
    	shadowPaint.setTextAlign(Paint.Align.LEFT);
    	
    	
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setSubpixelText(true);
    	paint.setTypeface(font);
    	paint.setStyle(Style.FILL);
    	paint.setColor(color);
    	paint.setTextSize(fontsize);
    	paint.setTextAlign(Paint.Align.LEFT);
    	
    	// Measured with the main paint; both paints share font and size, so the shadow's glyphs
    	// are the same width. A 100 px measurement with margin 4 gives a 108 px wide bitmap.
    	int textwidth = (int) (paint.measureText(text) + fontWidth*2);
    	// Dividing by 0.75 gives four thirds of the size, so with the baseline at fontsize the
    	// bottom third (12 px for 36) is left for descenders and the shadow's 3 px drop.
    	int height = (int) (fontsize/0.75);
    	
    	// ARGB_4444 keeps an alpha channel, so the area around the text stays transparent, but
    	// with only 4 bits per channel the antialiased edges are coarse.
    	Bitmap bmp = Bitmap.createBitmap(textwidth, height, Config.ARGB_4444);
    	Canvas canvasTemp = new Canvas(bmp);
    	// Drawn first so the colored text painted next covers it and only the down-right offset
    	// shows; the y argument is the baseline, not the top of the glyphs.
    	canvasTemp.drawText(text, fontWidth+3, fontsize+3, shadowPaint);
    	canvasTemp.drawText(text, fontWidth, fontsize, paint);
    	
    	return bmp;
    	
	}
	
	/**
	 * Same layout as getTextLight, but with Roboto Regular.
	 */
	public static Bitmap getTextRegular(Context c, String text, int color, float fontsizeSP){
		
		int fontsize = (int) Helper.pxFromDp(c, fontsizeSP);
    	int fontWidth = fontsize/9;
    	
    	Typeface font = Typeface.createFromAsset(c.getAssets(), ROBOTOREGULAR);
    	
    	Paint shadowPaint = new Paint();
    	shadowPaint.setAntiAlias(true);
    	shadowPaint.setSubpixelText(true);
    	shadowPaint.setTypeface(font);
    	shadowPaint.setStyle(Style.FILL);
    	shadowPaint.setColor(Color.BLACK); // text shadow
    	shadowPaint.setTextSize(fontsize);
    	shadowPaint.setTextAlign(Paint.Align.LEFT);
    	
    	
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setSubpixelText(true);
    	paint.setTypeface(font);
    	paint.setStyle(Style.FILL);
    	paint.setColor(color);
    	paint.setTextSize(fontsize);
    	paint.setTextAlign(Paint.Align.LEFT);
    	
    	int textwidth = (int) (paint.measureText(text) + fontWidth*2);
    	int height = (int) (fontsize/0.75);
    	
    	Bitmap bmp = Bitmap.createBitmap(textwidth, height, Config.ARGB_4444);
    	Canvas canvasTemp = new Canvas(bmp);
    	canvasTemp.drawText(text, fontWidth+3, fontsize+3, shadowPaint);
    	canvasTemp.drawText(text, fontWidth, fontsize, paint);
    	
    	return bmp;
    	
	}
	
	/**
	 * Same layout as getTextLight, but with Roboto Bold.
	 */
	public static Bitmap getTextBold(Context c, String text, int color, float fontsizeSP){
		
		int fontsize = (int) Helper.pxFromDp(c, fontsizeSP);
    	int fontWidth = fontsize/9;
    	
    	Typeface font = Typeface.createFromAsset(c.getAssets(), ROBOTOBOLD);
    	
    	Paint shadowPaint = new Paint();
    	shadowPaint.setAntiAlias(true);
    	shadowPaint.setSubpixelText(true);
    	shadowPaint.setTypeface(font);
    	shadowPaint.setStyle(Style.FILL);
    	shadowPaint.setColor(Color.BLACK); // text shadow
    	shadowPaint.setTextSize(fontsize);
    	shadowPaint.setTextAlign(Paint.Align.LEFT);
    	
    	
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setSubpixelText(true);
    	paint.setTypeface(font);
    	paint.setStyle(Style.FILL);
    	paint.setColor(color);
    	paint.setTextSize(fontsize);
    	paint.setTextAlign(Paint.Align.LEFT);
    	
    	int textwidth = (int) (paint.measureText(text) + fontWidth*2);
    	int height = (int) (fontsize/0.75);
    	
    	Bitmap bmp = Bitmap.createBitmap(textwidth, height, Config.ARGB_4444);
    	Canvas canvasTemp = new Canvas(bmp);
    	canvasTemp.drawText(text, fontWidth+3, fontsize+3, shadowPaint);
    	canvasTemp.drawText(text, fontWidth, fontsize, paint);
    	
    	return bmp;
    	
	}
	
	/**
	 * Expects two space-separated parts, such as a time and its suffix, both in Roboto Light;
	 * split(" ")[1] throws ArrayIndexOutOfBoundsException when there is no space, and anything
	 * after a second space is dropped.
	 */
	public static Bitmap getText12Hour(Context c, String text, int color, float size){
		
		int fontsize = (int) Helper.pxFromDp(c, size);
    	int fontWidth = fontsize/9;
    	
    	Typeface font = Typeface.createFromAsset(c.getAssets(), ROBOTOLIGHT);
    	
    	Paint shadowPaint = new Paint();
    	shadowPaint.setAntiAlias(true);
    	shadowPaint.setSubpixelText(true);
    	shadowPaint.setTypeface(font);
    	shadowPaint.setStyle(Style.FILL);
    	shadowPaint.setColor(Color.BLACK); // text shadow
    	shadowPaint.setTextSize(fontsize);
    	shadowPaint.setTextAlign(Paint.Align.LEFT);
    	
    	
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setSubpixelText(true);
    	paint.setTypeface(font);
    	paint.setStyle(Style.FILL);
    	paint.setColor(color);
    	paint.setTextSize(fontsize);
    	paint.setTextAlign(Paint.Align.LEFT);
    	
    	// The suffix paints use a third of the size (integer division, so 36 gives 12) and right
    	// alignment, and the suffix shadow is dark gray rather than black.
    	Paint shadowPaint_AMPM = new Paint();
    	shadowPaint_AMPM.setAntiAlias(true);
    	shadowPaint_AMPM.setSubpixelText(true);
    	shadowPaint_AMPM.setTypeface(font);
    	shadowPaint_AMPM.setStyle(Style.FILL);
    	shadowPaint_AMPM.setColor(Color.DKGRAY); // text shadow
    	shadowPaint_AMPM.setTextSize(fontsize/3);
    	shadowPaint_AMPM.setTextAlign(Paint.Align.RIGHT);
    	
    	Paint paint_AMPM = new Paint();
    	paint_AMPM.setAntiAlias(true);
    	paint_AMPM.setSubpixelText(true);
    	paint_AMPM.setTypeface(font);
    	paint_AMPM.setStyle(Style.FILL);
    	paint_AMPM.setColor(color);
    	paint_AMPM.setTextSize(fontsize/3);
    	paint_AMPM.setTextAlign(Paint.Align.RIGHT);
    	
    	// Only the first part gets the side margins; the suffix width below adds no margin.
    	int textwidth = (int) (paint.measureText(text.split(" ")[0]) + fontWidth*2);
    	int textwidth2 = (int) paint_AMPM.measureText(text.split(" ")[1]);
    	int height = (int) (fontsize/0.75);
    	
    	// First part with margins, plus the suffix, plus 3 px for the suffix shadow: 108 + 30 + 3
    	// = 141 px wide.
    	Bitmap bmp = Bitmap.createBitmap(textwidth+textwidth2+3, height, Config.ARGB_4444);
    	Canvas canvasTemp = new Canvas(bmp);
    	canvasTemp.drawText(text.split(" ")[0], fontWidth+3, fontsize+3, shadowPaint);
    	canvasTemp.drawText(text.split(" ")[0], fontWidth, fontsize, paint);
    	
    	// With right alignment, x is the right end of the suffix, so textwidth+textwidth2 puts it
    	// 3px from the bitmap edge, where its +3 shadow ends.
    	canvasTemp.drawText(text.split(" ")[1], textwidth+textwidth2+3, fontsize+3, shadowPaint_AMPM);
    	// Shares the fontsize baseline with the first part, so the smaller suffix sits level with
    	// its bottom rather than centered.
    	canvasTemp.drawText(text.split(" ")[1], textwidth+textwidth2, fontsize, paint_AMPM);
    	
    	return bmp;
    	
	}

}
