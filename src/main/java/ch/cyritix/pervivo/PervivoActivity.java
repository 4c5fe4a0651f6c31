/*
 * Runs a two-sided listing app: candidate and job categories, each with an entry list and a detail
 * page, plus a settings form stored on a web service and an hourly alarm that starts MyService.
 * Each screen method inflates a layout, sets currentView, starts a spinning wheel and, unless
 * tsearch is still alive, starts a worker thread. The worker fetches JSON with getPage, fills
 * cached lists and posts the list binding and wheel removal back with runOnUiThread. tsearch
 * serves as the one busy marker and currentView as the screen name; the menu buttons and the back
 * key both check them. The cached lists stay filled until a tap or a settings save sets them to
 * null.
 */
package ch.cyritix.pervivo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PervivoActivity extends UsefullClass {
    /**
     * Preference file holding the local enablepush flag and the lastupdate time seeded in
     * onCreate; the values sent to the server are kept in settingsArray instead.
     */
    private static final String PREFS_NAME = "wpSettings";
    private SharedPreferences settings;
	
	private WebView myWebView = null;
	/**
	 * German title of the candidate category being shown; w_candidateCatagoriesList maps it to a
	 * profile key and candidateCatagoriesList shows it as the title.
	 */
	private String currentCat = "";
	/**
	 * Job-side counterpart of currentCat, read by auftragCatagoriesList and
	 * w_auftragCatagoriesList.
	 */
	private String currentCatG = "";
	
	/**
	 * Request code used by both startService and stopService: both build the PendingIntent with
	 * this code and the same MyService intent, so the one from stopService matches the alarm and
	 * cancel removes it.
	 */
	private int alarmCode = 65490;
	// 1 Stunde
    private long interval = 60 * 60 * 1000;
    
	/**
	 * Startup order: load preferences, seed lastupdate on the first run, bring the alarm in line
	 * with the saved push flag, then open the start page. tsearch gets an unstarted Thread, so
	 * every isAlive check reads false until a real worker starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Boolean enablepush = settings.getBoolean("enablepush", false);
		
		// A stored 0 is the same as no value, because 0 is also the default; the current time is
		// written once, and later launches keep that first value.
		if(settings.getLong("lastupdate", 0) == 0) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastupdate", System.currentTimeMillis());
			editor.commit();
		}
		
		// The alarm follows the locally stored flag, which is false when nothing was saved. With
		// push off, each launch cancels any earlier alarm.
		if(enablepush) {
			this.startService();
		} else {
			this.stopService();
		}
		
		tsearch = new Thread();
		start();
	}

	/**
	 * Schedules MyService through a PendingIntent to start at once and then every interval
	 * milliseconds (one hour). The alarm uses the elapsed-realtime clock with wakeup, so
	 * wall-clock changes don't move it. A second call with the same code and intent replaces the
	 * existing alarm.
	 */
	public void startService() {
		PendingIntent mAlarmSender = PendingIntent.getService(PervivoActivity.this, alarmCode, new Intent(PervivoActivity.this, MyService.class), 0);
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, mAlarmSender);
	}
	
	public void stopService() {
		// Rebuilds an equal PendingIntent so AlarmManager.cancel matches the alarm set by
		// startService; if no alarm is set, cancel has nothing to remove.
		PendingIntent mAlarmSender = PendingIntent.getService(PervivoActivity.this, alarmCode, new Intent(PervivoActivity.this, MyService.class), 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(mAlarmSender);
	}
	
	/**
	 *  Start App
	 */
    public void start() {
    	// With a network, the settings request runs on the tsearch worker. Its UI callback picks
    	// the start page from settingsArray index 12 (startpage): the value Stellen opens job
    	// categories, any other value or missing settings opens candidate categories. Without a
    	// network, the offline screen shows its default text.
    	if(isNetworkAvailable()) {
			// The settings load off the UI thread, as the lists do; then the start page opens.
			tsearch = new Thread () {
				@Override
				public void run () {
					get_settings();
					runOnUiThread(new Runnable() { 
						public void run() {
							// this load is done: the start page starts its own
							tsearch = new Thread();

							// settingsArray stays null when get_settings got no usable reply, so
							// the candidate screen is the fallback.
							if(settingsArray != null) {
								if(settingsArray.get(12).equals("Stellen")) {
									auftragCatagories();
								} else {
									candidateCatagories();
								}
							} else {
								candidateCatagories();
							}
						}
					});
				}
			};
			tsearch.start();
    	} else {
    		offline("");
    	}
    }
    
	/**
	 *  INFO
	 */
	public void info() {
		// Shows the info page in the WebView of the main layout. currentView becomes info, so the
		// back key treats this as a top-level screen and the info button ignores further taps.
		setContentView(R.layout.main);
		bottom_menu();
		currentView = "info";
		selected_menu();
		
		if(isNetworkAvailable()) {
			loadpage("http://www.stellenapp.example/app/android/info.php?1=1" + defaultParams); 
		} else {
			offline("");
		}
    }
    
    /**
	 *  OFFLINE INFO
	 */
	public void offline(String message) {
		// Shows the offline layout and records currentView as info, so the back key offers the
		// exit dialog here. An empty message keeps the layout's own text; a non-empty one replaces
		// it.
		setContentView(R.layout.offline);
		bottom_menu();
		currentView = "info";
		selected_menu();
		
		if(message.length() > 0) {
			TextView tv_offline = (TextView) findViewById(R.id.tv_offline);
			tv_offline.setText(message);
		}
    }

	/**
	 *  Kategorien Kandidaten
	 */
	public void candidateCatagories() {
		// Each screen method follows the same order: inflate the layout, rebind the menu, set
		// currentView, start the wheel, then start a worker that fills the list and removes the
		// wheel.
		if(isNetworkAvailable()) {
			setContentView(R.layout.kategorien);
			bottom_menu();
			TextView tv_title = (TextView) findViewById(R.id.tv_title_type);
			tv_title.setText("KANDIDATENSUCHE");
			currentView = "candidateCatagories";
			selected_menu();
			
			// The frame animation comes from the background resource; it spins until ll_wheel is
			// removed from ll_list.
			ImageView img = (ImageView) findViewById(R.id.iv_wheel);
			img.setBackgroundResource(R.drawable.wheel_animation);
			AnimationDrawable frameAnimation =   (AnimationDrawable) img.getBackground();
			frameAnimation.start();
			
			// tsearch is shared by every screen: while a load is still running, no second worker
			// is started.
			if(!tsearch.isAlive()) {
		         tsearch = new Thread () {
		            @Override
		            public void run () {
		               synchronized( this ) {
		            	   w_candidateCatagories();
		               }
		            }
		         };
		         tsearch.start();
		      }
		} else {
			offline("");
		}
    }
    
    /**
     * Runs on the worker. Names and counts are fetched only while categories is null, then serve
     * every later visit until update_settings clears them. Each element of the reply needs a cat
     * string and a count int, kept in two lists that match by index. If the reply is not a JSON
     * array, the constructor throws before categories is assigned, so the cache stays null and the
     * offline screen appears.
     */
    public void w_candidateCatagories() {
		try {
			if(categories == null) {
				String result = getPage("http://www.stellenapp.example/app/android.php?cmd=candidateCatagories" + defaultParams);	
				Log.d(appname, result);
				
				JSONArray jArray = new JSONArray(result);
				categories = new ArrayList<String>();
				categoriesCount = new ArrayList<Integer>();
				
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					categories.add(json_data.getString("cat"));
					categoriesCount.add(json_data.getInt("count"));
				}			
			}
			
			// The adapter is built here on the worker; only the view calls below need the UI
			// thread.
			myCatsListAdapter = new CatsListAdapter(this, categories, categoriesCount);
			
			runOnUiThread(new Runnable() { 
				public void run() {
					ListView listview = (ListView) findViewById(R.id.lv_kategorien);
					listview.setAdapter(myCatsListAdapter);			
					
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> av, View v, int position, long id) {
							// position indexes categories directly, since the adapter was built
							// from that same list.
							String category = categories.get(position);
							
							// A null eintrag makes w_candidateCatagoriesList fetch the chosen
							// category instead of showing the entries cached for an earlier one.
							eintrag = null;
							currentCat = category;

							candidateCatagoriesList();
						}
					});
					
					LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_list);				
					LinearLayout ll_wheel = (LinearLayout) findViewById(R.id.ll_wheel);
					// Removing the wheel container ends the loading indicator; this runs after
					// setAdapter in the same runnable.
					ll_list.removeView(ll_wheel);
				}
			});
		} catch(JSONException e) {	        
			Log.e(appname, "Error writing categories: "+ e.toString());
			runOnUiThread(new Runnable() { 
				public void run() {
					offline("");
				}
			});
		}
	}

	/**
	 * Same order as the category screen, with the eintrage layout and currentCat as the title; the
	 * worker decides between a fresh fetch and the cached entries.
	 */
	public void candidateCatagoriesList() {
		if(isNetworkAvailable()) {
			setContentView(R.layout.eintrage);
			bottom_menu();
			currentView = "candidateCatagoriesList";
			selected_menu();
						
			TextView tv_title = (TextView) findViewById(R.id.tv_title_cat);
			tv_title.setText(currentCat);
			
			ImageView img = (ImageView) findViewById(R.id.iv_wheel);
			img.setBackgroundResource(R.drawable.wheel_animation);
			AnimationDrawable frameAnimation =   (AnimationDrawable) img.getBackground();
			frameAnimation.start();

		
			if(!tsearch.isAlive()) {
	            tsearch = new Thread () {
	               @Override
	               public void run () {
	                  synchronized( this ) {
	                   w_candidateCatagoriesList();
	                  }
	               }
	            };
	            tsearch.start();
	         }
		} else {
			offline("");
		}
	}

		
	public void w_candidateCatagoriesList() {
		try {
			// A null eintrag means a category was just tapped or the caches were cleared.
			// Otherwise, as after the back key from candidateDetails, the cached lists are shown
			// without a request.
			if(eintrag == null) {
				String cat = "";
				
				// Maps the six German titles to profile keys; any other title leaves cat empty and
				// the request goes out with an empty mysearchprofil. Example: INFORMATIK gives
				// mysearchprofil=informatics. A new category needs an entry here and in
				// w_auftragCatagoriesList, as the two tables are separate copies.
				if(currentCat.equals("KV UND FINANZEN")) {
					cat = "commercial";
				} else 	if(currentCat.equals("SPEDITION")) {
					cat = "transport";
				} else 	if(currentCat.equals("INDUSTRIE UND TECHNIK")) {
					cat = "industry";
				} else 	if(currentCat.equals("BAU UND GEWERBE")) {
					cat = "construction";
				} else 	if(currentCat.equals("INFORMATIK")) {
					cat = "informatics";
				} else 	if(currentCat.equals("GESUNDHEITSWESEN")) {
					cat = "healthcare";
				} 
				
				// filterQuery and defaultParams are appended unchanged after the profile key.
				String adress = "http://www.stellenapp.example/app/android.php?cmd=candidateCatagoriesList&mysearchprofil=" + cat + filterQuery + defaultParams;
				
				// Get JSON
				String result = getPage(adress);
				// An empty reply or the literal text null counts as no entries; any other text
				// must parse as a JSON array, or the catch below is reached.
				if(result.length() > 0 && !result.equals("null")) {
					JSONArray jArray = new JSONArray(result);
					
					// Three parallel lists: for index i, eintrag holds the title, eintragIDs the
					// id passed to candidateDetails, and eintragColor the fontColor given to the
					// adapter.
					eintrag = new ArrayList<String>();
					eintragIDs = new ArrayList<Integer>();
					eintragColor = new ArrayList<String>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						eintrag.add(json_data.getString("title"));
						Integer id = json_data.getInt("id");
						eintragIDs.add(id);
						eintragColor.add(json_data.getString("fontColor"));
					}	
					
					myAngebotAdapter = new AngeboteListAdapter(PervivoActivity.this, eintrag, eintragColor);
					
					runOnUiThread(new Runnable() { 
						public void run() {
							ListView listview = (ListView) findViewById(R.id.lv_kategorien);
							listview.setAdapter(myAngebotAdapter);			
							
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> av, View v, int position, long id) {
									// The tapped row's position looks up the id in eintragIDs,
									// which lines up with eintrag row for row.
									Integer nid = eintragIDs.get(position);
									candidateDetails(nid); 
								}
							});
						}
					});
				} else {
					// A single placeholder row (No entries found) stands in for an empty result.
					// eintragColor keeps whatever it held before, and a tap on the row returns to
					// the category screen.
					eintrag = new ArrayList<String>();
					eintrag.add("Keine Einträge gefunden");
					
					myAngebotAdapter = new AngeboteListAdapter(PervivoActivity.this, eintrag, eintragColor);
					runOnUiThread(new Runnable() { 
						public void run() {
							ListView listview = (ListView) findViewById(R.id.lv_kategorien);
							listview.setAdapter(myAngebotAdapter);
							
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> av, View v, int position, long id) {
									candidateCatagories();
								}
							});
						}
					});
				}
			} else {
				// Only the adapter is rebuilt from the cached lists, so taps resolve ids from the
				// same eintragIDs as before.
				myAngebotAdapter = new AngeboteListAdapter(PervivoActivity.this, eintrag, eintragColor);
				runOnUiThread(new Runnable() { 
					public void run() {
						ListView listview = (ListView) findViewById(R.id.lv_kategorien);
						listview.setAdapter(myAngebotAdapter);
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> av, View v, int position, long id) {
								Integer nid = eintragIDs.get(position);
								candidateDetails(nid); 
							}
						});
					}
				});
			}
		} catch(JSONException e) {	        
			// A parse failure is only logged here; unlike the category loader, the list screen
			// stays, and only the wheel is removed below.
			Log.e(appname, "Error writing categories: "+ e.toString());
		}
		
		// Posted after the success, placeholder, cached and JSON-error paths alike, so the wheel
		// is removed in each of them.
		runOnUiThread(new Runnable() { 
			public void run() {
				LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_list);				
				LinearLayout ll_wheel = (LinearLayout) findViewById(R.id.ll_wheel);
				ll_list.removeView(ll_wheel);
			}
		});
	}
	
	/**
	 * Opens the candidate page for the id in the main layout's WebView; the back key then calls
	 * candidateCatagoriesList, which shows the cached entries.
	 */
	public void candidateDetails(int id) {
		if(isNetworkAvailable()) {
			setContentView(R.layout.main);
			bottom_menu();
			currentView = "candidateDetails";
			selected_menu();
			
			if(isNetworkAvailable()) {
				loadpage("http://www.stellenapp.example/app/android/kandidat.php?id=" + id); 
			} else {
				offline("");
			}
		} else {
			offline("");
		}
	}
	
	
	
	
	/**
	 *  Kategorien Gesuche
	 */
	public void auftragCatagories() {
		// Job counterpart of candidateCatagories. The layout and menu are inflated only when
		// currentView is not already auftragCatagories, so a repeated call reuses the views on
		// screen. Without a network it calls info, which shows the offline screen itself.
		if(isNetworkAvailable()) {

			if(!currentView.equals("auftragCatagories")){
				setContentView(R.layout.kategorien);
				bottom_menu();
			}
			currentView = "auftragCatagories";
			selected_menu();
			
			TextView tv_title = (TextView) findViewById(R.id.tv_title_type);
			tv_title.setText("STELLENSUCHE");
			
			ImageView img = (ImageView) findViewById(R.id.iv_wheel);
			img.setBackgroundResource(R.drawable.wheel_animation);
			AnimationDrawable frameAnimation =   (AnimationDrawable) img.getBackground();
			frameAnimation.start();
			
			// Same single-worker guard as the candidate screens.
			if(!tsearch.isAlive()) {
				tsearch = new Thread () {
					@Override
		            public void run () {
		               synchronized( this ) {
		                w_auftragCatagories();
		               }
		            }
		         };
		         tsearch.start();
		     }

		} else {
			info();
		}
	}
	    
	/**
	 * Same flow as w_candidateCatagories, using the job caches categoriesG and categoriesGCount
	 * and the auftragCatagories command. A tap clears eintragG and opens auftragCatagoriesList for
	 * the tapped title.
	 */
	public void w_auftragCatagories() {
		try {
			// Fetched only while the job category cache is null; update_settings resets it.
			if(categoriesG == null) {
				String result = getPage("http://www.stellenapp.example/app/android.php?cmd=auftragCatagories" + defaultParams);
				Log.d(appname, result);
			
				JSONArray jArray = new JSONArray(result);
				categoriesG = new ArrayList<String>();
				categoriesGCount = new ArrayList<Integer>();
				
				for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
					categoriesG.add(json_data.getString("cat"));
					categoriesGCount.add(json_data.getInt("count"));
				}
			}		
				
			myCatsGListAdapter = new CatsGListAdapter(this, categoriesG, categoriesGCount);			
				
			runOnUiThread(new Runnable() { 
				public void run() {
				ListView listview = (ListView) findViewById(R.id.lv_kategorien);
					listview.setAdapter(myCatsGListAdapter);			
					
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> av, View v, int position, long id) {
							String category = categoriesG.get(position);
							
							eintragG = null;
							currentCatG = category;

							auftragCatagoriesList();
						}
					});
					
					LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_list);				
					LinearLayout ll_wheel = (LinearLayout) findViewById(R.id.ll_wheel);
					ll_list.removeView(ll_wheel);
				}
			});		
				
		} catch(JSONException e) {	        
			Log.e(appname, "Error writing categories: "+ e.toString());
			runOnUiThread(new Runnable() { 
				public void run() {
					offline("");
				}
			});
		}
	}

	/**
	 * The title is set before currentView here, the reverse of the candidate list; the worker
	 * reads currentCatG.
	 */
	public void auftragCatagoriesList() {
		if(isNetworkAvailable()) {
			setContentView(R.layout.eintrage);
			bottom_menu();
				
			TextView tv_title = (TextView) findViewById(R.id.tv_title_cat);
			tv_title.setText(currentCatG);
			currentView = "auftragCatagoriesList";
			selected_menu();
				
			ImageView img = (ImageView) findViewById(R.id.iv_wheel);
			img.setBackgroundResource(R.drawable.wheel_animation);
			AnimationDrawable frameAnimation =   (AnimationDrawable) img.getBackground();
			frameAnimation.start();
			
			if(!tsearch.isAlive()) {
			    tsearch = new Thread () {
			       @Override
			       public void run () {
			          synchronized( this ) {
			        	w_auftragCatagoriesList();
			          }
			       }
			    };
			    tsearch.start();
			}
		} else {
			offline("");
		}
	}
		
			
	public void w_auftragCatagoriesList() {
		try {
				
			// eintragG has the same cache role as eintrag: it is null after a category tap or a
			// settings save, and filled otherwise.
			if(eintragG == null) {
				String cat = "";
				
				if(currentCatG.equals("KV UND FINANZEN")) {
					cat = "commercial";
				} else if(currentCatG.equals("SPEDITION")) {
					cat = "transport";
				} else if(currentCatG.equals("INDUSTRIE UND TECHNIK")) {
					cat = "industry";
				} else if(currentCatG.equals("BAU UND GEWERBE")) {
					cat = "construction";
				} else if(currentCatG.equals("INFORMATIK")) {
					cat = "informatics";
				} else if(currentCatG.equals("GESUNDHEITSWESEN")) {
					cat = "healthcare";
				} 
				
				String tempAdress = "http://www.stellenapp.example/app/android.php?cmd=auftragCatagoriesList&mysearchprofil=" + cat + filterQuery + defaultParams; 
				Log.d(appname, tempAdress);
				
				// Get JSON
				String result = getPage(tempAdress);
				Log.d(appname, result);

				// Same rule as the candidate list: an empty reply or the text null leads to the
				// placeholder row.
				if(result.length() > 0 && !result.equals("null")) {
					JSONArray jArray = new JSONArray(result);
					
					eintragG = new ArrayList<String>();
					eintragGIDs = new ArrayList<Integer>();
					eintragGColor = new ArrayList<String>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						eintragG.add(json_data.getString("title"));
						Integer id = json_data.getInt("id");
						eintragGIDs.add(id);
						eintragGColor.add(json_data.getString("fontColor"));
						// Logs each parsed row as id, title and fontColor, in the order they fill
						// the three lists.
						Log.d(appname, json_data.getInt("id") + " " + json_data.getString("title") + " " + json_data.getString("fontColor"));
					}	
					myGesucheListAdapter = new GesucheListAdapter(PervivoActivity.this, eintragG, eintragGColor);
					runOnUiThread(new Runnable() { 
						public void run() {
							ListView listview = (ListView) findViewById(R.id.lv_kategorien);
							listview.setAdapter(myGesucheListAdapter);			
							
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> av, View v, int position, long id) {
									Integer aid = eintragGIDs.get(position);
									auftragDetails(aid);
								}
							});
						}
					});
				} else {

					// Placeholder row for an empty result; a tap on it returns to
					// auftragCatagories.
					eintragG = new ArrayList<String>();
					eintragG.add("Keine Einträge gefunden");
					
					myGesucheListAdapter = new GesucheListAdapter(PervivoActivity.this, eintragG, eintragGColor);
					runOnUiThread(new Runnable() { 
						public void run() {
							ListView listview = (ListView) findViewById(R.id.lv_kategorien);
							listview.setAdapter(myGesucheListAdapter);
							
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> av, View v, int position, long id) {
									auftragCatagories();
								}
							});
						}
					});
				}
			} else {				
				// Cached branch: shows the stored job entries without a request, as after the back
				// key from auftragDetails.
				myGesucheListAdapter = new GesucheListAdapter(PervivoActivity.this, eintragG, eintragGColor);

				runOnUiThread(new Runnable() { 
					public void run() {
						ListView listview = (ListView) findViewById(R.id.lv_kategorien);
						listview.setAdapter(myGesucheListAdapter);
						
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> av, View v, int position, long id) {
								Integer aid = eintragGIDs.get(position);
								auftragDetails(aid);
							}
						});
					}
				});
			}
		} catch(JSONException e) {	        
			Log.e(appname, "Error writing categories: "+ e.toString());
		}
		
		// Removes the wheel on every path, including after a JSON error.
		runOnUiThread(new Runnable() { 
			public void run() {
				LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_list);				
				LinearLayout ll_wheel = (LinearLayout) findViewById(R.id.ll_wheel);
				ll_list.removeView(ll_wheel);
			}
		});
	}
	
	/**
	 * Opens the job page for the id in the main layout's WebView; the back key returns to the
	 * cached list.
	 */
	public void auftragDetails(int id) {
		if(isNetworkAvailable()) {
			setContentView(R.layout.main);
			bottom_menu();
			currentView = "auftragDetails";
			selected_menu();
			
			if(isNetworkAvailable()) {
				loadpage("http://www.stellenapp.example/app/android/job.php?id=" + id); 
			} else {
				offline("");
			}
		} else {
			offline("");
		}
	}
	
	
	
	/**
	 *  SETTINGS 
	 */
	public void settings() {
		// Shows the settings form with the wheel and loads the server-side values on a worker; the
		// form stays at its layout defaults until w_settings fills it.
		if(isNetworkAvailable()) {
			currentView = "settings";
			setContentView(R.layout.settings);
			bottom_menu();
			selected_menu();
			
			ImageView img = (ImageView) findViewById(R.id.iv_wheel);
			img.setBackgroundResource(R.drawable.wheel_animation);
			AnimationDrawable frameAnimation =   (AnimationDrawable) img.getBackground();
			frameAnimation.start();
			
			if(!tsearch.isAlive()) {
		         tsearch = new Thread () {
		            @Override
		            public void run () {
		               synchronized( this ) {
		            	   w_settings();
		               }
		            }
		         };
		         tsearch.start();
		      }		
		} else {
			offline("");
		}
	}

	/**
	 * Blocking fetch of this phone's stored settings, run on a worker by start and w_settings. A
	 * reply that is empty, [null] or [] leaves settingsArray as it was. Otherwise a new list gets
	 * 13 strings per JSON object, in fixed order: 0 company, 1 mail, 2 appversion, 3 enablepush, 4
	 * pushsound, 5 kv, 6 sped, 7 ind, 8 bau, 9 inf, 10 ges, 11 filtervalue, 12 startpage. Readers
	 * use these fixed indices, so the order must not change.
	 */
	public void get_settings() {
		try {		
			String tempAdress = "http://www.stellenapp.example/app/android.php?cmd=getSettings" + phoneParams; 
			Log.d(appname, tempAdress);
			
			String result = getPage(tempAdress);
			Log.d(appname, result);
			
			if(result.length() > 0 && !result.equals("[null]") && !result.equals("[]")) {
				JSONArray jArray = new JSONArray(result);
				
				settingsArray = new ArrayList<String>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					settingsArray.add(json_data.getString("company"));
					settingsArray.add(json_data.getString("mail"));
					settingsArray.add(json_data.getString("appversion"));
					
					String temp = "";
					
					// A flag becomes the text true only for the value 1; 0, empty or any other
					// value becomes false, which Boolean.valueOf in w_settings reads back.
					if(json_data.getString("enablepush").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					if(json_data.getString("pushsound").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					if(json_data.getString("kv").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					if(json_data.getString("sped").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					if(json_data.getString("ind").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					if(json_data.getString("bau").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					if(json_data.getString("inf").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					if(json_data.getString("ges").equals("1")) { temp = "true"; } else { temp = "false"; }
					settingsArray.add(temp);
					
					// filtervalue and startpage are copied as given; w_settings skips an empty
					// filter or the text null.
					settingsArray.add(json_data.getString("filtervalue"));
					settingsArray.add(json_data.getString("startpage"));
				}
			}
		} catch(JSONException e) {	        
			Log.e(appname, "Error writing categories: "+ e.toString());
		}
	}

	/**
	 * Worker body of the settings screen. The spinner adapter is built from the startpageArray
	 * resource off the UI thread. Then one runnable fills the form and binds the save button, and
	 * a second removes the wheel; they are posted in that order, so the wheel goes after the
	 * fields are set. With settingsArray null, the form keeps its defaults and can still be saved.
	 */
	public void w_settings() {
		get_settings();
				
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.startpageArray, android.R.layout.simple_spinner_item);
		
		runOnUiThread(new Runnable() { 
			public void run() {				
				EditText s_company = (EditText)findViewById(R.id.s_company);
				EditText s_email = (EditText)findViewById(R.id.s_email);
				CheckBox s_benachrichtigung = (CheckBox)findViewById(R.id.s_benachrichtigung);						
				CheckBox s_commercial = (CheckBox)findViewById(R.id.s_commercial);
				CheckBox s_transport = (CheckBox)findViewById(R.id.s_transport);
				CheckBox s_industry = (CheckBox)findViewById(R.id.s_industry);
				CheckBox s_construcion = (CheckBox)findViewById(R.id.s_construcion);
				CheckBox s_informatics = (CheckBox)findViewById(R.id.s_informatics);
				CheckBox s_healthcare = (CheckBox)findViewById(R.id.s_healthcare);
				EditText s_filter = (EditText)findViewById(R.id.s_filter);
				Spinner s_startpage = (Spinner)findViewById(R.id.s_startpage);
				Button s_save = (Button)findViewById(R.id.s_save);
				
				s_startpage.setAdapter(adapter);
				
				if(settingsArray != null) {																
					s_company.setText(settingsArray.get(0));
					s_email.setText(settingsArray.get(1));
					
					// Index 3 is the push flag; index 2 (appversion) and index 4 (pushsound) are
					// not shown in the form.
					s_benachrichtigung.setChecked(Boolean.valueOf(settingsArray.get(3)));
					
					s_commercial.setChecked(Boolean.valueOf(settingsArray.get(5)));
					s_transport.setChecked(Boolean.valueOf(settingsArray.get(6)));
					s_industry.setChecked(Boolean.valueOf(settingsArray.get(7)));
					s_construcion.setChecked(Boolean.valueOf(settingsArray.get(8)));
					s_informatics.setChecked(Boolean.valueOf(settingsArray.get(9)));
					s_healthcare.setChecked(Boolean.valueOf(settingsArray.get(10)));
					
					// The filter field is filled only for a real value, not for null, an empty
					// string or the text null.
					if(settingsArray.get(11) != null && !settingsArray.get(11).equals("") && !settingsArray.get(11).equals("null")) {
						s_filter.setText(settingsArray.get(11));
					}
					
					int position = 0;
					// Position 1 is selected for Stellen and 0 for anything else; update_settings
					// sends the selected item's text back, and start compares it with Stellen.
					if(settingsArray.get(12).equals("Stellen")) { position = 1; }
					s_startpage.setSelection(position);
				}
				
				s_save.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						update_settings();
					}
				});
			}
		});
			
		runOnUiThread(new Runnable() { 
			public void run() {
				LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_list);				
				LinearLayout ll_wheel = (LinearLayout) findViewById(R.id.ll_wheel);
				ll_list.removeView(ll_wheel);
			}
		});
	}	

	/**
	 * Reads the form on the UI thread and sends every value, encoded with Uri.encode, as one GET
	 * request on a worker. Local effects apply only after a non-empty answer. Checkboxes go out as
	 * the text true or false, while get_settings reads flags as 1; for example, a checked
	 * healthcare box adds ges=true to the query.
	 */
	public void update_settings() {
		if(isNetworkAvailable()) {
			
			EditText s_company = (EditText)findViewById(R.id.s_company);
			EditText s_email = (EditText)findViewById(R.id.s_email);
			CheckBox s_benachrichtigung = (CheckBox)findViewById(R.id.s_benachrichtigung);						
			CheckBox s_commercial = (CheckBox)findViewById(R.id.s_commercial);
			CheckBox s_transport = (CheckBox)findViewById(R.id.s_transport);
			CheckBox s_industry = (CheckBox)findViewById(R.id.s_industry);
			CheckBox s_construcion = (CheckBox)findViewById(R.id.s_construcion);
			CheckBox s_informatics = (CheckBox)findViewById(R.id.s_informatics);
			CheckBox s_healthcare = (CheckBox)findViewById(R.id.s_healthcare);
			EditText s_filter = (EditText)findViewById(R.id.s_filter);
			Spinner s_startpage = (Spinner)findViewById(R.id.s_startpage);

			String company = s_company.getText().toString();		
			String mail = s_email.getText().toString();		
			String enablepush = String.valueOf(s_benachrichtigung.isChecked());

			String kv = String.valueOf(s_commercial.isChecked());					
			String sped = String.valueOf(s_transport.isChecked());
			String ind = String.valueOf(s_industry.isChecked());
			String bau = String.valueOf(s_construcion.isChecked());
			String inf = String.valueOf(s_informatics.isChecked());
			String ges = String.valueOf(s_healthcare.isChecked());

			String filtervalue = s_filter.getText().toString();
			String startpage = s_startpage.getSelectedItem().toString();
				
			String tempAdress = "http://www.stellenapp.example/app/android.php?cmd=updateSettings&company=" + Uri.encode(company) + "&mail=" + Uri.encode(mail) + "&enablepush=" + Uri.encode(enablepush) + 
					"&kv=" + Uri.encode(kv) + "&sped=" + Uri.encode(sped) + "&ind=" + Uri.encode(ind) + "&bau=" + Uri.encode(bau) + "&inf=" + Uri.encode(inf) + "&ges=" + 
					Uri.encode(ges) + "&filtervalue=" + Uri.encode(filtervalue) + "&startpage=" + Uri.encode(startpage) + phoneParams;
			Log.d(appname, tempAdress);
			
			// The settings go off the UI thread; the rest follows once the service has answered.
			tsearch = new Thread () {
				@Override
				public void run () {
					// While this worker runs, tsearch.isAlive is true, so the menu buttons ignore
					// taps until the answer has been handled.
					final String result = getPage(tempAdress);
					Log.d(appname, result);
					runOnUiThread(new Runnable() { 
						public void run() {
							// Only an empty answer counts as failure; any other text is taken as
							// saved. On failure the offline screen shows the could-not-save
							// message and nothing local changes.
							if(result.length() == 0) {
								offline("Ihre Einstellungen könnten nicht gespeichert werden. Bitte versuchen Sie es später noch einmal.");
								return;
							}

							Log.d(appname, company + " " + mail + " " + enablepush + " " + kv + " " + sped + " " + ind + " " + bau + " " + inf + " " + ges + " " + filtervalue + " " + startpage);	

							// The push flag is also stored locally, so onCreate can restore the
							// alarm state on the next launch without asking the server.
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("enablepush", s_benachrichtigung.isChecked());
							editor.commit();

							// The alarm follows the checkbox at once: checked schedules the hourly
							// MyService alarm again, unchecked cancels it.
							if(s_benachrichtigung.isChecked()) {			
								PervivoActivity.this.startService();
							} else {
								PervivoActivity.this.stopService();
							}

							show_toast("Einstellungen gespeichert");

							// clear data
							categories = null;
							categoriesG = null;
							eintrag = null; 
							eintragG = null;

							// start reloads the settings and opens the chosen start page. It
							// replaces tsearch without an isAlive check, so it runs although this
							// worker has not returned yet.
							PervivoActivity.this.start();
						}
					});
				}
			};
			tsearch.start();
		} else {
			offline("Ihre Einstellungen könnten nicht gespeichert werden. Bitte versuchen Sie es später noch einmal.");
		}
	}
	
    /**
	 *  EXIT
	 */
 	public void exit() {
		// Asks before closing: setCancelable(false) keeps the back key from dismissing the dialog,
		// Ja finishes the activity, and Nein only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getResources().getString(R.string.exit_question))
    	       .setCancelable(false)
    	       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                PervivoActivity.this.finish();
    	           }
    	       })
    	       .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
	}

    /**
	 *  BOTTOM MENU FUNCTION
	 */
	public void bottom_menu() {
		// Must run after every setContentView, since the buttons belong to the newly inflated
		// layout and have no listeners until bound here. Each button does nothing when its screen
		// is already current or a worker is alive. The info button skips the network check because
		// info handles the offline case itself.
		set_bottommenu();
		
		Button btn_info = (Button) findViewById(R.id.b_info);	
		btn_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if(!currentView.equals("info") && !tsearch.isAlive()) {
					info();
				}
			}
		});
		
		Button btn_kandidaten = (Button) findViewById(R.id.b_kandidaten);
		btn_kandidaten.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if(!currentView.equals("candidateCatagories")  && !tsearch.isAlive()) {
					if(isNetworkAvailable()) {
						candidateCatagories();
					}
				}
			}
		});
		
		Button btn_stellen = (Button) findViewById(R.id.b_stellen);
		btn_stellen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				// Same guard as the other buttons, split into two checks: a tap on the current
				// screen or during a load does nothing.
				if(!currentView.equals("auftragCatagories")) {
					if(tsearch.isAlive()) {
						// like the other buttons, it waits until the running load has shown its screen
						return;
					} 
					
					if(isNetworkAvailable()) {
						auftragCatagories();
					}
				}
			}
		});
		
		Button btn_settings = (Button) findViewById(R.id.b_settings);
		btn_settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!currentView.equals("settings")  && !tsearch.isAlive()) {
					if(isNetworkAvailable()) {
						settings();
					}
				}
			}
		});
	}

	/**
	 * The back key moves up one level: list to categories, details to list, and any top-level
	 * screen, including offline (which sets info), to the exit dialog. These cases return true, so
	 * the system does not close the activity; other keys, and back on any other view, go to the
	 * superclass.
	 */
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {			
			if(currentView.equals("candidateCatagoriesList")) {
				// During a load the key is consumed without navigating, so the running worker can
				// finish its screen.
				if(!tsearch.isAlive()) {
					candidateCatagories();
				}
				return handled;
			} else if(currentView.equals("candidateDetails")) {
				// No isAlive check here: candidateCatagoriesList itself skips the worker while one
				// is alive, and with eintrag cached no request is sent.
				candidateCatagoriesList();
				return handled;
			} else if(currentView.equals("auftragCatagoriesList")) {
				if(!tsearch.isAlive()) {
					auftragCatagories();
				}
				return handled;
			} else if(currentView.equals("auftragDetails")) {
				auftragCatagoriesList();
				return handled;
			} else if(currentView.equals("info") || currentView.equals("auftragCatagories") || currentView.equals("candidateCatagories") || currentView.equals("settings")) {
				exit();
				return handled;
			}
		}
		
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
	/**
	 * Starts the wheel in iv_wheel2 and loads url into wv_start. The client set right after
	 * removes the wheel when the page finishes. Callers must have inflated the main layout first,
	 * as info, candidateDetails and auftragDetails do.
	 */
	public void loadpage(String url) {
		ImageView img = (ImageView) findViewById(R.id.iv_wheel2);
		img.setBackgroundResource(R.drawable.wheel_animation);
		AnimationDrawable frameAnimation =   (AnimationDrawable) img.getBackground();
		frameAnimation.start();
		
		myWebView = (WebView)findViewById(R.id.wv_start);
		myWebView.loadUrl(url);
		myWebView.setWebViewClient(new BWebViewClientLoading());
	}
	
	/**
	 * Keeps ordinary links inside the WebView and hands mailto links to an ACTION_SEND chooser.
	 */
	public class BWebViewClientLoading extends WebViewClient{
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			boolean handled = true;
		    
		    // A mailto link is split on colons and element 1 becomes the recipient, so mailto:x
		    // gives x. Returning true keeps the WebView from loading the link; false lets it load
		    // any other URL itself.
		    if(url.startsWith("mailto:")) {
		    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    	
		    	String[] emailA = url.split(":");
		    	emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailA[1] });
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} else {
		        handled = false;
		    }  // end if
			return handled;
		} // end shouldOverrideUrlLoading

		/**
		 * Removes ll_wheel2, the container of the WebView wheel, once loading has finished.
		 */
		public void onPageFinished(WebView view, String url){
			LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_list);				
			LinearLayout ll_wheel = (LinearLayout) findViewById(R.id.ll_wheel2);
			ll_list.removeView(ll_wheel);
		}
	} //end class


}
