package dalnotec.eurobate;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part that Robolectric leaves out: what is pushed for the provider reaches each of
 * its placed widgets. Registered for all tests in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class Hjemmeskjerm extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Forwards to the overload that takes ids, so every widget of this provider made with
		// createWidget receives the pushed views.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
