/*
 * Robolectric tests of the widget itself. Each test makes a Telefon with an IMEI and a GSM cell
 * and places the widget, which runs the update service against the local servers. The tests then
 * read the widget's views: place and date, the three periods with temperature colors and icons,
 * the update time, or the error message. Buttons are pressed through Telefon.trykk, which also
 * runs any service they start, so a refresh, a back press or a cell change shows before the next
 * assertion.
 */
package dalnotec.eurobate;

import static dalnotec.eurobate.Telefon.tekst;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The IMEI used with cell -1 and LAC -1 in these and the activity tests; that setup gives the
	 * Trondheim forecast.
	 */
	static final String EMULATOR = "000000000000000";

	static int farge(View w, int id) {
		return ((TextView) w.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * Gives the resource id the ImageView's drawable was created from, read through Robolectric's
	 * shadow, so it compares directly with R.drawable ids.
	 */
	static int bilde(View w, int id) {
		return shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void plassertWidgetViserVaeretVedTelefonensCelle() throws Exception {
		Telefon telefon = new Telefon(EMULATOR, -1, -1);
		View w = telefon.plasserWidget();

		// The date is today's in dd.MM.yyyy, the pattern the forecast server fills in, so the
		// expected text is built at run time.
		assertEquals("Trondheim " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()), tekst(w, R.id.dato1));
		assertEquals("Natt", tekst(w, R.id.periode1));
		assertEquals("Morgen", tekst(w, R.id.periode2));
		assertEquals("Ettermiddag", tekst(w, R.id.periode3));
		assertEquals("-3°", tekst(w, R.id.temp1));
		// The asserts pin -3° to blue, 0° to black and 4° to red.
		assertEquals(Color.BLUE, farge(w, R.id.temp1));
		assertEquals("0°", tekst(w, R.id.temp2));
		assertEquals(Color.BLACK, farge(w, R.id.temp2));
		assertEquals("4°", tekst(w, R.id.temp3));
		assertEquals(Color.RED, farge(w, R.id.temp3));
		assertEquals(R.drawable.icon03d, bilde(w, R.id.icon1));
		assertEquals(R.drawable.icon09, bilde(w, R.id.icon2));
		assertEquals(R.drawable.icon02d, bilde(w, R.id.icon3));
		// Only the pattern is checked, since the time is the fetch time in HH:mm.
		assertTrue(tekst(w, R.id.oppdatert).matches("Sist oppdatert: \\d\\d:\\d\\d"));
		// The last good answer is kept under data_siste as text whose first ;;;-separated field is
		// the place name.
		assertTrue(telefon.app.getSharedPreferences(yr.PREFS_NAME, 0).getString("data_siste", "").startsWith("Trondheim;;;"));
	}

	@Test
	public void ukjentCelleGirFeilvisning() throws Exception {
		// Cell 999 with LAC 1 gets no position, so the widget shows the error message and
		// yr.errorupdate is 2 afterwards.
		Telefon telefon = new Telefon("356938035643809", 999, 1);
		View w = telefon.plasserWidget();

		assertEquals("Klarte ikke å hente været. Fant ikke noe sted nær deg.", tekst(w, R.id.message));
		assertEquals(2, yr.errorupdate);

		// Tilbake før noe svar er lagret: feilvisningen igjen
		telefon.trykk(R.id.tilbake);
		assertEquals("Klarte ikke å hente været. Ingen tidligere værdata.", tekst(telefon.widget(), R.id.message));

		// Uten dekning er det ingen celle
		shadowOf(telefon.tm).setCellLocation(null);
		// A null cell location on refresh2 ends in the same message as the unknown cell.
		telefon.trykk(R.id.refresh2);
		assertEquals("Klarte ikke å hente været. Fant ikke noe sted nær deg.", tekst(telefon.widget(), R.id.message));
	}

	@Test
	public void oppdaterKnappenHenterVaeretForPosisjonenPaaNytt() throws Exception {
		Telefon telefon = new Telefon(EMULATOR, -1, -1);
		telefon.plasserWidget();
		// Changing the cell after placement and pressing refresh gives Bergen, so refresh reads
		// the current cell and does not reuse the placement's.
		telefon.celle(11223344, 10101);

		telefon.trykk(R.id.refresh);

		assertTrue(tekst(telefon.widget(), R.id.dato1).startsWith("Bergen "));
	}

	@Test
	public void tilbakeEtterFeilViserSisteGodeSvar() throws Exception {
		Telefon telefon = new Telefon(EMULATOR, -1, -1);
		telefon.plasserWidget();
		// A failing refresh after a good one shows the error view; tilbake then brings back the
		// last good answer, unlike ukjentCelleGirFeilvisning, where nothing had been stored.
		telefon.celle(999, 1);
		telefon.trykk(R.id.refresh);
		assertTrue(tekst(telefon.widget(), R.id.message).startsWith("Klarte ikke"));

		telefon.trykk(R.id.tilbake);

		assertTrue(tekst(telefon.widget(), R.id.dato1).startsWith("Trondheim "));
	}
}
