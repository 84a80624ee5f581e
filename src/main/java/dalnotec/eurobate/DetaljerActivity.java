/*
 * Shows a detail screen built from the yr.data string array: index 7 becomes the upper-cased
 * title, index 8 the body text, and indices 1 to 3 three periods, each split into a period name,
 * icon number, temperature and info. Clicking the detaljer view closes the screen, met_knapp opens
 * the meteogram activity, and yr_knapp opens yr.data[6] as a URI.
 */
package dalnotec.eurobate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class DetaljerActivity extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.detaljer);

		TextView tittel = (TextView) findViewById(R.id.tittel);
		// toUpperCase uses the default locale.
		tittel.setText(yr.data[7].toUpperCase());
		
		TextView tekst = (TextView) findViewById(R.id.tekst);
		tekst.setText(yr.data[8]);

        // Maps icon numbers 1 to 15 to drawables; any other number finds no entry, and unboxing
        // that null in setImageResource throws NullPointerException.
        HashMap<Integer, Integer> bilder=new HashMap<Integer, Integer>();
        bilder.put(1, R.drawable.icon01d);	bilder.put(2, R.drawable.icon02d);
        bilder.put(3, R.drawable.icon03d);	bilder.put(4, R.drawable.icon04);
        bilder.put(5, R.drawable.icon05d);	bilder.put(6, R.drawable.icon06d);
        bilder.put(7, R.drawable.icon07d);	bilder.put(8, R.drawable.icon08d);
        bilder.put(9, R.drawable.icon09);	bilder.put(10, R.drawable.icon10);
        bilder.put(11, R.drawable.icon11);	bilder.put(12, R.drawable.icon12);
        bilder.put(13, R.drawable.icon13);	bilder.put(14, R.drawable.icon14);
        bilder.put(15, R.drawable.icon15);
        
        // The limit of 4 keeps commas inside the info part, so "Natt,3,-2,Lett vind, skyer" gives
        // Natt, 3, -2 and "Lett vind, skyer"; with fewer than three commas, the index reads below
        // throw.
        String[] P1 = yr.data[1].split(",",4); 
        String[] P2 = yr.data[2].split(",",4);
        String[] P3 = yr.data[3].split(",",4);
        String periode1 = P1[0];
        String periode2 = P2[0];
        String periode3 = P3[0];
        // parseInt throws NumberFormatException if an icon field is not an integer.
        int b1 = Integer.parseInt(P1[1]);
        String temp1 = P1[2];
        int b2 = Integer.parseInt(P2[1]);
        String temp2 = P2[2];
        int b3 = Integer.parseInt(P3[1]);
        String temp3 = P3[2];
        String info1 = P1[3];
        String info2 = P2[3];
        String info3 = P3[3];

		ImageView icon1 = (ImageView) findViewById(R.id.icon1);
		icon1.setImageResource(bilder.get(b1));

		ImageView icon2 = (ImageView) findViewById(R.id.icon2);
		icon2.setImageResource(bilder.get(b2));

		ImageView icon3 = (ImageView) findViewById(R.id.icon3);
		icon3.setImageResource(bilder.get(b3));

		//Setup Temp
		TextView t1 = (TextView) findViewById(R.id.temp1);
		t1.setText(temp1+"°");

		TextView t2 = (TextView) findViewById(R.id.temp2);
		t2.setText(temp2+"°");

		TextView t3 = (TextView) findViewById(R.id.temp3);
		t3.setText(temp3+"°");

		//Setup periode
		TextView p1 = (TextView) findViewById(R.id.periode1);
		p1.setText(periode1);

		TextView p2 = (TextView) findViewById(R.id.periode2);
		p2.setText(periode2);

		TextView p3 = (TextView) findViewById(R.id.periode3);
		p3.setText(periode3);

		//Setup info
		TextView i1 = (TextView) findViewById(R.id.info1);
		i1.setText(info1);

		TextView i2 = (TextView) findViewById(R.id.info2);
		i2.setText(info2);

		TextView i3 = (TextView) findViewById(R.id.info3);
		i3.setText(info3);
		
        findViewById(R.id.detaljer).setOnClickListener(this);        
        findViewById(R.id.yr_knapp).setOnClickListener(this); 
        findViewById(R.id.met_knapp).setOnClickListener(this);

    }
    
    @Override
    public void onClick(View v) {
		String yrlink;
		
      	switch (v.getId()) {
    	case R.id.detaljer:
    		finish();
    		break;
    		
    	case R.id.met_knapp:
    		Intent MetIntent = new Intent(getBaseContext(),meteogram.class); 
    		startActivity(MetIntent);
    		break;

    	case R.id.yr_knapp:
    		// The link is taken from index 6 when clicked and opened as it is with ACTION_VIEW.
    		yrlink = yr.data[6];
    		Intent yrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(yrlink)); 
    		startActivity(yrIntent);
    		break;

      	}
    }    
}
