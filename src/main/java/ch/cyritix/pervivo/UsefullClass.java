/*
 * Base activity that gathers app and device details into URL query strings, fetches pages by HTTP
 * POST, checks connectivity and draws a bottom menu whose highlighted button follows currentView.
 * onCreate has to run before defaultParams or phoneParams are used, because it fills them from the
 * package info, the build data and Installation.id. getPage keeps the response stream in the
 * shared field is and then reads it into one trimmed string. Subclasses hold their list, filter
 * and view state in the protected fields and set currentView before they call selected_menu.
 */
package ch.cyritix.pervivo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class UsefullClass extends Activity {	

	/**
	 * Placeholder values that stay in effect when onCreate cannot read the package info; appname
	 * is also the log tag.
	 */
	protected String appname = "Pervivo";
	protected String apppackage = "ch.cyritix.pervivo";
	protected String devicemodel = "android DeviceModel";
	protected String deviceuid = "android DeviceID";
	protected String appversion = "1.0";
	protected int appversioncode = 1;
	protected int deviceversion = 0;
	/**
	 * Both are filled by onCreate and start with '&', so they can be appended to a URL that
	 * already has a query string.
	 */
	protected String defaultParams = "";
	protected String phoneParams = "";
	
	protected CatsListAdapter myCatsListAdapter;
	protected CatsGListAdapter myCatsGListAdapter;
	protected GesucheListAdapter myGesucheListAdapter;
	protected AngeboteListAdapter myAngebotAdapter;
	/* InputStream */
	protected InputStream is; 

	Thread tsearch;

    // Kathegorien Arrays
	protected ArrayList<String> categories = null;
	protected ArrayList<Integer> categoriesCount = null;
	protected ArrayList<String> categoriesG = null;
	protected ArrayList<Integer> categoriesGCount = null;
	// Einträge Arrays
	protected ArrayList<String> eintrag = null;
	protected ArrayList<Integer> eintragIDs = null;
	protected ArrayList<String> eintragColor = null;
	
	protected ArrayList<String> eintragG = null;
	protected ArrayList<Integer> eintragGIDs = null;
	protected ArrayList<String> eintragGColor = null;
	// Settings Array
	protected ArrayList<String> settingsArray = null;

	// aktuell angezeigte Kathegorienliste (gesuche / angebote)
	protected String currentView = "start";
	
	// url filter params
	protected String landFilter = "";
	protected String kantonFilter = "";
	protected String zeitFilter = "";
	protected String textFilter = "";
	protected String filterQuery = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* default global-variables */
		try {
			appname = getResources().getString(R.string.app_name);
			// Each of the three lookups asks the PackageManager again; a NameNotFoundException
			// keeps the placeholders for every field not yet assigned.
			apppackage = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
			appversion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			appversioncode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(appname, "PackageManager - " + e.toString());
		}
		deviceuid = Installation.id(this);
    	devicemodel = Build.MODEL;
		deviceversion = Build.VERSION.SDK_INT;
		// Uri.encode escapes each value, so a space becomes %20; phoneParams adds the model and
		// the SDK level as text, e.g. deviceversion 19 becomes "19".
		defaultParams = "&platform=android&appname="+Uri.encode(appname)+"&appversion="+Uri.encode(appversion)+"&deviceuid="+Uri.encode(deviceuid);
		phoneParams = "&platform=android&appname="+Uri.encode(appname)+"&appversion="+Uri.encode(appversion)+"&deviceuid="+Uri.encode(deviceuid)+"&devicemodel="+Uri.encode(devicemodel)+"&deviceversion="+Uri.encode(String.valueOf(deviceversion));
    }
    
    /**
     * Sends an empty form-encoded POST to address and returns the body as one string; an exception
     * while reading is logged and leaves the result as the empty string.
     */
    protected String getPage(String address) {
        
        // create new http parameter objects
        String result = "";
        // The list stays empty, so any parameters have to be in the address itself, e.g. by
        // appending defaultParams.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        
        try{
            // create new http client & post object and send the request to the address
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(address);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
        } catch(Exception e){
                Log.e(appname, "Error in http connection "+e.toString());
        }

        // convert response to string
        try{
        	// The body is decoded as ISO-8859-1, which maps each byte to one char whatever charset
        	// the server declares; 8 is the reader's buffer size in chars.
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	while ((line = reader.readLine()) != null) {
        		// readLine drops line endings, so each line gets "\n" back; the result is trimmed, so
        		// that an answer such as "null" or "[null]" equals its callers' checks.
        		sb.append(line + "\n");
        	}
        	is.close();
        	result = sb.toString().trim();
        	
        } catch(Exception e){
        	Log.e(appname, "Error converting result "+e.toString());
        }
        
        return result;
    }
    
    protected void show_toast(String testo) {
		Context context = getApplicationContext();
		CharSequence text = testo;
		int duration = Toast.LENGTH_SHORT;
		
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

    /* checks the Network Connectivity*/
    protected boolean isNetworkAvailable()
    {
        ConnectivityManager connMgr = (ConnectivityManager) 
                getSystemService (Context.CONNECTIVITY_SERVICE);

        // Starts false and turns true only when Wi-Fi, or failing that mobile, is both available
        // and CONNECTED. E.g. Wi-Fi CONNECTING with mobile CONNECTED gives false, then true; a
        // CONNECTED Wi-Fi ends at true whatever mobile reports.
        boolean returnval = false;
        final android.net.NetworkInfo.State statusOk = NetworkInfo.State.CONNECTED;

        android.net.NetworkInfo wifi = connMgr.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
        android.net.NetworkInfo mobile = connMgr.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);
        
        if (wifi != null && wifi.isAvailable()) {
            if(wifi.getState().equals(statusOk)){
            	returnval = true;
            } else {
            	returnval = false;
            }
        }
        
        if(mobile != null)  {
            // The !returnval test keeps a connected Wi-Fi result from being overwritten by the
            // mobile state.
            if((mobile.isAvailable()) && !returnval){
                if(mobile.getState().equals(statusOk)){
                	returnval = true;
                } else {
                	returnval = false;
                }
            } else if(!returnval){
            	returnval = false;
            }
        }
        else if(!returnval){
        	returnval = false;
        }
        return returnval;
    }

	/**
	 * Each call appends another inflated copy of menu_bottom to ll_menu, so calling it twice shows
	 * two menus.
	 */
	protected void set_bottommenu() {
		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.addView(getLayoutInflater().inflate(R.layout.menu_bottom,  null));
	}
	
	/**
	 * First resets all four buttons to their plain backgrounds, then sets the selected background
	 * for currentView; e.g. "auftragDetails" highlights b_stellen, "settings" highlights
	 * b_settings, and "start" leaves every button plain.
	 */
	protected void selected_menu() {
		
		Button btn_stellen = (Button) findViewById(R.id.b_stellen);
		btn_stellen.setBackgroundResource(R.drawable.menu_stellen);
		
		Button btn_kandidaten = (Button) findViewById(R.id.b_kandidaten);
		btn_kandidaten.setBackgroundResource(R.drawable.menu_kandidaten);
		
		Button btn_info = (Button) findViewById(R.id.b_info);
		btn_info.setBackgroundResource(R.drawable.menu_info);
		
		Button btn_settings = (Button) findViewById(R.id.b_settings);
		btn_settings.setBackgroundResource(R.drawable.menu_settings);
		
		// The view names are exact, case-sensitive matches; a currentView value not listed here
		// leaves every button plain.
		if(currentView.equals("auftragCatagories") || currentView.equals("auftragCatagoriesList") || currentView.equals("auftragDetails")) {
			btn_stellen.setBackgroundResource(R.drawable.menu_stellen_sel);
		}
		
		if(currentView.equals("candidateCatagories") || currentView.equals("candidateCatagoriesList")  || currentView.equals("candidateDetails"))  {
			btn_kandidaten.setBackgroundResource(R.drawable.menu_kandidaten_sel);
		}
		
		if(currentView.equals("info")) {
			btn_info.setBackgroundResource(R.drawable.menu_info_sel);
		}
		
		if(currentView.equals("settings")) {
			btn_settings.setBackgroundResource(R.drawable.menu_settings_sel);
		}
	}    

}
