/*
 * Lets the user choose a pair of widget layouts and a text colour, search places through a JSON
 * web service, and load a second place list for this device, across the pages of a ViewFlipper.
 * The choices are kept as three long values in a private preferences file, which onCreate reads
 * back and every button click writes again. Each result row is a HashMap held in mylist or
 * mylist_siste behind a SimpleAdapter. Row clicks and the context menu rebuild that map from its
 * toString form, set yr.id and yr.update, and start yr.UpdateService.
 */
package dalnotec.eurobate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureActivity extends Activity implements View.OnKeyListener {
	
	/**
	 * Name of the private SharedPreferences file that onCreate reads and mOnClickListener writes.
	 */
	public static final String PREFS_NAME = "DalnoTecPrefsFile";
	
	/**
	 * Reassigned for each parsed row, so every row in a list is a separate map and this field only
	 * points to the last one built.
	 */
	public HashMap<String, String> map;
	/**
	 * Search results, one map per place with keys sted, type, id, lat, lon and linkyr; mAdapter
	 * reads this list directly, so it must stay the same instance and is only cleared and
	 * refilled.
	 */
	public ArrayList<HashMap<String, String>> mylist;
	/**
	 * Rows of the second list, with the same six keys as mylist, read directly by mAdapter_siste.
	 */
	public ArrayList<HashMap<String, String>> mylist_siste;
	/**
	 * Position of the last clicked or long-clicked row, set by all three item listeners;
	 * onContextItemSelected looks it up in mAdapter, so it must be set before the menu opens.
	 */
	public int listpos;
	public SimpleAdapter mAdapter;
	public SimpleAdapter mAdapter_siste;
	/**
	 * Resource ids of the two chosen layouts, saved with putLong and cast back to int; 0 means no
	 * choice has been saved yet.
	 */
	int valgt_layout;
	int valgt_layout2;
	
	/**
	 * Text colour as an ARGB int; 0 until white or black is picked.
	 */
	int tekst_farge;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById below, which look up views in this layout.
        setContentView(R.layout.appwidget_configure);
        
        mylist = new ArrayList<HashMap<String, String>>();
        
        // Binds the sted and type values of each row map to the two TextViews of R.layout.row; the
        // other four keys stay in the map for the click handlers.
        mAdapter = new SimpleAdapter(this, mylist , R.layout.row,
                new String[] { "sted", "type" }, 
                new int[] { R.id.sted, R.id.type});
        
        ListView list = (ListView) findViewById(R.id.rows);
        list.setOnItemClickListener(mItemClickListener); 
        list.setOnItemLongClickListener(mLongItemClickListener);
        // The long-click listener records the row position before this context menu opens.
        registerForContextMenu(list);
        
        // siste sok
        mylist_siste = new ArrayList<HashMap<String, String>>();
        
        mAdapter_siste = new SimpleAdapter(this, mylist_siste , R.layout.row,
                new String[] { "sted", "type" }, 
                new int[] { R.id.sted, R.id.type});
        
        ListView list_siste = (ListView) findViewById(R.id.rows_siste);
        list_siste.setOnItemClickListener(mItemClickListener_siste); 
        
        //Find UI Elements
        findViewById(R.id.ButtonTrans).setOnClickListener(mOnClickListener);
        findViewById(R.id.ButtonRed).setOnClickListener(mOnClickListener);
        findViewById(R.id.ButtonBlue).setOnClickListener(mOnClickListener);
        findViewById(R.id.ButtonOrg).setOnClickListener(mOnClickListener);
        findViewById(R.id.ButtonGreen).setOnClickListener(mOnClickListener);
        findViewById(R.id.ButtonYellow).setOnClickListener(mOnClickListener);
        
        findViewById(R.id.tekst_hvit).setOnClickListener(mOnClickListener);
        findViewById(R.id.tekst_svart).setOnClickListener(mOnClickListener);
        
        findViewById(R.id.lukk).setOnClickListener(mOnClickListener);
        findViewById(R.id.lukk2).setOnClickListener(mOnClickListener);
        findViewById(R.id.lukk3).setOnClickListener(mOnClickListener);
        findViewById(R.id.neste).setOnClickListener(mOnClickListener);
        findViewById(R.id.neste2).setOnClickListener(mOnClickListener);
        findViewById(R.id.neste3).setOnClickListener(mOnClickListener);
        findViewById(R.id.searchbutton).setOnClickListener(mOnClickListener);
        
        // Lets Enter in the search field start a search through onKey.
        findViewById(R.id.searchfield).setOnKeyListener(this);
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Saved with putLong, so read with getLong; a missing key gives 0.
        this.valgt_layout = (int)settings.getLong("valgt_layout",0);
        this.valgt_layout2 = (int)settings.getLong("valgt_layout2",0);
        this.tekst_farge = (int)settings.getLong("tekst_farge",0);
        
        // When yr.errorupdate is 2 the flipper starts on its second page; the flag is then set to
        // 1, so a new onCreate won't flip again unless it is set back to 2.
        if(yr.errorupdate == 2) {
			ViewFlipper vf = (ViewFlipper) findViewById(R.id.Flipper);
	    	vf.showNext();
			
			yr.errorupdate = 1;
        }
        
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
      menu.setHeaderTitle("Meny");
      menu.add(Menu.NONE, 1, Menu.NONE, "Hent vær data");
      menu.add(Menu.NONE, 3, Menu.NONE, "Vis på kart");
      menu.add(Menu.NONE, 4, Menu.NONE, "Vis på yr.no");
    } 
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	   boolean res = false;
    	   String[] rader;
            // Handle item selection
       	
  		HashMap<String, String> rad = new HashMap<String, String>();
      	// Rebuilds the row map from HashMap.toString(): the braces are dropped and the text is
      	// split at each ", " that comes before a key and "=". For example, {sted=Oslo, id=12}
      	// gives sted=Oslo and id=12, and each part is then split at its first "=" into key and
      	// value.
      	String[] data = mAdapter.getItem(listpos).toString().replace("}", "").replace("{", "").split(", (?=\\w+=)");
      	
      	
  		 for (String s : data) {
         	rader =  s.split("=", 2);
         	Log.d("DALNOTEC","rader: "+s);
         	rad.put(rader[0].trim(), rader[1].trim());
         	Log.d("DALNOTEC","rad0: "+rader[0]+" rad1: "+rader[1]);
         }
  		 
            switch (item.getItemId()) {
		    case 1:
		    	// An id of "0" marks a row with no place, so no action runs and the method returns
		    	// false.
		    	if(!rad.get("id").equalsIgnoreCase("0")) {
		    		Toast.makeText(getBaseContext(), "Henter vær data fra "+rad.get("sted"), Toast.LENGTH_LONG).show();
		    		yr.update = 2;
		    		yr.id = Integer.parseInt(rad.get("id"));
			    	getBaseContext().startService(new Intent(getBaseContext(), yr.UpdateService.class));
		    		res= true;
		    	}
		        break;
		    case 2: 
		    	if(!rad.get("id").equalsIgnoreCase("0")) {
		    		Toast.makeText(getBaseContext(), "Lagrer "+rad.get("sted")+" i favoritter", Toast.LENGTH_LONG).show();
		    		res= true;
		    	}
		    	break;
		    case 3: 
		    	if(!rad.get("id").equalsIgnoreCase("0")) {
		    		Toast.makeText(getBaseContext(), "Viser "+rad.get("sted")+" på kartet", Toast.LENGTH_LONG).show();
		    		// Builds a geo URI from the row's lat and lon at zoom 19, for example
		    		// geo:59.9,10.7?z=19.
		    		Intent myIntent = new Intent(Intent.ACTION_VIEW, 
		    		        Uri.parse("geo:"+rad.get("lat")+","+rad.get("lon")+"?z=19"));
		    		startActivity(myIntent);
		    		res= true;
		    	}
		    	break;
		    case 4: 
		    	if(!rad.get("id").equalsIgnoreCase("0")) {
		    		Toast.makeText(getBaseContext(), "Viser "+rad.get("sted")+" på yr.no", Toast.LENGTH_LONG).show();
		    		// The row's linkyr value is opened as it is with ACTION_VIEW.
		    		Intent yrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rad.get("linkyr")));
		    		startActivity(yrIntent);
		    		res= true;
		    	}
		    	break;
            }

    	// False when the id is "0" or when the item id has no case.
    	return res;
    }
    
    // klikk på sok resultat
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
	    // Handles a click on a search result: it records the position, rebuilds the row map the
	    // same way as onContextItemSelected, and starts the update for that id.
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	ConfigureActivity.this.listpos = position;
        	
    		HashMap<String, String> rad = new HashMap<String, String>();
          	String[] data = mAdapter.getItem(listpos).toString().replace("}", "").replace("{", "").split(", (?=\\w+=)");
          	String[] rader;
      		 for (String s : data) {
	             	rader =  s.split("=", 2);
	             	rad.put(rader[0].trim(), rader[1].trim());
	             }
      		 
	    	if(!rad.get("id").equalsIgnoreCase("0")) {
	    		Toast.makeText(getBaseContext(), "Henter været for "+rad.get("sted"), Toast.LENGTH_SHORT).show();
	    		yr.id = Integer.parseInt(rad.get("id"));
	    		// yr.id is assigned even when it is not positive; only a positive id sets
	    		// yr.update to 2 and starts the service, so an id of "-3" passes the "0" check but
	    		// starts nothing.
	    		if (yr.id > 0) {
	    			yr.update = 2;
	    			startService(new Intent(ConfigureActivity.this, yr.UpdateService.class));
	    		}
	    	} 
        }        
    };
    
/**
 * Only records the row; returning false leaves the long click unconsumed, so the registered
 * context menu still opens for that row.
 */
private AdapterView.OnItemLongClickListener mLongItemClickListener = new AdapterView.OnItemLongClickListener() {
	    
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	    	ConfigureActivity.this.listpos = position;
	    	return false;
        }        
    };
    
    // klikk på siste sok
    private AdapterView.OnItemClickListener mItemClickListener_siste = new AdapterView.OnItemClickListener() {
	    // Same steps as mItemClickListener, but it reads mAdapter_siste and shares listpos with
	    // the search list.
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	ConfigureActivity.this.listpos = position;
        	
    		HashMap<String, String> rad = new HashMap<String, String>();
          	String[] data = mAdapter_siste.getItem(listpos).toString().replace("}", "").replace("{", "").split(", (?=\\w+=)");
          	String[] rader;
      		 for (String s : data) {
	             	rader =  s.split("=", 2);
	             	rad.put(rader[0].trim(), rader[1].trim());
	             }
      		 
	    	if(!rad.get("id").equalsIgnoreCase("0")) {
	    		Toast.makeText(getBaseContext(), "Henter været for "+rad.get("sted"), Toast.LENGTH_SHORT).show();
	    		yr.id = Integer.parseInt(rad.get("id"));
	    		if (yr.id > 0) {
	    			yr.update = 2;
	    			startService(new Intent(ConfigureActivity.this, yr.UpdateService.class));
	    		}
	    	} 
        }        
    };
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
	    // If the event is a key-down event on the "enter" button
	    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	      switch (keyCode) {
	      case KeyEvent.KEYCODE_ENTER:
	    	  search_place();
	    	  return true;
	      default:
	    	  break;
	      }
	    }
	    return false;
  }  
      
    /**
     * Sends the search text to the places service, refills mylist from the returned JSON array and
     * rebinds the list; the request runs on the calling thread.
     */
    public void search_place() {
        EditText searchfield = (EditText) findViewById(R.id.searchfield);
        String search = "";
        
    	// An empty field shows a toast and sends nothing; the text is not trimmed first.
    	if(!searchfield.getText().toString().equalsIgnoreCase("")) {
    		try {
    			// If this encoding threw, search would stay empty and the request would still be
    			// sent with no place name.
    			search = URLEncoder.encode(searchfield.getText().toString(), "UTF-8");
    		} catch (UnsupportedEncodingException e1) {
    			e1.printStackTrace();
    		}
    		
  		  	String url = "http://places.example/dalnotec_steder_json.php?sted="+search;
  		  	HttpClient client = new DefaultHttpClient();
  		  	HttpGet request = new HttpGet(url);
  		  	try 
  		  	{
  			  HttpResponse response = client.execute(request);
  			  String json = TextHelper.GetText(response);
  			  Log.d ("DALNOTEC", "JSON: "+json);
  			  //Parse JSON
  			  if (!mylist.isEmpty()) {
  				  // Cleared before parsing, so the new results replace the previous ones, even if
  				  // parsing then fails.
  				  mylist.clear();
  			  }
  			  JSONObject rad, error;   
  			 
  	          JSONArray rader = parseJson(json);
  	          
  	          // An object with an error key as the first element signals failure; an empty array
  	          // makes getJSONObject(0) throw, and the catch turns that into a toast.
  	          error = rader.getJSONObject(0); 
  	          if(!error.has("error"))
  	          {
  	            //Access the data
  	            for (int i = 0; i < rader.length(); i++) {
  	      			rad = rader.getJSONObject(i);
  	      			Log.d ("DALNOTEC", "NAMES: "+rad.names());
  	      			
  	      			map = new HashMap<String, String>();
  	      			
  	      			// getString throws if any of the six keys is missing, which sends control to
  	      			// the catch with the rows added so far still in mylist.
  	      			map.put("sted",rad.getString("sted"));
  	      			map.put("type",rad.getString("type"));
  	      			map.put("id",rad.getString("id"));
  	      			map.put("lat",rad.getString("lat"));
  	      			map.put("lon",rad.getString("lon"));
  	      			map.put("linkyr",rad.getString("linkyr"));
  	      			
  	      			mylist.add(map);
  	            }
  	            	
  	            ListView list_menu = (ListView) findViewById(R.id.rows);
  	            // Setting the adapter again makes the ListView redraw from the refilled mylist.
  	            list_menu.setAdapter(mAdapter);
  	          }  
  	          else{
  	            Log.d("DALNOTEC", "ERROR: "+error.getString("error"));
  	            //Popup Error
  	          	new AlertDialog.Builder(this)
	              .setTitle("Info")
	              .setMessage(error.getString("error"))
	              .setPositiveButton("Ja", new DialogInterface.OnClickListener()
	              {
	                  public void onClick(DialogInterface dialog, int whichButton)
	                  {
	                      dialog.cancel();
	                      
	                  }
	              })
	              .setNegativeButton("Nei", new DialogInterface.OnClickListener() {
	
	              public void onClick(DialogInterface dialog, int whichButton) {
	              dialog.cancel();
	              }
	              })
	              .show();
  	          }
  		  	}catch (Exception e) 
  		  	{
  		  		// Any failure here, whether network, JSON or a missing key, ends in this toast.
  		  		Toast.makeText(getBaseContext(), "Klarte ikke å søke etter steder", Toast.LENGTH_LONG).show();
  		  	}
  		  	// Runs after success or after a caught failure and releases the client's connections.
  		  	client.getConnectionManager().shutdown();
    	}
    	else {
    		Toast.makeText(getBaseContext(), "Søkefeltet er tomt", Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Fetches the second list for this device by sending the telephony device ID and siste=1 as
     * query parameters; the reply is handled like search_place but fills mylist_siste.
     */
    public void hent_siste() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission.
		String imei = tm.getDeviceId();
    	
		  String url = "http://places.example/dalnotec_steder_json.php?imei="+imei+"&siste=1";
		  HttpClient client = new DefaultHttpClient();
		  HttpGet request = new HttpGet(url);
		  try 
		  {
			  HttpResponse response = client.execute(request);
			  String json = TextHelper.GetText(response);
			  Log.d ("DALNOTEC", "JSON: "+json);
			  //Parse JSON
			  if (!mylist_siste.isEmpty()) {
				  mylist_siste.clear();
			  }
			  JSONObject rad, error;   
			 
	          JSONArray rader = parseJson(json);
	          
	          error = rader.getJSONObject(0); 
	          if(!error.has("error"))
	          {
	            //Access the data
	            for (int i = 0; i < (rader.length() - 1); i++) {
	      			// The loop stops one short of the array's end: with 4 elements, only indices 0
	      			// to 2 become rows.
	      			rad = rader.getJSONObject(i);
	      			Log.d ("DALNOTEC", "NAMES: "+rad.names());
	      			
	      			map = new HashMap<String, String>();
	      			
	      			map.put("sted",rad.getString("sted"));
	      			map.put("type",rad.getString("type"));
	      			map.put("id",rad.getString("id"));
	      			map.put("lat",rad.getString("lat"));
	      			map.put("lon",rad.getString("lon"));
	      			map.put("linkyr",rad.getString("linkyr"));
	      			
	      			mylist_siste.add(map);
	            }
	            	
	            ListView list_menu = (ListView) findViewById(R.id.rows_siste);
	            list_menu.setAdapter(mAdapter_siste);
	          }  
	          else{
	            Log.d("DALNOTEC", "ERROR: "+error.getString("error"));
	            //Popup Error
	          	new AlertDialog.Builder(this)
               .setTitle("Info")
               .setMessage(error.getString("error"))
               .setPositiveButton("Ja", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int whichButton)
                   {
                       dialog.cancel();
                       
                   }
               })
               .setNegativeButton("Nei", new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int whichButton) {
               dialog.cancel();
               }
               })
               .show();
	          }
		  }catch (Exception e) 
		  {
			  // Any network or JSON failure while loading the second list ends in this toast.
			  Toast.makeText(getBaseContext(), "Klarte ikke å hente siste steder", Toast.LENGTH_LONG).show();
		  }
		  client.getConnectionManager().shutdown();
    }
    
    View.OnClickListener mOnClickListener = new View.OnClickListener() { 
         // Handles every button the same way: the switch updates a choice or navigates, and then,
         // whichever button was clicked, including the closing ones, the three values are saved
         // and the service is started with yr.update set to 0.
         public void onClick(View v) {
   			Context context = ConfigureActivity.this;
   			
   			switch (v.getId()) {
	   			case R.id.ButtonYellow:
	   	    		// Each colour button sets both layouts together, so valgt_layout and
	   	    		// valgt_layout2 always change as a matching pair.
	   	    		valgt_layout = R.layout.widget_yr_yellow;
	   	    		valgt_layout2 = R.layout.widget_message_yellow;
	          		break;
	
	          	case R.id.ButtonTrans:
	          		valgt_layout = R.layout.widget_yr_transparent;
	          		valgt_layout2 = R.layout.widget_message_transparent;
	          		break;
	
	          	case R.id.ButtonBlue:
	          		valgt_layout = R.layout.widget_yr_blue;
	          		valgt_layout2 = R.layout.widget_message_blue;
	          		break;
	
	          	case R.id.ButtonOrg:
	          		valgt_layout = R.layout.widget_yr;
	          		valgt_layout2 = R.layout.widget_message;
	          		break;
	
	          	case R.id.ButtonGreen:
	          		valgt_layout = R.layout.widget_yr_green;
	          		valgt_layout2 = R.layout.widget_message_green;
	          		break;
	
	          	case R.id.ButtonRed:
	          		valgt_layout = R.layout.widget_yr_red;
	          		valgt_layout2 = R.layout.widget_message_red;
	          		break;
	          		
	          	case R.id.tekst_hvit:
	          		tekst_farge = Color.WHITE;
	          		break;
	
	          	case R.id.tekst_svart:
	          		tekst_farge = Color.BLACK;
	          		break;
	          		
	          	case R.id.lukk:
	          	case R.id.lukk2:
	          	case R.id.lukk3:
	          		// finish() only schedules the close, so the saving and service start below
	          		// still run.
	          		finish();
	          		break;
	          		
	          	case R.id.neste:
	          	case R.id.neste3:
      				ViewFlipper vf= (ViewFlipper) findViewById(R.id.Flipper);
	            	vf.showNext();
	          		break;
	          		
	          	case R.id.searchbutton:
	          		search_place();
	          		break;
	          	case R.id.neste2:
      				// neste2 flips the page first and then loads the second list synchronously.
      				ViewFlipper vf2 = (ViewFlipper) findViewById(R.id.Flipper);
	            	vf2.showNext();
	          		hent_siste();
	          		break;
   			}
    		
          	// lagre preferanser
       		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       	    SharedPreferences.Editor editor = settings.edit();
       	    editor.putLong("valgt_layout", valgt_layout);
       	    editor.putLong("valgt_layout2", valgt_layout2);
       	    editor.putLong("tekst_farge", tekst_farge);
       	    // commit() writes synchronously, so the values are stored before startService below.
       	    editor.commit();

       	    yr.update = 0;
    		
   	    	context.startService(new Intent(ConfigureActivity.this, yr.UpdateService.class));
         }
    };
  
    
    /**
     * Throws JSONException when the text is not a JSON array; both callers catch it and show a
     * toast.
     */
    public JSONArray parseJson(String jsonstring) throws IOException, JSONException {
	   //start parsing
   		JSONArray rader = new JSONArray(jsonstring);
    	
	    return rader;
    }
}
