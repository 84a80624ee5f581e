/*
 * Runs a home-screen weather widget. A system update or a button broadcast reaches the provider,
 * which starts UpdateService; the service's single worker thread builds RemoteViews and pushes
 * them to every instance of this widget. In fetch modes the worker locates the phone from its GSM
 * cell, asks the weather server for a forecast, splits the ";;;"-separated reply and caches good
 * replies in shared preferences; in cache mode it re-reads the last saved reply. Receiver and
 * service share state through static fields and the preferences file, so update must be set before
 * startService for the worker to read the intended mode.
 */
package dalnotec.eurobate;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The static fields live as long as the process, so a fresh process starts again with update 1 and
 * no data.
 */
public class yr extends AppWidgetProvider {
	
	/**
	 * Holds layout, colour and cached reply; the receiver and the service must open the same file
	 * name.
	 */
	public static final String PREFS_NAME = "DalnoTecPrefsFile";
	/**
	 * Fields of the most recently loaded reply; element 0 is either the place name or the marker
	 * ERROR.
	 */
	public static String[] data;
	/**
	 * Sent as the id query parameter when update is 2, instead of cell and coordinates.
	 */
	public static int id = 0;
	/**
	 * Read on the worker thread by buildUpdate and hent_temp_yr; mode 2 is set back to 1 once its
	 * URL is built, so the next plain refresh locates by cell again.
	 */
	public static int update = 1; // 1: Start update 2: Update via trykk 3: Loade gammel
 	/**
 	 * Set to 2 whenever buildUpdate produces the error layout.
 	 */
 	public static int errorupdate = 1;
    /**
     * Button actions; each PendingIntent names yr explicitly so only this provider receives them,
     * and onReceive dispatches on the action string.
     */
    final static String ACTION_APPWIDGET_UPDATE = "dalnotec.eurobate.APPWIDGET_UPDATE";
    final static String ACTION_APPWIDGET_TILBAKE = "dalnotec.eurobate.APPWIDGET_TILBAKE";
    final static String ACTION_APPWIDGET_VIS_WIDGET = "dalnotec.eurobate.APPWIDGET_VIS_WIDGET";

    /**
     * Builds the widget content off the main thread; every start request is queued on one shared
     * worker, so builds never overlap and finish in request order.
     */
    public static class UpdateService extends Service {

		// Henting fra nettet i bakgrunnen, én oppdatering om gangen, i den rekkefølgen de startes
		static final ExecutorService arbeider = Executors.newSingleThreadExecutor();

		@Override
		public void onStart(Intent intent, int startId) {
			Log.d("DALNOTEC", "onStart: " + intent + "THIS: " + UpdateService.this);
			arbeider.execute(new Runnable() { public void run() {
	        // Build the widget update
			RemoteViews updateViews = buildUpdate(UpdateService.this);

	        // Push update for this widget to the home screen
	        Log.d("DALNOTEC", "PUSH UPDATE TO HOME SCREEN");
	        // A ComponentName targets every instance of this provider at once rather than a single
	        // appWidgetId.
	        ComponentName thisWidget = new ComponentName(UpdateService.this, yr.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
	        manager.updateAppWidget(thisWidget, updateViews);
			}});
		}
   
	    /**
	     * Loads data according to update, then fills either the forecast layout or the error
	     * layout, attaching click targets to each.
	     */
	    public RemoteViews buildUpdate(Context context) {
			
	    	Log.d("DALNOTEC", "buildUPDATE: "+context+ "THIS: "+UpdateService.this );

	    	
	    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    	
	    	// Values are stored as long and narrowed to int; 0 means unset, so a stored colour of
	    	// 0 also falls back to black.
	    	int valgt_layout = (int) settings.getLong("valgt_layout", 0);
	    	int valgt_layout2 = (int) settings.getLong("valgt_layout2", 0);
	    	int tekst_farge = (int) settings.getLong("tekst_farge", 0);

	    	if(valgt_layout == 0) {
	    		valgt_layout = R.layout.widget_yr;
	    	}
	    	if(valgt_layout2 == 0) {
	    		valgt_layout2 = R.layout.widget_message;
	    	}
	    	if(tekst_farge == 0) {
	    		tekst_farge = Color.BLACK;
	    	}
	
	    	Log.d("DALNOTEC", "VALGT LAYOUT1: " + valgt_layout);	
	    	Log.d("DALNOTEC", "VALGT LAYOUT2: " + valgt_layout2);	
	    	Log.d("DALNOTEC", "VALGT FARGE: " + tekst_farge);	

  	    	// Bygg opp nye oppdateringer 
	        if(update == 1 || update == 2) {
		        // Blocking network call; its result is either a forecast or "ERROR;;;reason".
		        String data_string = hent_temp_yr();
		        data = data_string.split(";;;");
		        
		        Log.d("DALNOTEC", "HENTER DATA: " + data_string);	        
		        
		        // Lagre til settings
		        if(!data[0].equals("ERROR")) {
				    // Only successful replies are cached, so data_siste keeps the last good
				    // forecast and a failed fetch never replaces it.
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString("data_siste", data_string);
				
				    // Commit the edits!
				    editor.commit();
		        }
	        } else if(update == 3) { // loade gammel
		        // With nothing cached, this default goes through the error branch and its second
		        // field becomes the shown reason.
		        String data_string = settings.getString("data_siste", "ERROR;;;Ingen tidligere værdata.");		        
		        data = data_string.split(";;;");
	        	
	        }
	        
	    	// Bygg opp RemoteView
	        RemoteViews updateViews;
	        if(data[0].equals("ERROR") ) {
				updateViews = new RemoteViews(context.getPackageName(), valgt_layout2);

			    // For the fallback reply "ERROR;;;INTERN", data[1] is "INTERN" and is appended to
			    // the fixed prefix.
			    String errorMessage = "Klarte ikke å hente været. " + data[1];
			    updateViews.setTextViewText(R.id.message, errorMessage);
			    updateViews.setTextColor(R.id.message, tekst_farge);

			    // Legge inn ClickListener hvis error
				Intent RefreshIntent = new Intent(ACTION_APPWIDGET_UPDATE);
				RefreshIntent.setComponent( new ComponentName( context, yr.class ) );	
				// Request code 0 is shared with the Tilbake broadcast, but the actions differ, so
				// the two PendingIntents stay distinct instead of replacing each other.
				PendingIntent RefreshPendingIntent = PendingIntent.getBroadcast(context, 0, RefreshIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.refresh2, RefreshPendingIntent);
				
				Intent SearchIntent= new Intent(context, ConfigureActivity.class);
				PendingIntent SearchPendingIntent = PendingIntent.getActivity(context, 0, SearchIntent,0);
				updateViews.setOnClickPendingIntent(R.id.searchbutton2, SearchPendingIntent);
				
			    // Error! Sett errorupdate
			    errorupdate = 2;
			    
				// The Tilbake button asks onReceive to show the cached forecast via update mode 3.
				Intent TilbakeIntent = new Intent(ACTION_APPWIDGET_TILBAKE);
				TilbakeIntent.setComponent( new ComponentName( context, yr.class ) );	
				PendingIntent TilbakePendingIntent = PendingIntent.getBroadcast(context, 0, TilbakeIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.tilbake, TilbakePendingIntent);

				
			    } else {
			    // Legg inn RemoteViews
			    Log.d("DALNOTEC", "Ny RemoteView Package: " + context.getPackageName());	
			    
				updateViews = new RemoteViews(context.getPackageName(), valgt_layout);	
				
				// Legg inn ikoner
				HashMap<Integer,Integer> bilder = new HashMap<Integer,Integer>();
				// Keys are the icon numbers the server sends in each period, 1 to 15.
				bilder.put(1, R.drawable.icon01d);
				bilder.put(2, R.drawable.icon02d);
				bilder.put(3, R.drawable.icon03d);
				bilder.put(4, R.drawable.icon04);
				bilder.put(5, R.drawable.icon05d);
				bilder.put(6, R.drawable.icon06d);
				bilder.put(7, R.drawable.icon07d);
				bilder.put(8, R.drawable.icon08d);
				bilder.put(9, R.drawable.icon09);
				bilder.put(10, R.drawable.icon10);
				bilder.put(11, R.drawable.icon11);
				bilder.put(12, R.drawable.icon12);
				bilder.put(13, R.drawable.icon13);
				bilder.put(14, R.drawable.icon14);
				bilder.put(15, R.drawable.icon15);
				
				// Expected reply: place;;;P1;;;P2;;;P3;;;date;;;updated, each period as
				// "name,icon,temp". For example, period "Natt,3,-2" gives periode1 "Natt", b1 3
				// (icon03d) and temp1 "-2".
				String sted = data[0];
				String dato = data[4];
				String sist_opd = "Sist oppdatert: " + data[5];
				String[] P1 = data[1].split(",");
				String[] P2 = data[2].split(",");
				String[] P3 = data[3].split(",");
				String periode1 = P1[0];
				String periode2 = P2[0];
				String periode3 = P3[0];
				// Icon numbers and temperatures must be plain integers, because parseInt is
				// applied to both.
				int b1 = Integer.parseInt(P1[1]);
				String temp1 = P1[2];
				int b2 = Integer.parseInt(P2[1]);			
				String temp2 = P2[2];
				int b3 = Integer.parseInt(P3[1]);			
				String temp3 = P3[2];
				
				
				// Sett riktig farge på tekst  
				updateViews.setTextColor(R.id.dato1, tekst_farge ); 
				updateViews.setTextColor(R.id.periode1, tekst_farge ); 
				updateViews.setTextColor(R.id.periode2, tekst_farge ); 
				updateViews.setTextColor(R.id.periode3, tekst_farge ); 
				updateViews.setTextColor(R.id.oppdatert, tekst_farge ); 
				
				// Below zero is blue, exactly zero uses the configured text colour, and above zero
				// is red; "-2" is therefore blue and shown as "-2°".
				if(Integer.parseInt(temp1) < 0) {
					updateViews.setTextColor(R.id.temp1, Color.BLUE ); 	
				} else if(Integer.parseInt(temp1) == 0) {
					updateViews.setTextColor(R.id.temp1, tekst_farge ); 		
				} else {
					updateViews.setTextColor(R.id.temp1, Color.RED ); 
				}
				
				if(Integer.parseInt(temp2) < 0) {
					updateViews.setTextColor(R.id.temp2, Color.BLUE ); 	
				} else if(Integer.parseInt(temp2) == 0) {
					updateViews.setTextColor(R.id.temp2, tekst_farge ); 		
				} else {
					updateViews.setTextColor(R.id.temp2, Color.RED ); 
				}		

				if(Integer.parseInt(temp3) < 0) {
					updateViews.setTextColor(R.id.temp3, Color.BLUE ); 	
				} else if(Integer.parseInt(temp3) == 0) {
					updateViews.setTextColor(R.id.temp3, tekst_farge ); 		
				} else {
					updateViews.setTextColor(R.id.temp3, Color.RED ); 
				}					
				
				
				// Remoteviews endrer innehold
				updateViews.setTextViewText(R.id.dato1, sted +" "+ dato);
				updateViews.setTextViewText(R.id.periode1, periode1);
				updateViews.setTextViewText(R.id.periode2, periode2);
				updateViews.setTextViewText(R.id.periode3, periode3);
				updateViews.setTextViewText(R.id.temp1, temp1+ "°");
				updateViews.setTextViewText(R.id.temp2, temp2+ "°");
				updateViews.setTextViewText(R.id.temp3, temp3+ "°");
				updateViews.setImageViewResource(R.id.icon1, bilder.get(b1));
				updateViews.setImageViewResource(R.id.icon2, bilder.get(b2));
				updateViews.setImageViewResource(R.id.icon3, bilder.get(b3));		
	
				updateViews.setTextViewText(R.id.oppdatert, sist_opd);
				
				// Add Intents til temp fields (to details)
				Intent TekstIntent = new Intent(context, DetaljerActivity.class); 
				// One PendingIntent is shared by all six icon and temperature views, so any of
				// them opens DetaljerActivity.
				PendingIntent TekstPendingIntent = PendingIntent.getActivity(context, 0, TekstIntent,0);
				updateViews.setOnClickPendingIntent(R.id.icon2, TekstPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.temp2, TekstPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.temp3, TekstPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.icon3, TekstPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.icon1, TekstPendingIntent);
				updateViews.setOnClickPendingIntent(R.id.temp1, TekstPendingIntent);
	
				
				// Add click listener
				Intent RefreshIntent = new Intent(ACTION_APPWIDGET_UPDATE);
				RefreshIntent.setComponent( new ComponentName( context, yr.class ) );	
				PendingIntent RefreshPendingIntent = PendingIntent.getBroadcast(context, 0, RefreshIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.refresh, RefreshPendingIntent);
	
				
				// Klikk på widget -> åpne innstillinger
				Intent FargeIntent = new Intent(context, ConfigureActivity.class); 
				PendingIntent FargePendingIntent = PendingIntent.getActivity(context, 0, FargeIntent,0);
				// Clicks on the widget root open ConfigureActivity; child views with their own
				// intents handle their clicks first.
				updateViews.setOnClickPendingIntent(R.id.widget, FargePendingIntent);		
		    }
	    	
			Log.d("DALNOTEC", "RETURN updateViews");	

			return updateViews;
	    }
	    
	    @Override
	    public IBinder onBind(Intent intent) {
	         // We don't need to bind to this service
	         return null;
	    }	
	    
	    /**
	     * Builds the query URL for the current mode, performs the GET, and returns the body or
	     * "ERROR;;;INTERN" when the request throws.
	     */
	    public String hent_temp_yr() {
	    	String url = null;
	    	Locale lang = Locale.getDefault();
	    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    	String imei =  tm.getDeviceId();
	    	
	    	if (update==1) {
		    	// Uten dekning, eller på en CDMA-telefon, er det ingen GSM-celle: cellid og lac blir -1
		    	CellLocation celle = tm.getCellLocation();
		    	GsmCellLocation location = celle instanceof GsmCellLocation ? (GsmCellLocation) celle : new GsmCellLocation();
		    	int cellID = location.getCid();
		    	int lac = location.getLac();
		    	
		    	// Sett static cellid og lac hvis emulator-fant. Cellid blir notcompatible hvis den er -1
		    	// Cellid og lac er riggnummer for telenorstasjon i trondheim
		    	if (cellID == -1 && "000000000000000".equals(imei)) {
		    		cellID = 13214278;  
		    		lac = 20201;
		    	} 
		    	
		    	HashMap<String, Double> coordinates = new HashMap<String, Double>();
		    	double lat = 0;
		    	double lon = 0;
		    	try {
		    		// When the lookup fails or returns no match, the missing map entry makes
		    		// unboxing throw, and the catch leaves lat and lon at 0.
		    		coordinates = hent_lat_lon_google(cellID, lac);
		    		lat = (coordinates.get("lat"));
		    		lon = (coordinates.get("lng"));
		    		} catch(Exception e) {
		    		lat = 0;
		    	}
    	
		    	// The coordinates are appended as doubles (e.g. "63.43" or "0.0") and lang as
		    	// Locale.toString(), such as "nb_NO".
		    	url = "http://android.weather.example/dalnotec.php?lat="+lat+"&lon="+lon+"&cellID="+cellID+"&lac="+lac+"&imei="+imei+"&lang="+lang;
	    	} else if (update==2) { // Update via onclick 
	    		url = "http://android.weather.example/dalnotec.php?id="+id+"&imei="+imei+"&lang="+lang;
	    		// Resetting here makes the id-based request a one-shot.
	    		update = 1;
	    	}
	    	
	    	// Hente temperaturdata
	    	HttpClient client = new DefaultHttpClient();  
	    	HttpGet request = new HttpGet(url);
	        // Also serves as the result when execute or GetText throws, since the catch is empty.
	        String retur = "ERROR;;;INTERN";
	    	try {
	    	    HttpResponse response = client.execute(request);	    	    
	    	    retur = TextHelper.GetText(response);
	    	    } catch (Exception e) { 	
	    	}
	    	// Runs after both success and failure, releasing the client's connections.
	    	client.getConnectionManager().shutdown();
	    	return retur;
		}  	

	    
		/**
		 * Posts a binary request for one cell and decodes the reply; the map holds "lat" and "lng"
		 * only when the reply code is 0, otherwise it is empty.
		 */
		private HashMap<String, Double> hent_lat_lon_google(int cellID, int lac) throws Exception{ 
			String 	urlString = "http://www.google.com/glm/mmap";
				HashMap<String, Double> coordinates= new HashMap<String, Double>();
	
			URL url = new URL(urlString);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection(); 
			httpConn.setRequestMethod("POST");
	
			httpConn.setDoOutput(true);  
			httpConn.setDoInput(true);
			httpConn.connect();
			OutputStream outputStream = httpConn.getOutputStream();
	
			// The request body must be fully written before getInputStream, which sends it and
			// waits for the response.
			WriteData(outputStream, cellID, lac);
	
			InputStream inputStream = httpConn.getInputStream();
			DataInputStream dataInputStream = new DataInputStream(inputStream); 
	
			// A short and a byte of header are skipped before the result code. Coordinates follow
			// as scaled integers, so 63430000 / 1000000 becomes 63.43.
			dataInputStream.readShort();
			dataInputStream.readByte();
			int code = dataInputStream.readInt();
			if (code == 0) { 
				double lat = (double)dataInputStream.readInt() / 1000000;
				double lng = (double)dataInputStream.readInt() / 1000000;
				// The remaining fields are read and discarded; only latitude and longitude are
				// used.
				dataInputStream.readInt();
				dataInputStream.readInt();
				dataInputStream.readUTF();
				coordinates.put("lat", lat);
				coordinates.put("lng", lng);
			}
	
			return coordinates; 
		}  
	
		/**
		 * Writes the request as big-endian fields in a fixed order, with strings as writeUTF
		 * length-prefixed modified UTF-8; cell and lac sit at fixed positions, so any change in
		 * field order or width corrupts the request.
		 */
		private void WriteData(OutputStream out, int cell, int lac) throws IOException{ 
			DataOutputStream dataOutputStream = new DataOutputStream(out);
			dataOutputStream.writeShort(21);
			dataOutputStream.writeLong(0);
			dataOutputStream.writeUTF("en");
			dataOutputStream.writeUTF("Android");
			dataOutputStream.writeUTF("1.0");
			dataOutputStream.writeUTF("Web");
			dataOutputStream.writeByte(27);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(3);
			dataOutputStream.writeUTF("");
			dataOutputStream.writeInt(cell); 
			dataOutputStream.writeInt(lac);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);	    	
			// Pushes every written byte to the connection before the response is requested.
			dataOutputStream.flush();
		} 
		
    }
  
    /**
     * Leaves update unchanged, so a system update uses whatever mode was last set, initially 1.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    // To prevent any ANR timeouts, we perform the update in a service
	    context.startService(new Intent(context, UpdateService.class));
    }
  
    // Når en knapp klikkes, oppdateres widgeten via UpdateService
    @Override
    public void onReceive(final Context context, Intent intent) {

    	// Both button actions first show the message layout as a placeholder, then start the
    	// service in the chosen mode.
    	String action = intent.getAction();

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	int valgt_layout2 = (int) settings.getLong("valgt_layout2", 0);
    	int tekst_farge = (int) settings.getLong("tekst_farge", 0);

    	if(valgt_layout2 == 0) {
    		valgt_layout2 = R.layout.widget_message;
    	}
    	if(tekst_farge == 0) {
    		tekst_farge = Color.BLACK;
    	}
    	Log.d("DALNOTEC", "onReceive FØR ACTION: " + action + " CONTEXT" + context.getPackageName() );			
		
    	if (ACTION_APPWIDGET_TILBAKE.equals(action)) {
    		
        	Log.d("DALNOTEC", "ACTION TILBAKE");	 
    		// The message layout gets only its text colour here and no click intents, until the
    		// service pushes real content.
    		RemoteViews updateViews = new RemoteViews(context.getPackageName(), valgt_layout2);
		
		    updateViews.setTextColor(R.id.message, tekst_farge);
		
		    ComponentName thisWidget = new ComponentName(context, yr.class);
		    AppWidgetManager manager = AppWidgetManager.getInstance(context);
		    manager.updateAppWidget(thisWidget, updateViews);
	    	// Must come before startService so the worker thread reads mode 3 and loads from cache
	    	// instead of fetching.
	    	update = 3; // hent fra cache, og kall update
		    context.startService(new Intent(context, UpdateService.class));
	    	
    	// Kall UpdateService standard måte	
		} else if (ACTION_APPWIDGET_UPDATE.equals(action)) {

        	Log.d("DALNOTEC", "ACTION UPDATE");	 
    		  RemoteViews updateViews = new RemoteViews(context.getPackageName(), valgt_layout2);
		  
    		  updateViews.setTextColor(R.id.message, tekst_farge);
  		  
		  ComponentName thisWidget = new ComponentName(context, yr.class);
		  AppWidgetManager manager = AppWidgetManager.getInstance(context);
		  manager.updateAppWidget(thisWidget, updateViews);
	    
		  // Mode 1 makes the worker locate by cell, fetch anew, and cache the reply if it
		  // succeeds.
		  update = 1; // lagre til cache, og kall update
		  context.startService(new Intent(context, UpdateService.class));
		  
		  
	    } else { 
	    	// Other actions, including the system widget update broadcast, go to
	    	// AppWidgetProvider, which calls onUpdate.
	    	super.onReceive(context, intent); 
	    }
   }
       
    
}
