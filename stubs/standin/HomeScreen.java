/*
 * Places one widget of each size, waits, sends one clock tick and waits again, then applies each
 * key=value pair from the set property to the settings screen. It closes the screen and waits once
 * more before reporting on the widgets.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotec.doodleclock.MainActivity;
import com.lannotec.doodleclock.R;
import com.lannotec.doodleclock.widget.WidgetProvider_4_1;
import com.lannotec.doodleclock.widget.WidgetProvider_4_2;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start. Stand-in for the phone's home screen, which places the widgets and opens the settings
 * screen; Robolectric plays the phone. Run: mvn -q test -Dtest=HomeScreen [-Dweb=folder]
 * [-Dlocation=lat,lng] [-Dset=key=value,...]. Prints what each widget shows and saves PNGs under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

	private static final int[] LINES = { R.id.txt_widget_line1, R.id.txt_widget_line2, R.id.txt_widget_line3,
			R.id.txt_widget_line4, R.id.txt_widget_line5, R.id.txt_widget_line6, R.id.txt_widget_line7 };
	private static final long WAIT = 60000;

	@Test
	public void run() throws Exception {
		WebStandIn.start();
		String[] location = System.getProperty("location", "52.52,13.405").split(",");
		Device.setLocation(Double.parseDouble(location[0]), Double.parseDouble(location[1]));

		int small = Device.placeWidget(WidgetProvider_4_1.class);
		int large = Device.placeWidget(WidgetProvider_4_2.class);
		report("placed", Device.settle(WAIT));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Device.settle(WAIT);

		ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class).setup();
		String set = System.getProperty("set", "");
		for (String pair : set.isEmpty() ? new String[0] : set.split(",")) {
			String[] keyValue = pair.split("=", 2);
			tap(settings.get().findPreference(keyValue[0]), keyValue[1]);
		}
		Device.settle(WAIT);
		saveScreen(settings.get());
		settings.pause().stop().destroy();
		report("settings closed", Device.settle(WAIT));

		print("4x1", Device.widgetView(small));
		print("4x2", Device.widgetView(large));
		save(Device.widgetView(small), 320, 80, "widget_4_1.png");
		save(Device.widgetView(large), 320, 160, "widget_4_2.png");
	}

	/** Sets a preference as the user's tap would: the screen's listener first, then the value. */
	private static void tap(Preference preference, String value) {
		// Unlike a real tap, this opens no dialog or switch. A TwoStatePreference gets
		// Boolean.valueOf of the text, and any other preference is cast to ListPreference. A false
		// from the listener leaves the value unset.
		Object newValue = preference instanceof TwoStatePreference ? Boolean.valueOf(value) : value;
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		if (listener == null || listener.onPreferenceChange(preference, newValue)) {
			if (preference instanceof TwoStatePreference) {
				((TwoStatePreference) preference).setChecked((Boolean) newValue);
			} else {
				((ListPreference) preference).setValue(value);
			}
		}
		System.out.println("set " + preference.getKey() + " = " + value);
	}

	private static void report(String step, boolean settled) {
		System.out.println(step + (settled ? ": widgets updated" : ": still updating after the wait"));
	}

	private static void print(String name, View widget) {
		System.out.println("widget " + name + ":");
		for (int i = 0; i < LINES.length; i++) {
			View line = widget.findViewById(LINES[i]);
			if (line instanceof TextView) {
				System.out.println("  line " + (i + 1) + ": \"" + ((TextView) line).getText() + "\"");
			} else if (line != null) {
				System.out.println("  line " + (i + 1) + ": " + picture(((ImageView) line).getDrawable()));
			}
		}
		System.out.println("  background: " + picture(((ImageView) widget.findViewById(R.id.img_bg_appwidget)).getDrawable()));
		boolean busy = widget.findViewById(R.id.progress_widget_refresh).getVisibility() == View.VISIBLE;
		boolean button = widget.findViewById(R.id.btn_widget_refresh).getVisibility() == View.VISIBLE;
		System.out.println("  refresh: " + (busy ? "spinner showing" : button ? "button showing" : "hidden"));
	}

	private static String picture(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			return "picture " + bitmap.getWidth() + "x" + bitmap.getHeight();
		}
		return "placeholder";
	}

	private static void saveScreen(Activity activity) throws Exception {
		View screen = activity.getWindow().getDecorView();
		save(screen, screen.getWidth(), screen.getHeight(), "settings.png");
	}

	private static void save(View view, int width, int height, String name) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getPath());
	}
}
