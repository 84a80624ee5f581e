/*
 * Robolectric tests of ConfigureActivity's two pages, place search and recent places. Each test
 * builds a Telefon, places the widget, opens the activity and drives its views. After any step
 * that may start the app's update service, the test calls kjorTjenester so the fetch finishes
 * before the assertions. The assertions read shared preferences, the widget's views, toasts,
 * dialogs or started intents. Search results come from the place server that Telefon starts, and
 * utenNett stops that server to reach the failure messages.
 */
package dalnotec.eurobate;

import static dalnotec.eurobate.Telefon.tekst;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	/**
	 * Filled by aapne or at the top of a test and used by sok; JUnit creates a new instance per
	 * test, so these fields do not carry over between tests.
	 */
	Telefon telefon;
	ConfigureActivity aktivitet;

	// Telefonen med widgeten (Trondheim) og innstillingene åpne
	void aapne(String imei) throws Exception {
		// EMULATOR with cell -1 and LAC -1 is the setup whose widget shows Trondheim, which the
		// widget assertions in these tests rely on.
		telefon = new Telefon(imei, -1, -1);
		telefon.plasserWidget();
		// Placing the widget sets telefon.widgetId, which telefon.widget() needs later;
		// setupActivity takes the activity through create, start and resume.
		aktivitet = Robolectric.setupActivity(ConfigureActivity.class);
	}

	/**
	 * Returns the same rows ListView on every call, so a test can keep it and see a later search
	 * refill it, as sokMedKnappOgEnterListerTreffene does at its Enter step.
	 */
	ListView sok(String ord) throws Exception {
		((EditText) aktivitet.findViewById(R.id.searchfield)).setText(ord);
		// kjorTjenester follows the click so that queued main-looper work and any started update
		// service finish before the list is read.
		aktivitet.findViewById(R.id.searchbutton).performClick();
		telefon.kjorTjenester();
		return (ListView) aktivitet.findViewById(R.id.rows);
	}

	/**
	 * Builds a fresh row from the adapter with a null convertView and reads its place name, so the
	 * row need not be on screen.
	 */
	static String sted(ListView liste, int rad) {
		return tekst(liste.getAdapter().getView(rad, null, liste), R.id.sted);
	}

	@Test
	public void fargeneLagresOgWidgetenBygges() throws Exception {
		aapne(WidgetTest.EMULATOR);

		// ButtonBlue picks the blue widget and message layouts and tekst_hvit the white text;
		// kjorTjenester then lets the rebuilt widget come through.
		aktivitet.findViewById(R.id.ButtonBlue).performClick();
		aktivitet.findViewById(R.id.tekst_hvit).performClick();
		telefon.kjorTjenester();

		SharedPreferences valg = telefon.app.getSharedPreferences(yr.PREFS_NAME, 0);
		assertEquals(R.layout.widget_yr_blue, valg.getLong("valgt_layout", 0));
		assertEquals(R.layout.widget_message_blue, valg.getLong("valgt_layout2", 0));
		// Color.WHITE is the int 0xFFFFFFFF, that is -1, so getLong must return -1 here and not
		// 4294967295.
		assertEquals(Color.WHITE, valg.getLong("tekst_farge", 0));
		View w = telefon.widget();
		assertEquals(0xFF1E5AA8, ((ColorDrawable) w.findViewById(R.id.widget).getBackground()).getColor());
		assertEquals(Color.WHITE, WidgetTest.farge(w, R.id.dato1));
		// Only the start is checked because the date follows the name, as "Trondheim dd.MM.yyyy"
		// in WidgetTest shows.
		assertTrue(tekst(w, R.id.dato1).startsWith("Trondheim "));
	}

	@Test
	public void sokMedKnappOgEnterListerTreffene() throws Exception {
		aapne(WidgetTest.EMULATOR);

		// The place search matches names that contain the word, ignoring case, so "trondheim" hits
		// both Trondheim and the airport row.
		ListView treff = sok("trondheim");
		assertEquals(2, treff.getAdapter().getCount());
		assertEquals("Trondheim", sted(treff, 0));
		View rad = treff.getAdapter().getView(1, null, treff);
		assertEquals("Trondheim lufthavn, Værnes", tekst(rad, R.id.sted));
		assertEquals("Flyplass", tekst(rad, R.id.type));

		EditText felt = (EditText) aktivitet.findViewById(R.id.searchfield);
		felt.setText("Tromsø");
		// Enter on the field searches without the button; the count is checked right after the key
		// event with no kjorTjenester call, and the same list now holds one row.
		felt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, treff.getAdapter().getCount());
		assertEquals("Tromsø", sted(treff, 0));
	}

	@Test
	public void tomtFeltOgUkjentStedGirMelding() throws Exception {
		aapne(WidgetTest.EMULATOR);

		// An empty field gives a toast rather than a result list, although the server would match
		// every place for an empty word.
		sok("");
		assertEquals("Søkefeltet er tomt", ShadowToast.getTextOfLatestToast());

		// This is the error text the place server returns when nothing matches, so the dialog
		// shows the server's own message.
		sok("Atlantis");
		assertEquals("Fant ingen steder med det navnet",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// utenNett stops the server until the next Telefon, so this search fails and gives a toast
		// instead of a dialog.
		telefon.utenNett();
		sok("bergen");
		assertEquals("Klarte ikke å søke etter steder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void valgtTreffVisesIWidgeten() throws Exception {
		aapne(WidgetTest.EMULATOR);

		// Lower-case "værnes" still finds "Trondheim lufthavn, Værnes"; clicking that first row
		// selects it, and kjorTjenester runs the fetch that puts it in the widget.
		shadowOf(sok("værnes")).performItemClick(0);
		telefon.kjorTjenester();

		assertTrue(tekst(telefon.widget(), R.id.dato1).startsWith("Trondheim lufthavn, Værnes "));
	}

	@Test
	public void treffetsMenyHenterVaerViserKartOgNettside() throws Exception {
		aapne(WidgetTest.EMULATOR);
		ListView treff = sok("trondheim");
		// The long click on row 1, the airport, sets the row that the context menu items act on.
		treff.getOnItemLongClickListener().onItemLongClick(treff, null, 1, 1);

		// Item ids 3, 4 and 1 open the map, open the web page and fetch the weather for that row,
		// as the asserts after each show.
		assertTrue(aktivitet.onContextItemSelected(new RoboMenuItem(3)));
		Intent kart = shadowOf(aktivitet).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, kart.getAction());
		assertEquals("geo:63.4578,10.9240?z=19", kart.getDataString());

		assertTrue(aktivitet.onContextItemSelected(new RoboMenuItem(4)));
		assertEquals("http://m.weather.example/sted/Norge/Værnes/?spr=nb",
				shadowOf(aktivitet).getNextStartedActivity().getDataString());

		assertTrue(aktivitet.onContextItemSelected(new RoboMenuItem(1)));
		telefon.kjorTjenester();
		assertTrue(tekst(telefon.widget(), R.id.dato1).startsWith("Trondheim lufthavn, Værnes "));
	}

	@Test
	public void sisteStederListesOgKanVelges() throws Exception {
		// Its own IMEI gives this test its own recent-places list on the server, newest first:
		// placement fetches the airport, the cell change and refresh fetch Bergen, so Bergen is
		// row 0.
		telefon = new Telefon("490154203237518", 33445566, 20202);
		telefon.plasserWidget();
		telefon.celle(11223344, 10101);
		telefon.trykk(R.id.refresh);
		aktivitet = Robolectric.setupActivity(ConfigureActivity.class);

		// neste then neste2 move on to the recent-places page, and kjorTjenester lets its fetch
		// finish.
		aktivitet.findViewById(R.id.neste).performClick();
		aktivitet.findViewById(R.id.neste2).performClick();
		telefon.kjorTjenester();
		ListView siste = (ListView) aktivitet.findViewById(R.id.rows_siste);
		assertEquals(2, siste.getAdapter().getCount());
		assertEquals("Bergen", sted(siste, 0));
		assertEquals("Trondheim lufthavn, Værnes", sted(siste, 1));

		// Clicking row 1 picks the airport, which the widget shows once the service has run.
		shadowOf(siste).performItemClick(1);
		telefon.kjorTjenester();
		assertTrue(tekst(telefon.widget(), R.id.dato1).startsWith("Trondheim lufthavn, Værnes "));

		telefon.utenNett();
		// hent_siste is called directly to refetch the list while the server is stopped.
		aktivitet.hent_siste();
		assertEquals("Klarte ikke å hente siste steder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void etterFeilAapnerSokesiden() throws Exception {
		// Cell 999 with LAC 1 makes the placement fail, as in ukjentCelleGirFeilvisning, so the
		// widget holds its error view with searchbutton2.
		telefon = new Telefon("356938035643809", 999, 1);
		telefon.plasserWidget();

		// The click starts ConfigureActivity; its intent is taken and used to build the activity,
		// so whatever it carries reaches onCreate.
		telefon.trykk(R.id.searchbutton2);
		Intent start = shadowOf(telefon.app).getNextStartedActivity();
		aktivitet = Robolectric.buildActivity(ConfigureActivity.class, start).setup().get();

		// After this same failed placement ukjentCelleGirFeilvisning finds errorupdate at 2; here
		// it is back to 1 once the click and the activity start have run.
		assertEquals(1, ((ViewFlipper) aktivitet.findViewById(R.id.Flipper)).getDisplayedChild());
		assertEquals(1, yr.errorupdate);
	}
}
