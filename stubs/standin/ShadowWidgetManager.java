package standin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's widget manager: Robolectric's shadow ignores
 * updateAppWidget(ComponentName, RemoteViews), the only form the app uses; here it updates every
 * widget id bound to that provider, as the system does. A removed widget's id is no longer one of
 * its provider's ids, which Robolectric's shadow has no way to say.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

	private final Set<Integer> removed = new HashSet<>();

	/** The system drops a removed widget's id before it tells the provider. */
	public void removeWidget(int id) {
		removed.add(id);
	}

	@Implementation
	protected int[] getAppWidgetIds(ComponentName provider) {
		// Robolectric's list keeps removed ids; only this override hides them.
		return Arrays.stream(super.getAppWidgetIds(provider)).filter(id -> !removed.contains(id)).toArray();
	}

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
