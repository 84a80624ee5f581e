/*
 * Robolectric test of DetaljerActivity, opened the way the widget opens it: a click on a
 * temperature in the placed widget starts it, and the test builds the activity from that started
 * intent. It checks the Trondheim forecast text, periods, temperatures and icons. It then checks
 * that the buttons open the web page by ACTION_VIEW and start the meteogram activity, and that a
 * click on the view finishes the activity.
 */
package dalnotec.eurobate;

import static dalnotec.eurobate.Telefon.tekst;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetaljerActivityTest {

	@Test
	public void detaljeneViserVarseletOgLenkene() throws Exception {
		Telefon telefon = new Telefon(WidgetTest.EMULATOR, -1, -1);
		// temp2 in the widget is the way in; the intent it starts is read back from the
		// application's shadow.
		telefon.plasserWidget().findViewById(R.id.temp2).performClick();
		Intent start = shadowOf(telefon.app).getNextStartedActivity();
		// Building from that intent, not a bare one, gives the activity whatever the widget put in
		// it.
		DetaljerActivity aktivitet = Robolectric.buildActivity(DetaljerActivity.class, start).setup().get();
		View v = aktivitet.findViewById(R.id.detaljer);

		assertEquals("TRONDHEIM I DAG", tekst(v, R.id.tittel));
		assertEquals("Skyet med litt sol, lett bris fra sørvest.", tekst(v, R.id.tekst));
		assertEquals("Morgen", tekst(v, R.id.periode2));
		assertEquals("0°", tekst(v, R.id.temp2));
		assertEquals("Regn, 1 mm", tekst(v, R.id.info2));
		assertEquals("Ettermiddag", tekst(v, R.id.periode3));
		assertEquals("4°", tekst(v, R.id.temp3));
		assertEquals("Svak vind", tekst(v, R.id.info3));
		// The icons match the widget's first two periods in WidgetTest, icon03d and icon09.
		assertEquals(R.drawable.icon03d, WidgetTest.bilde(v, R.id.icon1));
		assertEquals(R.drawable.icon09, WidgetTest.bilde(v, R.id.icon2));

		v.findViewById(R.id.yr_knapp).performClick();
		Intent nettside = shadowOf(aktivitet).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nettside.getAction());
		assertEquals("http://m.weather.example/sted/Norge/Trondheim/", nettside.getDataString());

		v.findViewById(R.id.met_knapp).performClick();
		assertEquals(meteogram.class.getName(), shadowOf(aktivitet).getNextStartedActivity().getComponent().getClassName());

		v.performClick();
		assertTrue(aktivitet.isFinishing());
	}
}
