package standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;

import com.lannotec.doodleclock.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stand-in for the phone's system side, which Robolectric leaves out: a launcher that binds widget
 * ids and sends the providers their enable, update and delete broadcasts; the system that runs
 * the services the app starts and destroys those it stops; the device's location, with the
 * permissions granted as a pre-23 device grants them at install; and a bounded wait until the
 * app's work has settled.
 */
public final class Device {

	private static Application owner;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final List<Integer> widgets = new ArrayList<>();
	private static int startId;
	private static int lastWidgetId;
	/** Update tasks handed to AsyncTask and not yet done; they run on its serial executor. */
	private static final AtomicInteger tasks = new AtomicInteger();
	private static final Executor countingExecutor = task -> {
		tasks.incrementAndGet();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				task.run();
			} finally {
				tasks.decrementAndGet();
			}
		});
	};

	private Device() {
	}

	/** The application of the running test; state kept for an earlier one is dropped. */
	private static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != owner) {
			owner = app;
			services.clear();
			widgets.clear();
			lastWidgetId = 0;
			ShadowPausedAsyncTask.overrideExecutor(countingExecutor);
		}
		return app;
	}

	/** The network provider knows the device at lat,lng; gps is off. */
	public static void setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		locationManager(true).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/** No provider is enabled, so the device has no location. */
	public static void setNoLocation() {
		locationManager(false);
	}

	private static ShadowLocationManager locationManager(boolean networkEnabled) {
		Application app = app();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager manager = shadowOf(
				(LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkEnabled);
		return manager;
	}

	/** Places a widget as a launcher does; its provider hears of it through the manifest. */
	public static int placeWidget(Class<? extends AppWidgetProvider> provider) {
		Application app = app();
		ComponentName component = new ComponentName(app, provider);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		boolean first = manager.getAppWidgetIds(component).length == 0;
		int id = ++lastWidgetId;
		shadowOf(manager).bindAppWidgetId(id, component);
		widgets.add(id);
		if (first) {
			deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
		}
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return id;
	}

	/** Removes a widget as a launcher does. */
	public static void removeWidget(int id, Class<? extends AppWidgetProvider> provider) {
		widgets.remove(Integer.valueOf(id));
		((ShadowWidgetManager) Shadow.extract(AppWidgetManager.getInstance(app()))).removeWidget(id);
		// No ACTION_APPWIDGET_DISABLED is sent when the last widget of a provider goes, whereas
		// Android sends it then.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app(), provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/**
	 * Hands an explicit broadcast to the manifest's receiver of that component only, as the system
	 * does (Robolectric would give it to every receiver whose filter has the action).
	 */
	private static void deliver(Intent intent) {
		for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
			if (registered.broadcastReceiver.getClass().getName().equals(intent.getComponent().getClassName())) {
				// onReceive runs at once, in the caller's stack; Android queues the broadcast and
				// calls it later on the main thread.
				registered.broadcastReceiver.onReceive(app(), intent);
			}
		}
	}

	/** What the home screen shows for that widget id. */
	public static View widgetView(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	/** Starts the services the app asked for and destroys those it stopped; true when any was. */
	@SuppressWarnings("unchecked")
	private static boolean runServices() throws ClassNotFoundException {
		ShadowApplication system = shadowOf(app());
		boolean any = false;
		for (Intent intent = system.getNextStartedService(); intent != null; intent = system.getNextStartedService()) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			// startId counts across all services and tests here, whereas Android counts it for
			// each service.
			service.withIntent(intent).startCommand(0, ++startId);
			any = true;
		}
		for (Intent intent = system.getNextStoppedService(); intent != null; intent = system.getNextStoppedService()) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
				any = true;
			}
		}
		return any;
	}

	/**
	 * Runs the main looper, the services and the clock until no update task, main-thread message
	 * or widget spinner is left; false when that took longer than the timeout.
	 */
	public static boolean settle(long timeoutMillis) throws Exception {
		app();
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			boolean started = runServices();
			if (!started && tasks.get() == 0 && shadowOf(getMainLooper()).isIdle() && !anyWidgetBusy()) {
				return true;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	private static boolean anyWidgetBusy() {
		for (int id : widgets) {
			View view = widgetView(id);
			if (view == null || view.findViewById(R.id.progress_widget_refresh).getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}
}
