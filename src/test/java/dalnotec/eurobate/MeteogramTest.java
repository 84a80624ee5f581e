/*
 * Robolectric test of the meteogram activity after a Trondheim widget is placed. The activity
 * loads the place's meteogram image into a WebView as an img tag. The refresh button clears the
 * WebView cache and shows a toast, the first options-menu item shows another, and the close button
 * finishes the activity.
 */
package dalnotec.eurobate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeteogramTest {

	@Test
	public void meteogrammetVisesOppdateresOgLukkes() throws Exception {
		new Telefon(WidgetTest.EMULATOR, -1, -1).plasserWidget();
		// The widget is placed first, and the meteogram address then names Trondheim, the place
		// that placement fetched.
		meteogram aktivitet = Robolectric.setupActivity(meteogram.class);
		WebView bilde = (WebView) aktivitet.findViewById(R.id.webView);

		assertEquals("<img src=\"http://www.weather.example/sted/Norge/Trondheim/meteogram.png\">",
				shadowOf(bilde).getLastLoadDataWithBaseURL().data);
		assertEquals(0, ShadowToast.shownToastCount());

		aktivitet.findViewById(R.id.met_oppdater).performClick();
		assertTrue(shadowOf(bilde).wasClearCacheCalled());
		assertEquals("Oppdaterer meteogramet", ShadowToast.getTextOfLatestToast());

		RoboMenu meny = new RoboMenu(aktivitet);
		assertTrue(aktivitet.onCreateOptionsMenu(meny));
		((RoboMenuItem) meny.getItem(0)).click();
		// Two toasts in all: the refresh button's and the menu item's.
		assertEquals(2, ShadowToast.shownToastCount());

		aktivitet.findViewById(R.id.met_lukk).performClick();
		assertTrue(aktivitet.isFinishing());
	}
}
