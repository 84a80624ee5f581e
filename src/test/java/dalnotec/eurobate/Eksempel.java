package dalnotec.eurobate;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a phone with the widget on its home screen, as Android runs it. Not part of the plain
 * test run; run it with  mvn -B test -Dtest=Eksempel  (another cell: -Dcelle=11223344 -Dlac=10101).
 */
@RunWith(RobolectricTestRunner.class)
public class Eksempel {

	@Test
	public void visWidget() throws Exception {
		// The defaults are the IMEI of WidgetTest.EMULATOR and no cell (-1), the setup the other
		// tests show as Trondheim.
		Telefon telefon = new Telefon(System.getProperty("imei", "000000000000000"),
				Integer.getInteger("celle", -1), Integer.getInteger("lac", -1));
		View w = telefon.plasserWidget();
		System.out.println("Widgeten viser:\n  " + Telefon.tekst(w, R.id.dato1));
		// Each pair is a period label and its temperature, in the widget's left-to-right order.
		int[][] perioder = { { R.id.periode1, R.id.temp1 }, { R.id.periode2, R.id.temp2 }, { R.id.periode3, R.id.temp3 } };
		for (int[] p : perioder) {
			System.out.println("  " + Telefon.tekst(w, p[0]) + ": " + Telefon.tekst(w, p[1]));
		}
		System.out.println("  " + Telefon.tekst(w, R.id.oppdatert));
	}
}
