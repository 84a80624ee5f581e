package dalnotec.eurobate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.TextView;

import java.net.BindException;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.sun.net.httpserver.HttpServer;

import stubs.Tjener;

/**
 * The phone's and the home screen's part around the widget: the stand-in servers, the phone's IMEI
 * and GSM cell, the placed widget, and the services that the app starts, run as Android runs them.
 */
class Telefon {

	/**
	 * Static so one server serves every test in the JVM and starts only once.
	 */
	static HttpServer tjener;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager hjemmeskjerm = shadowOf(AppWidgetManager.getInstance(app));
	final TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
	int widgetId;

	Telefon(String imei, int cellID, int lac) throws Exception {
		try {
			if (tjener == null) {
				tjener = Tjener.start(Path.of("stubs"));
			}
		} catch (BindException e) {
			// alt i gang
		}
		// Static fields can carry over from an earlier test, so each phone sets them back before
		// the widget is placed.
		yr.data = null;
		yr.id = 0;
		yr.update = 1;
		yr.errorupdate = 1;
		// Granted so the reads of the IMEI, the cell and the network are allowed.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET);
		shadowOf(tm).setDeviceId(imei);
		celle(cellID, lac);
	}

	void celle(int cellID, int lac) {
		GsmCellLocation celle = new GsmCellLocation();
		// setLacAndCid takes the LAC first, the reverse of this method's parameters.
		celle.setLacAndCid(lac, cellID);
		shadowOf(tm).setCellLocation(celle);
	}

	// Uten nett: tjenerne svarer ikke før neste Telefon
	void utenNett() {
		// Stops at once. The null makes the next Telefon start a fresh server, with an empty list
		// of recent places.
		tjener.stop(0);
		tjener = null;
	}

	// Widgeten plasseres: hjemmeskjermen sender APPWIDGET_UPDATE til yr
	View plasserWidget() throws Exception {
		widgetId = hjemmeskjerm.createWidget(yr.class, R.layout.widget_yr);
		kjorTjenester();
		return widget();
	}

	// Tjenesten henter i bakgrunnen: vent til den er ferdig
	void kjorTjenester() throws Exception {
		// Idling first runs the broadcasts and handlers that start the services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// A service can start another, so the loop runs until none is left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(yr.UpdateService.class, intent).create().startCommand(0, 1);
			// The no-op task is queued behind the work the service gave to arbeider, and get()
			// blocks until it has run.
			yr.UpdateService.arbeider.submit(() -> {}).get();
		}
	}

	// Et trykk på en knapp i widgeten
	void trykk(int knapp) throws Exception {
		widget().findViewById(knapp).performClick();
		kjorTjenester();
	}

	View widget() {
		return hjemmeskjerm.getViewFor(widgetId);
	}

	static String tekst(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
