package dalnotec.eurobate;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

public class meteogram extends Activity implements OnClickListener {

	WebView myWebView;
	String yrlink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meteogram);
		this.myWebView = (WebView) findViewById(R.id.webView);

		yrlink = yr.data[6];
		// String.replace swaps every "m." in the address, not only the first.
		yrlink = yrlink.replace("m.", "www.");
		yrlink = yrlink + "meteogram.png";
		findViewById(R.id.met_lukk).setOnClickListener(this);
		findViewById(R.id.met_oppdater).setOnClickListener(this);

		oppdater_met(1);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuItem item1 = menu.add("Oppdater meteogram");
	    item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  	    	
            public boolean onMenuItemClick(MenuItem item) {
            	oppdater_met(2);
                return true;
            }
        });
	    return true;
	}
	
	/**
	 * Only type 2 shows the toast, so the initial load with 1 stays silent.
	 */
	public void oppdater_met(Integer type)
	{
	    myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    // With a null base URL, yrlink must be an absolute address for the image to load.
	    myWebView.loadDataWithBaseURL(null, "<img src=\"" + Uri.parse(yrlink) + "\">","text/html", "UTF-8",null);
	    if (type.equals(2)) {Toast.makeText(this, "Oppdaterer meteogramet", Toast.LENGTH_SHORT).show();}	    
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.met_lukk:
			myWebView.clearCache(true);
			finish(); // close popup
			break;
		case R.id.met_oppdater:
			myWebView.clearCache(true);
			oppdater_met(2);
			break;
		default:
		}
	}
}
