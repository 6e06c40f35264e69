/*
 * Looks up the phone number passed in the launching intent and shows what is known about the
 * caller on a tabbed result screen. onCreate normalizes the number, clears the static result
 * fields and starts searchThread, which tries a series of sources in turn off the UI thread. Each
 * source fills the shared static fields (nameResult, address, city, state, zip, carrier,
 * geoCoords) and, when it finds a name, posts resultsRunnable through handler. resultsRunnable
 * formats those fields, reports listed records to a server, updates the counters behind a review
 * dialog and builds a ResultsPagerAdapter whose tabs depend on geoCoords. Every network read goes
 * through downloadPage, which also overwrites the static pageHtml, so a source must finish parsing
 * pageHtml before it fetches anything else.
 */
package com.seldera.reverselookupplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class callData extends AppCompatActivity {
    private Handler handler; // This is our messageHandler
    
    /**
     * Status tags read by resultsRunnable: any value containing "limited" shows the limited-data
     * message, "unofficial" picks the unofficial-database wording, and "No Results" replaces the
     * name with a not-found sentence.
     */
    static String resultStatus;
    
    /**
     * Set by resultsRunnable and sent by the share menu item, so sharing before results arrive
     * sends an empty string.
     */
    public String shareText = "";
    
    public static String primaryUrl;
    public static String interstitialPage;
    
    /**
     * Scratch buffer shared by every source and by downloadPage; static, so it outlives the
     * activity and is overwritten by each download on any thread.
     */
    static String pageHtml="";
    
    /**
     * Match positions written by fetchInterstitialResults and searchYellowPages; a value above
     * zero (or above one) means the marker was found.
     */
    int primaryIndex, secondaryIndex;
    
    int noResultFlag;
    
    boolean reviewPromptShown = false;
    boolean pendingFlag = false;
    
    static String carrier;
    
    int themeId = R.style.MyTheme;
	int themeVariant = 1;
	
	static int sessionId;
	/**
	 * Starts at 0 so downloadPage picks a user agent at random; set to 1 once a carrier hotspot
	 * page is seen, after which the first fixed agent is always sent.
	 */
	static int carrierTethered;
	                                
	public static String NEWLINE = System.getProperty("line.separator");
             
    
    /**
     * Static result fields shared by all sources, resultsRunnable and the pager adapter; onCreate
     * resets them because their values survive from an earlier lookup.
     */
    static String nameResult, firstName, address, city, state, zip;
    
    /**
     * Holds "longitude,latitude" as text, or "" or "999999" when there is no location; getItem and
     * getPageTitle treat both of those as no map.
     */
    static String geoCoords;
    
    static String cachedResult = "";
	
	/**
	 * Read by ResultsPagerAdapter.getCount; resultsRunnable sets it to 4 when coordinates exist
	 * and 3 otherwise, before attaching the adapter.
	 */
	public static int tabCount = 4;
	
	/**
	 * Application context stored by onCreate; static helpers such as sendErrorReport and
	 * getBooleanPref reach it through getAppContext.
	 */
	private static Context context;
	/**
	 * Normalized in onCreate to at most ten digits; most formatting and URL code slices positions
	 * 0-3, 3-6 and 6-10 from it.
	 */
	private static String phoneNumber;
	private String[] phoneParts;
	
	
	ViewPager viewPager;
	ResultsPagerAdapter pagerAdapter;
	
	static String pendingCookie = "";
	/**
	 * Cookie saved from the last okcaller response and sent on the next okcaller request, so
	 * searchOkCaller's second download carries the session from the first.
	 */
	static String cookieHeader = "";
	
	/**
	 * Scrapes a listings page for name and address; if the page has no listings, it looks up the
	 * carrier instead. Like the other sources, it only posts results when nameResult ends up
	 * non-empty.
	 */
	void search411() {
		// Eleven or more characters are taken as a leading country digit: "15551234567" becomes
		// "5551234567".
		if (phoneNumber.length() > 10) {
			phoneNumber = phoneNumber.substring(1, 11);
		} 
		
	    String url = "";
	    
	    try {
	    	url = "https://www.411.info/reverse/?r=" + phoneNumber;
	    }
	    
	    catch (Exception e) {}
	    
	    // Keeps only the markup between the listings div and the sidebar div, so the later splits
	    // cannot match markers elsewhere on the page.
	    pageHtml = downloadPage(url);
	    
	    if (pageHtml.contains("Error 404")) {pageHtml = "";}
	    
	    else {pageHtml = extractBetween(pageHtml, "<div class=\"span6 listings\">", "<div class=\"span3 right_sidebar pull-right\">");}

	    // Cleared before parsing so a partly parsed page leaves no values from an earlier source
	    // behind.
	    nameResult = "";
	    firstName = "";
	    city = "";
	    state = "";
	    zip = "";
	    address = "";
	    
	    
	    try {
	    	if (pageHtml == "") {
	    		// Nothing listed, fall back to the carrier lookup
	    		url = "http://www.fonefinder.net/findome.php?npa=" + phoneNumber.substring(0, 3) + "&nxx=" + phoneNumber.substring(3, 6) + "&thoublock=" + phoneNumber.substring(6, 10) + "&usaquerytype=Search+by+Number&cityname=";	    		
	    		pageHtml = downloadPage(url);
	    	}
	    	
	    	// url only contains the carrier host when the fallback above ran, so this branch
	    	// separates the carrier case from a real listing.
	    	if (url.indexOf("fonefinder") > 0) {
	    		
	    		
	    		// The checks run in order and each match overwrites carrier, so the last matching
	    		// name wins. nameResult stays empty here, so searchThread moves on to the next
	    		// source, but carrier is kept and is shown later.
	    		if (pageHtml.indexOf("CINGULAR") > 0) {carrier = "At&t";}
	    		if (pageHtml.indexOf("T-MOBILE") > 0) {carrier = "T-Mobile";}
	    		if (pageHtml.indexOf("VERIZON") > 0) {carrier = "Verizon";}
	    		if (pageHtml.indexOf("SPRINT") > 0) {carrier = "Sprint";}
	    		
	    	}
	    	
	    	else {
	    		
	    		// Takes the text after the addressLocality marker and before the postal code and
	    		// splits it on the comma: "Springfield</span>, <span
	    		// itemprop=\"addressRegion\">IL</span>" gives city "Springfield" and, after the
	    		// tags are stripped, state "IL".
	    		String[] localityParts = pageHtml.split("itemprop=\"addressLocality\">");
	    
	    		String sub = localityParts[1].split("<span itemprop=\"postalCode\">")[0];
    		
	    		String[] cityAndState = sub.split(",");
    
	    		
	    		nameResult = extractBetween(pageHtml, "itemprop=\"name\"", "class=\"phone\"");
	    		nameResult = extractBetween(nameResult, ">", "<");
	    		
	    		
	    		String cityTown = cityAndState[0];
	    		
	    		cityTown = cityTown.replace("</span>", "");
	    		
	    		cityTown = cityTown.trim();
	    		
	    		
	    		city = cityTown;
	    		
	    		state = "";
	    					    
	    		state = cityAndState[1];
	    		
	    		state = state.replace("<span itemprop=\"addressRegion\">", "");
	    		state = state.replace("</span>", "");
	    		
	    		state = state.trim();
	    		
	    		if (pageHtml.contains("streetAddress")) {
	    			address = pageHtml.split("<span itemprop=\"streetAddress\">")[1].split("<")[0];
	    			
	    			address = address.replace(",", "");
	    			address = address.trim();
	    			address = address.replace("  ", " ");
	    			    			
	    		}
	    		
	    		// The zip is the text between postalCode"> and the next </span>; it throws when
	    		// the marker is missing, and the outer catch then leaves the fields as parsed so
	    		// far.
	    		zip = pageHtml.split("postalCode\">")[1].split("</span>")[0];
		    	   	    
		    }
	    	
    		city = city.replace("Toll Free", "");
    		
    		pageHtml = "";
    		
    		// Only a street address plus zip is geocoded; "62704-1234" is cut to "62704", and the
    		// server's reply is stored as-is in geoCoords.
    		if (address != "" && zip != "") {
        		
	    		zip = zip.split("-")[0];
	    		
	    		geoCoords = downloadPage("http://www.lookupsrv.example/projects/calldb/search-geocode-android.asp?l=" + URLEncoder.encode((address.replace("+", " ").replace("%23","").replace("# ", "") + " " + zip), "UTF-8"));
        	
    		}
    		
		    // noResultFlag is only set here; the empty nameResult is what makes searchThread try
		    // the next source.
		    if(nameResult.equals("")){noResultFlag=1;}
		    else{
			    runOnUiThread(new Runnable() { @Override public void run() {
			    	final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1); pb.setVisibility(View.GONE); } } );
			    handler.post(resultsRunnable);
		    }
		
	    } 
	    
	    catch (Exception e) {e.printStackTrace();}
	    
	}
	
	
	/**
	 * Runs the sources in a fixed order and stops as soon as one sets nameResult. Each successful
	 * source posts resultsRunnable itself, so only the final Unlisted branch posts from here.
	 */
	private Thread searchThread = new Thread() {
        public void run() {
        	
        	
        	if (nameResult != "") {
        		// A name is already known, so go right to the results page
    	        handler.post(resultsRunnable);
        	}
        	
        	else {
        		fetchInterstitialResults();
        		if ("".equals(nameResult)) {searchYellowPages();}
        		if ("".equals(nameResult)) {searchAddresses();}
        		// Skipped for numbers in the 800 area code.
        		if ("".equals(nameResult) && !phoneNumber.substring(0, 3).equals("800")) {search411();}
        		if ("".equals(nameResult)) {searchOkCaller();}
        		if ("".equals(nameResult)) {search800Notes();}
        		// No source found a name, so a placeholder name and the "limited" status are
        		// posted, and resultsRunnable shows the limited-data message.
        		if ("".equals(nameResult)) {
        			nameResult = "Unlisted";
        			resultStatus = "limited"; 
        			runOnUiThread(new Runnable() { @Override public void run() {
	        	    	final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1); pb.setVisibility(View.GONE);
	        	    } });
        	    	handler.post(resultsRunnable);
        		}	
        	}
        	
       }
	};
        
    /**
     * Builds the result tabs from the static result fields. With coordinates, the tabs are
     * actions, map, comments and search (four); without, actions, comments and search (three),
     * matching tabCount and getPageTitle.
     */
    public class ResultsPagerAdapter extends FragmentStatePagerAdapter {
		public ResultsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
	        Fragment frag = null;
			
			String lon = "0";
			String lat = "0";
			
			try {
				// geoCoords is "lon,lat": "-73.98,40.75" gives LatLng(40.75, -73.98). A missing
				// comma or bad number leaves coords at (0,0) and clears geoCoords so the map tab
				// is not chosen.
				String[] geo = geoCoords.split(",");
				lon = geo[0];
				lat = geo[1];
			}
			
			catch (Exception e) {lon = "0";}
			
			if (lon == "0") {geoCoords = "";}
			
			LatLng coords = new LatLng(0.0, 0.0);
			
			try {coords = new LatLng(Float.parseFloat(lat), Float.parseFloat(lon));}
			
			catch (Exception e) {geoCoords = "";}
			
			
	    	// Positions 1 and 2 shift depending on whether there is a location, so position 3 is
	    	// only asked for when tabCount is 4.
	    	switch (position) {
		    	case 0: 
		    		
	    			frag = ContactActionsFragment.newInstance(nameResult, resultStatus, 
	    													  firstName, phoneNumber, 
	    													  address, city, state, zip);
	    			
		    		break;
		    	case 1:
		    		
		    		if (geoCoords != "" && geoCoords != "999999") { frag = LocationMapFragment.newInstance(coords, nameResult, address + " " + city + ", " + state + " " + zip); } 
		    		
		    		else {frag = CommentsFragment.newInstance(phoneNumber);}
		    		
		   			break;
		    	case 2:
		    		
		    		if (geoCoords != "" && geoCoords != "999999") {frag = CommentsFragment.newInstance(phoneNumber);} 
		    		
		    		else { frag = SearchFragment.newInstance(phoneNumber); }
		    		
		   			break;
		   			
		    	case 3: frag = SearchFragment.newInstance(phoneNumber); break;
	        }
			
			return frag;			
			
		}
		
		@Override
		public int getCount() {
			return tabCount;
		}
		
		/**
		 * The titles must follow the same location test as getItem, or tab labels would not match
		 * their fragments.
		 */
		public CharSequence getPageTitle(int position) {
			
			if (geoCoords == "" || geoCoords == "999999") {
		    	switch (position) {
		    		case 0: return "ACTIONS";
		    		case 1: return "DISCUSSION";
		    		case 2: return "EXPANDED SEARCH";
		    		default: return null;
		    	}
			}
			
			else {
		    	switch (position) {
		    		case 0: return "ACTIONS";
		    		case 1: if (geoCoords.equals("") || geoCoords.equals("999999")) { return "DISCUSSION"; } else { return "LOCATION";} 
		    		case 2: if (geoCoords == "" || geoCoords == "999999") { return "EXPANDED SEARCH"; } else { return "DISCUSSION"; }
		    		case 3: return "EXPANDED SEARCH";
		    		default: return null;
		    	}				
			}

		
		}

		/**
		 * Returning null saves no fragment state for the pager, so on restore its pages are built
		 * again by getItem.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
	}
	
	
	/**
	 * First source: asks the application for a stored record and parses its tag-delimited fields.
	 * It succeeds only when "<id>" appears past position 0.
	 */
	void fetchInterstitialResults() {
		primaryUrl = "http://www.exampleapps.example/rl_interstitial.asp";                     
		interstitialPage = downloadPage(primaryUrl); 
		
		// Replaces the interstitial download in pageHtml; only the lookupCaller reply is parsed
		// below.
		pageHtml = ((myApp)callData.this.getApplication()).lookupCaller(phoneNumber);
		
		primaryIndex = 0;
		secondaryIndex = 0;
		
		try {primaryIndex = pageHtml.indexOf("<id>");}
		
		catch (Exception e) {e.printStackTrace();}
		
		if (primaryIndex > 0) {
			
			nameResult = ""; firstName = ""; city = ""; state = ""; 
		    zip = ""; address = ""; carrier = "";
			
			try {
				
				// Undoes the form encoding in the stored record: "+" becomes a space, "%23"
				// becomes "#" and "&amp;" becomes "&".
				pageHtml = pageHtml.replace("+", " ");
				pageHtml = pageHtml.replace("%23", "#");
				pageHtml = pageHtml.replace("&amp;", "&");
				
				nameResult = extractBetween(pageHtml, "<name>", "</name>");
				address = extractBetween(pageHtml, "<address1>", "</address1>");
				city = extractBetween(pageHtml, "<city>", "</city>");
				state = extractBetween(pageHtml, "<state>", "</state>");
			    zip = extractBetween(pageHtml, "<zip>", "</zip>");
			    carrier = extractBetween(pageHtml, "<carrier>", "</carrier>");
			    geoCoords = extractBetween(pageHtml, "<geo>", "</geo>");
				
				// If no geo coords are found, we'll update it
				if (geoCoords.equals("") && !address.equals("") && !zip.equals("")) {
					// When the record has an address but no coordinates, the address is geocoded
					// and any result is sent back to the server with the phone number, so the next
					// lookup of this number finds coordinates.
					geoCoords = geocodeAddress(address + " " + city + " " + zip + " US");
					if (geoCoords != "") {
						downloadPage("http://lookupsrv.example/projects/calldb/submitgeo.asp?c=" + geoCoords + "&p=" + phoneNumber);
					}
										
				}

				
				// Fill in the state when none was found
				if (state == "") {		
					// Region lookup mode 1 gives a state when the record has none; resultsRunnable
					// uses mode 2 for the displayed state.
					state = ((myApp)callData.this.getApplication()).getRegionForNumber(phoneNumber,1);		   					   	
				} 				  
			} catch (Exception e) {e.printStackTrace();}
	
			// The progress wheel is a view, so it is hidden on the UI thread before results are
			// posted.
			runOnUiThread(new Runnable() { @Override public void run() {
				final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1); 
				pb.setVisibility(View.GONE); 
			} });
			
			handler.post(resultsRunnable);
			
		} else { nameResult = ""; }
	}
	
	/**
	 * Parses a people-search results page; a "left person" marker past index 1 means at least one
	 * listing.
	 */
	void searchAddresses() {
		pageHtml = downloadPage("https://www.addresses.com/results.php?qp=" + phoneNumber);
		int index = 0;
		
		try {index = pageHtml.indexOf("left person");}
		
		catch (Exception e) {}
		
		if (index > 1) {
			
			try {
				nameResult = ""; firstName = ""; city = ""; state = ""; 
		        zip = ""; address = "";
		        
		        nameResult = extractBetween(pageHtml, " <h1 class=\"green\">", "</h1>");
		        
		        // The address is the text after addy"> up to the first "<", then cut at its first
		        // comma, leaving just the street part.
		        address = pageHtml.substring(pageHtml.indexOf("addy\">") + 6);
		        address = address.substring(0, address.indexOf("<"));
		        address = address.substring(0, address.indexOf(","));
		        
		        // The text between " in " and " | " holds "City, ST zip": for "Austin, TX 78701"
		        // the zip is taken after ", " and then after the first space ("78701"), and city
		        // is what precedes the comma ("Austin"). state stays empty for resultsRunnable to
		        // fill.
		        city = extractBetween(pageHtml, " in ", " | ");
		
		        zip = city.substring(city.indexOf(", ") + 2);
		        
		        zip = zip.substring(zip.indexOf(" ") + 1);
		        
		        city = city.substring(0, city.indexOf(","));
		        
		        if (address != "" && zip != "") {
		        	zip = zip.split("-")[0];
		        	
		    		geoCoords = downloadPage("http://www.lookupsrv.example/projects/calldb/search-geocode-android.asp?l=" + URLEncoder.encode((address.replace("+", " ").replace("%23","").replace("# ", "") + " " + zip), "UTF-8"));
		        }
		        
    			runOnUiThread(new Runnable() { @Override public void run() {
    	        	final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1); pb.setVisibility(View.GONE); } } );
    	    	    
    	    	handler.post(resultsRunnable);
			}
			catch (Exception e) {}
		
		} 
	}
	
	/**
	 * Parses a reverse-lookup page whose result link carries the listing in its query string (qf,
	 * qn, qc, qs, qz).
	 */
	void searchYellowPages() {
		pageHtml = downloadPage("https://people.yellowpages.com/reversephonelookup?phone=" + phoneNumber + "&site=79");
		
		// The page is narrowed to the result container first, so the markers below come from the
		// listing and not from other parts of the page.
		pageHtml = extractBetween(pageHtml, "phone-result-container","More information for");
		
		primaryIndex = 0;
		secondaryIndex = 0;
		
		try {
			primaryIndex = pageHtml.indexOf("moreinfo.php");
			secondaryIndex = pageHtml.indexOf("target=\"_blank\"");
		}
		
		catch (Exception e) {e.printStackTrace();}
		
		if (primaryIndex > 1) {
			
			nameResult = ""; firstName = ""; city = ""; state = ""; 
		    zip = ""; address = "";
			
			try {
				
				// Parsing starts at the moreinfo.php link:
				// "&qf=Jane&qn=Doe&qc=Austin&qs=TX&qz=78701\"" gives firstName "Jane", last name
				// "Doe", city "Austin", state "TX" and zip "78701".
				String inner = pageHtml.substring(pageHtml.indexOf("moreinfo.php"));
				
				inner = inner.replace("+", " ").replace("%23", "#");
				
				firstName = extractBetween(inner, "&qf=", "&qn="); 
				
				nameResult = extractBetween(inner, "&qn=", "&qc=");
				
				int start = pageHtml.indexOf("__address");
				
				if (start < 1) {address = "";}
				
				else {
					String addSection = pageHtml.substring(start);
					
					logLongMessage(inner);
					
					address = extractBetween(addSection, "__address", "</div>"); 
					
					// The street is the text after the tag's ">" and before the first ", " in the
					// __address block.
					address = address.substring(address.indexOf(">") + 1, address.indexOf(", "));
					
					address = address.replace("%20", " ");
				}
				
				
				city = extractBetween(inner, "&qc=", "&qs");
				
				// Without a qz parameter the state runs to the closing quote; with one it stops at
				// &qz=.
				if (pageHtml.indexOf("qz=") < 1) { 
					zip = "";
					state = extractBetween(inner, "&qs=", "\""); 
				} else {
					state = extractBetween(inner, "qs=", "&qz=");
					zip = extractBetween(inner, "qz=", "\""); 
				}
				
				// First and last name are merged into nameResult and firstName is cleared, so
				// resultsRunnable, which joins firstName and nameResult, does not show the first
				// name twice.
				nameResult = firstName + " " + nameResult;
				firstName = "";
				nameResult = nameResult.trim();
				
			   	if (address != "" && zip != "") {
			   		geoCoords = geocodeAddress(address.replace("+", " ").replace("%23","").replace("# ", "") + " " + city + " " + zip + " US");
	        	}
			   	
			} catch (Exception e) {e.printStackTrace();}
			
			runOnUiThread(new Runnable() { @Override public void run() {
				final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1); pb.setVisibility(View.GONE); } } );
			
			handler.post(resultsRunnable);
		} else { nameResult = ""; }
		
		
	}
	
	/**
	 * Runs on the UI thread through handler, after a source has filled the static fields. It
	 * reports listed records, fills the header text and title, updates the launch counters, and
	 * attaches a new pager adapter sized by tabCount.
	 */
	private Runnable resultsRunnable = new Runnable() {
		    public void run() {

		    	if(resultStatus.contains("No Results")){
		            nameResult = "No results found for " + phoneNumber + ". This may be an unlisted number or a cell phone.";		            
		         } 
		    	
		    	else { // Setup everything needed for result page..
			    	// Apostrophes become &#39; for the submitted name; "" or "Unlisted" counts as
			    	// unlisted and is not submitted.
			    	String fullName = (firstName + " " + nameResult).replace("'", "&#39;").trim();
			    	
				    boolean isUnlisted = false;
			    	
					if (fullName.equals("") || fullName.equals("Unlisted")) {isUnlisted = true;}
					
					if (!isUnlisted) {

						if (state == "") {
							state = ((myApp)callData.this.getApplication()).getRegionForNumber(phoneNumber,1);
						}
						
						// Each value is Uri-encoded because submitCallRecord adds the string to
						// the request URL unchanged.
						String p = "n=" + Uri.encode(phoneNumber)
					    		+ "&name=" + Uri.encode(fullName)
					    		+ "&a1=" + Uri.encode(address)
					    		+ "&c=" + Uri.encode(city)
					    		+  "&s=" + Uri.encode(state)
					    		+ "&z=" + Uri.encode(zip)
					    		+ "&ca=" + Uri.encode(carrier)
					    		+ "&geo=" + Uri.encode(geoCoords);
				    	
				    	submitCallRecord(p); 
					}
					
					
					TextView tv=(TextView)findViewById(R.id.PHmsg);
					
					// The unofficial wording replaces the limited wording only when the status has
					// both tags, as "limited-unofficial" from search800Notes does.
					if (resultStatus.contains("limited")) {
						tv.setText("This number appears to be unlisted or a cell phone number. There is very limited data available for these results.\n");
						tv.setVisibility(View.VISIBLE);
						if (resultStatus.contains("unofficial")) {tv.setText("This number is unlisted, but an identification has been found in an unofficial database.\n\nThis can be considered a good guess at the true identity of the caller but is not to be relied on 100%\n");}
					} else {
						tv.setVisibility(View.GONE);
						TextView tv2=(TextView)findViewById(R.id.allData); 
						// Density is cut to an int before the multiply: at 2.75 the factor is 2,
						// so 16dp becomes 32 pixels.
						int padding_16dp = 16 * (int) getResources().getDisplayMetrics().density;
						int padding_8dp = 8 * (int) getResources().getDisplayMetrics().density;
						int padding_0dp = 0 * (int) getResources().getDisplayMetrics().density;
						tv2.setPadding(padding_16dp,padding_0dp,padding_16dp,padding_8dp);
					}

					// Entities are decoded for display after the submission above, which used the
					// escaped form.
					if(nameResult.length()>0) {
						nameResult = nameResult.replaceAll("&amp;", "&");
						nameResult = nameResult.replaceAll("&#39;", "'");
						}
				        if(firstName.length()>0) {firstName = firstName.replaceAll("amp;","");}
                                    
				            if(address.length()>0) {address = address.replace("+", " "); address = address.replace("%23","#"); address = address.replace("%20", " ");}
				            	        if(city.length()>0&&city.split(" ").length<5) {city = city.replace("+", " "); city = city.replace("%20", " ");}

		    	
	                                try{
	                                	// The displayed state is always replaced by region lookup
	                                	// mode 2 when that call succeeds, whatever the source
	                                	// returned.
	                                	state = ((myApp)callData.this.getApplication()).getRegionForNumber(phoneNumber,2);	                                	
	                                }catch(Exception e){}
	                                
		    	

				    
				    
// ------------------------------------------- Formatting for the all data display -------------------------------------------------------------------                   
		    	}
		    	
             final TextView tv=(TextView)findViewById(R.id.allData);
        	 
             String allData = "";
        	 
        	 if (nameResult.trim() != "" || firstName.trim() != "") { allData = (firstName + " " + nameResult).trim() + NEWLINE; } 

             String theNumber = phoneNumber;
             
             try {theNumber = phoneNumber.substring(0,3) + "-" + phoneNumber.substring(3,6) + "-" + phoneNumber.substring(6,10);}
             
             catch (Exception e) {}
             
             
             if (!address.trim().equals("")) { allData = allData + address + NEWLINE;}

             // Empty parts leave a leading comma: city "", state "TX", zip "75001" gives ", TX
             // 75001", which the next step turns into "TX 75001".
             String c = city.trim() + ", " + state.trim() + " " + zip.trim();
             
             
             if (c.startsWith(",")) {c = c.replace(", ", "");}
             
             if (!c.trim().equals("")) { allData = allData + c;}

             try {if (!carrier.trim().equals("")) { allData = allData + NEWLINE + "Carrier: " + carrier; } } 
             
             catch (Exception e) {}
             
             // Collapses the blank line left when a part was skipped, then trims the ends.
             allData = allData.replace(NEWLINE + NEWLINE, NEWLINE).trim();
             
             getSupportActionBar().setTitle(theNumber);
             
             tv.setText(allData);
             
             SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
             SharedPreferences.Editor editor = sharedPreferences.edit();
                    
            // launchCount is only read here; the counters below are read before this call's
            // increment, so the success-versus-failure test uses the earlier totals.
            final int launchCount = sharedPreferences.getInt("launchCount", 0);
            
            
            int successCount = sharedPreferences.getInt("successCount", 0);
            int failCount = sharedPreferences.getInt("failCount", 0);
            int reviewPromptLaunchNum = sharedPreferences.getInt("reviewPromptShownAtLaunchNum", 0);
             
             if (resultStatus.contains("limited")) {
            	 
            	 editor.putInt("failCount", failCount + 1);
				 editor.commit(); 
            	 
            } else {
            	
            	boolean showReviewPrompt = sharedPreferences.getBoolean("showReviewPrompt", true);
            	
            	editor.putInt("successCount", successCount + 1);
				editor.commit(); 
            	
            	// The review dialog can only appear at launches 3, 12, 24, 36 and 48, for a result
            	// that is not limited, with more earlier successes than failures, the prompt not
            	// turned off, and not already shown at this launch count.
            	if (launchCount == 3 || launchCount == 12 || launchCount == 24 || launchCount == 36 || launchCount == 48) {
            		if (successCount > failCount && showReviewPrompt) {
            			if (reviewPromptLaunchNum != launchCount) {
            				
				            reviewPromptShown = true;	
            				
            				editor.putInt("reviewPromptShownAtLaunchNum", launchCount);
            				editor.commit();
            				
							// Recording the launch count before showing the dialog keeps it from
							// appearing twice at the same count, whichever button is chosen.
							final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(callData.this, R.style.AlertDialogCustom)).create();
						    
							alertDialog.setMessage("Thank you again for using Reverse Lookup!" + NEWLINE + NEWLINE + "If you feel that the app is useful, we'd really appreciate you taking a moment to leave a review on the Play Store." + NEWLINE + NEWLINE + "Your ongoing support ensures that we will be able to continue delivering free updates to further improve our results and add new features.");
						   
							// Setting OK Button
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int which) {
						        	   
						        	   editor.putBoolean("showReviewPrompt", false);
						        	   editor.commit();
						               
						        	   // OK turns the prompt off for good and opens the app's
						        	   // store listing; "Never" also turns it off, while "Maybe
						        	   // Later" keeps it on.
						        	   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldera.reverselookupplus")));
							   
						        	   alertDialog.dismiss();
	
						           }
	
							});
						   
						
					         // Setting Neutral Button
							alertDialog.setButton3("Maybe Later", new DialogInterface.OnClickListener() {
					        	 public void onClick(DialogInterface dialog, int which) {
					        		 
				        		   editor.putBoolean("showReviewPrompt", true);
				        		   editor.commit();
				            
				                alertDialog.dismiss();
				                
					        	 }
	
							 });
						
							// Setting Negative Button
							
							alertDialog.setButton2("Never", new DialogInterface.OnClickListener() {
			                	 public void onClick(DialogInterface dialog, int which) {
			                		 
			                		 editor.putBoolean("showReviewPrompt", false);
			                		 editor.commit();
				                		
					                alertDialog.dismiss();
					                
				                	 }

				       			});
				
							
							
							try {alertDialog.show();} catch (Exception e) {} 
            			}
            		}
            	}
           }
             
             shareText = "";
             
             // A number shorter than ten characters makes substring throw, so the catch builds the
             // same text with the raw number.
             try { shareText = "Caller Data For: " + phoneNumber.substring(0,3) + "-" + phoneNumber.substring(3,6) + "-" + phoneNumber.substring(6,10) + NEWLINE + NEWLINE + allData + NEWLINE + NEWLINE + "Sent from Reverse Lookup for Android - https://www.exampleapps.example/apps"; } 
             catch (Exception e) { shareText = "Caller Data For: " + phoneNumber + NEWLINE + NEWLINE + allData + NEWLINE + NEWLINE + "Sent from Reverse Lookup for Android - https://www.exampleapps.example/apps"; }
                          
             tabCount = 3; 
             
             // The tab count has to be set before the adapter is created below, because getCount
             // reads it.
             try {
            	 if (geoCoords != null) {
            		 if (geoCoords.equals("") || geoCoords.equals("999999")) {tabCount = 3;}
            		 else { tabCount = 4; }
            	 }
            	 
                 else {tabCount = 3;}            	 
             }
             
             catch (Exception e) {Toast.makeText(context, R.string.uncommonError, Toast.LENGTH_LONG).show();}

             try {
            	 // A new adapter is built on every run, replacing any earlier one on the pager.
            	 pagerAdapter = new ResultsPagerAdapter(getSupportFragmentManager());
            	 viewPager = (ViewPager) findViewById(R.id.pager);
            	 viewPager.setAdapter(pagerAdapter);
            	 
            	 // A limit of 10 keeps all three or four tab fragments alive at once.
            	 viewPager.setOffscreenPageLimit(10);
            	 
            	 viewPager.setVisibility(View.VISIBLE);
        		 PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        	 
            	 tabs.setViewPager(viewPager);
             }
             
             catch (Exception e) {Toast.makeText(context, "Sorry, an unexpected error occured. Please go back and try again.", Toast.LENGTH_LONG).show();}
             
		    }
		    
	};
	
		
    /**
     * Sends the message to a report endpoint on a background thread and ignores the reply. The
     * message is appended without URL encoding, unlike sendDiagnosticReport. A toast is shown
     * unless silent is 1.
     */
    public static void sendErrorReport(String errorMessage, int silent) {
    	String urlString = "http://www.lookupsrv.example/seldera/sendemail.asp?s=" + errorMessage;
    	Thread sender = new EmailSenderThread(urlString);
    	sender.start();
    	
    	if (silent != 1) {Toast.makeText(getAppContext(), "An unexpected error has occured. A report has been sent to Example Apps to be analyzed.", Toast.LENGTH_LONG).show();}
    }
    
    /**
     * URL-encodes the message first; if encoding throws, an empty message is sent instead.
     */
    public static void sendDiagnosticReport(String errorMessage, int silent) {
    	
		String urlString = "";
		
    	try {
    		urlString = "http://www.lookupsrv.example/seldera/sendemail_diag.asp?s=" + URLEncoder.encode(errorMessage, "UTF-8");
    	}
    	
    	catch (Exception e) {Log.v("Missed Calls", "Error sending diag info"); urlString = "http://www.lookupsrv.example/seldera/sendemail_diag.asp?s=";}
    	
    	Thread sender = new EmailSenderThread(urlString);
    	sender.start();
    	
    	if (silent != 1) {Toast.makeText(getAppContext(), "An unexpected error has occured. A report has been sent to Example Apps to be analyzed.", Toast.LENGTH_LONG).show();}
    }
    
    /**
     * parameters must already be URL-encoded; resultsRunnable encodes each value with Uri.encode.
     */
    public void submitCallRecord(String parameters) {

    	final String fnlUrl = "http://www.lookupsrv.example/projects/callDB/add.asp?" + parameters;
    	
    	Thread t = new EmailSenderThread(fnlUrl);
    	t.start();
    	
    }
    
    
    /**
     * Fetches one URL on its own thread and discards the body; used for fire-and-forget reports.
     */
    static class EmailSenderThread extends Thread {
  	  private String url;
  	  
  	  public EmailSenderThread(String url) {
  	    this.url = url;
  	  }

  	  public void run() {
  		  callData.downloadPage(url);
  	  }
    }   
	
	
	/**
	 * Fetches a URL and returns its body as a string, or "" on any exception. It sets a random or
	 * fixed user agent and 5-second connect and read timeouts, and keeps a cookie for okcaller
	 * requests. It stores the body in the static pageHtml as well as returning it.
	 */
	static String downloadPage(String urlString) {
		
		try {
			
			URL url = new URL(urlString);
			
			String[] userAgentVals = { 
					"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36",
					"Mozilla/5.0 (Windows NT 10.0; WOW64; rv:43.0) Gecko/20100101 Firefox/43.0", 
					"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1.2 Safari/605.1.15",
					"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_3) AppleWebKit/602.4.8 (KHTML, like Gecko) Version/10.0.3 Safari/602.4.8", 
			};

			// Math.random() times 4, rounded, gives 0 to 4: 0.6 gives 2.4, then 2.
			int randomNum = Integer.parseInt("" + Math.round(Math.random() * userAgentVals.length));
			
			URLConnection urlc = url.openConnection();
			
			// Requests to the lookup server carry the session id from onCreate in a cookie.
			if (urlString.contains("lookupsrv")) {urlc.setRequestProperty("Cookie", "bloop=YOUR_COOKIE_TOKEN_" + sessionId);}
			
			
			urlc.setRequestProperty("User-agent", userAgentVals[0]);
			
			if (carrierTethered == 0) {
				try {
					urlc.setRequestProperty("User-agent", userAgentVals[randomNum]);
				}
				
				catch (Exception e) {urlc.setRequestProperty("User-agent", userAgentVals[1]);} // Applies in certain edge cases where randomNum is found to be equal to the array size
			}
			
			urlc.setConnectTimeout(5000);
			urlc.setReadTimeout(5000);
			
			// The stored cookie is sent and the connection opened early so the Set-Cookie header
			// can be read before the body; only a non-empty header replaces the saved one.
			if (urlString.contains("okcaller")) {
				if (!cookieHeader.equals("")) {urlc.setRequestProperty("Cookie", cookieHeader);}
				
				urlc.connect();
				
		    	String cookieHeaderVal = urlc.getHeaderField("set-cookie");
		    	
		    	if (cookieHeaderVal != null && cookieHeaderVal.length() > 0) {
		    		cookieHeader = cookieHeaderVal;
		    	}
			}			
			
			InputStream istr = urlc.getInputStream();
			BufferedInputStream fromServer = new BufferedInputStream(istr);
			
			ByteArrayOutputStream toSaveFrom = new ByteArrayOutputStream();
			
			int nRead;
			// The body is copied 50 bytes at a time until read returns -1, then decoded with the
			// platform's default charset.
			byte[] data = new byte[50];
			while ((nRead = fromServer.read(data, 0, data.length)) != -1) {
			  toSaveFrom.write(data, 0, nRead);
			}
			fromServer.close();
			
			pageHtml = new String(toSaveFrom.toByteArray());
			toSaveFrom.close();
			
			if (urlString.contains("whitepages")) {
				Log.v("Missed Calls", "downloadPage (" + urlString + ")");
			}
			
			// Fetched once more with the fixed user agent when the hotspot page is first seen.
			if (carrierTethered == 0 && pageHtml != null && (pageHtml.contains("Metropcs 4g Mobile Hotspot") || pageHtml.contains("T-Mobile Smartphone Mobile HotSpot") || pageHtml.contains("datapass.cspire.com"))
					) {
				// carrierTethered is set before the second fetch, so the nested call sends the
				// fixed agent and cannot recurse again, because its condition needs
				// carrierTethered to be 0.
				carrierTethered = 1;	
				Log.v("Reverse Lookup", "It appears that your carrier is detecting our traffic as desktop data tethering. This may slow down your search results!");
				pageHtml = downloadPage(urlString);
			}
			
			
		} catch (Exception e) {
			pageHtml = ""; e.printStackTrace();
		}
		
		if(pageHtml == null || pageHtml == "") { return ""; } 
		
		else { return pageHtml; }
	
}
	
    /**
     * Passes the result to the fragment found under the pager id, with only the low 8 bits of the
     * request code: 0x1A05 becomes 0x05.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v("Missed Calls", "onRequestPermissionsResult(activity)");
        
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.pager);
        if(fragment!=null){fragment.onRequestPermissionsResult(requestCode&0xff, permissions, grantResults);}
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Reads a default preference, false when the key is absent; it needs getAppContext to be set,
     * which onCreate does.
     */
    static boolean getBooleanPref(String theKey){
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean(theKey, false);
    }
    
    
    /**
     * Scrapes a table of caller reports, picks one entry as the name, then rejects names that look
     * like a place or page text.
     */
    void searchOkCaller() {
    	String url = "http://okcaller.com/detail.php?number=" + phoneNumber;
    	pendingCookie = "";
    	
	    // Fetched twice: the first response can set the okcaller cookie in downloadPage, and the
	    // second request sends it.
	    pageHtml = downloadPage(url);
	    pageHtml = downloadPage(url);
	    
	    String[] rows = pageHtml.split("<td><a href = \"");
	    
	    int bestItemLength = 0; int best = 0;
	    
	    // With two or more rows, the row with the longest second cell wins: second-cell lengths 5
	    // and 12 select the second row. With one row, its cell is used, and with none the name is
	    // empty.
	    if (rows.length > 2) {
	    	
		    for (int i = 1; i<rows.length; i++) {
		    	
		    	String cells[] = rows[i].split("<td>");

		    	if (cells[1].length() > bestItemLength) {best = i; bestItemLength = cells[1].length();}
		    }
		    
		    nameResult = rows[best].split("<td>")[1];
	    	
	    } else {
	    	
	    	try {nameResult = rows[1].split("<td>")[1];}
	    	
	    	catch (Exception e) {nameResult = "";}
	    	
	    }
	    
	    nameResult = nameResult.replace("<td>", "");
	    nameResult = nameResult.replace("</td>", "");
	    nameResult = nameResult.replace(",", " , ");
	    nameResult = nameResult.replace("#", "");
	    
	    if (nameResult.endsWith(" .")) {nameResult = nameResult.replace(" .", "");}

	    nameResult = nameResult.replace("~", "");

	    
	    nameResult = nameResult.trim();
	    
	    myApp application = ((myApp)callData.this.getApplication());
	    String stateName = application.getRegionForNumber(phoneNumber, 1);
	    
	    // A name ending in the number's region name (mode 1) or equal to the mode 2 region is
	    // taken as a place, not a caller, and dropped.
	    if (nameResult.toLowerCase().endsWith(" " + stateName.toLowerCase())) { nameResult = ""; }
	    
	    
	    String stateAlt = application.getRegionForNumber(phoneNumber, 2);
	    
	    if (nameResult.toLowerCase().equals(stateAlt.toLowerCase())) { nameResult = ""; }
	    
	    if (nameResult.contains("okcaller")) { nameResult = ""; }
	    if (nameResult.contains("Recvfrom")) { nameResult = ""; }
	    if (nameResult.contains("Sendto")) { nameResult = ""; }
	    if (nameResult.contains("Reverse Business Phone Results")) { nameResult = ""; }
	    
	    // Over 100 characters is treated as markup rather than a name.
	    if (nameResult.length() > 100) { nameResult = ""; }
  
	    if(nameResult.equals("")){noResultFlag=1;}
	    else{
		    runOnUiThread(new Runnable() { @Override public void run() {
		    	final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1); pb.setVisibility(View.GONE); } } );
		    handler.post(resultsRunnable);
	    }
	    
    }

    
    
    /**
     * Last source: takes the caller name and call type most often reported on a comments page. A
     * name found here is marked "limited-unofficial".
     */
    void search800Notes() {
    	
    	Log.v("Missed Call", "Beginning source 4..");
		
		// Same ten-digit trim as in search411; the URL needs the 3-3-4 split.
		if (phoneNumber.length() > 10) {phoneNumber = phoneNumber.substring(1, 11);} 
    	
	    int bestCallTypeCount = 0;
	    String durl = "";
	    
	    try {durl = "https://800notes.com/Phone.aspx/1-" + phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6, 10);} 
	     
	    catch (Exception e) {}
	    
	    if (durl != "") {pageHtml = downloadPage(durl);}
	    
	    try{
	        // Each "Caller:" and "Call Type:" item runs up to its </li> and is gathered into a
	        // comma-led list such as ",Acme,Acme,Bob".
	        String[] blocks = pageHtml.split("<li>Caller: ");
	        String[] blocks2 = pageHtml.split("<li>Call Type: ");
	        String commaList = ""; String commaList2 = "";
	        
	        for(int x = 1; x < blocks.length; x++) {
	        	blocks[x] = blocks[x].substring(0, blocks[x].indexOf("</li>"));
	        	
	            commaList = commaList + "," + blocks[x];
	 	        Log.v("Missed Calls", "UniqueResults: " + commaList);
	        }
	        	            
	        String callers[] = commaList.split(",");
	        int bestCallCount = 0;
	        String bestCaller = "";
	        
	        // Pick the caller name reported most often
	        for(int y = 1; y < callers.length; y++) {
	        	
	        	String caller = callers[y];
	        	// Occurrences are counted by how far the list shrinks when the name is removed,
	        	// ignoring case: ",Acme,Acme,Bob" is 14 characters, ",,,bob" is 6, and (14 - 6) /
	        	// 4 gives 2.
	        	int theCount = (commaList.length() - commaList.toLowerCase().replace(caller.toLowerCase(), "").length()) / caller.length();
	        		
	        	// Besides a higher count, a current best that contains the number's middle three
	        	// digits is always replaced, so a caller that is just the number loses to the next
	        	// one.
	        	if (theCount > bestCallCount || bestCaller.contains(phoneNumber.substring(3,6))) {
	        		bestCallCount = theCount;
	        		bestCaller = caller;
	        	}
	        	
	        }
	        
	        
	        for(int x = 1; x < blocks2.length; x++) {
	        	blocks2[x] = blocks2[x].substring(0, blocks2[x].indexOf("</li>"));
        	
	            commaList2 = commaList2 + "," + blocks2[x];
	        }
	        	            
	        String callTypes[] = commaList2.split(",");
	        String bestCallType = "";
	        
	        // Pick the call type reported most often
	        for(int y = 1; y < callTypes.length; y++) {
	        	
	        	String callType = callTypes[y];
	        	// Same length-based count as above; call types only win with a strictly higher
	        	// count, so ties keep the first one.
	        	int theCount = (commaList2.length() - commaList2.toLowerCase().replace(callType.toLowerCase(), "").length()) / callType.length(); 
	        		
	        	if (theCount > bestCallTypeCount) {
	        		bestCallTypeCount = theCount;
	        		bestCallType = callType;	 
	        	}	            		            	
	        }
	        
	        if(nameResult.equals("")) {
	        	
	        	// The result reads like "Acme (Telemarketer)"; any name containing "spoof" is
	        	// replaced by a fixed warning.
	        	nameResult = bestCaller;
	        	
	        	if (bestCallType != "") {nameResult = nameResult + " (" + bestCallType + ")";}
	        	
	        	nameResult = nameResult.replace("&amp;", "&");
	        	
	            nameResult = nameResult.trim();
	            
	            if (nameResult.contains("spoof")) {nameResult = "Possible Spoofed Number";}
	            
	            
	            resultStatus = "limited-unofficial";
	            
	            if (nameResult == "") {resultStatus = "limited";}
	            
	            firstName = "";
	        }

		    runOnUiThread(new Runnable() { @Override public void run() {
		    	final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1); pb.setVisibility(View.GONE); } } );
	
		    // With no name, the search thread posts the results once, as Unlisted.
		    if (!"".equals(nameResult)) {handler.post(resultsRunnable);}
	    }
	    catch(Exception ex){}
	    
    }

    
	    /**
	     * Returns the trimmed text between the end of the first extractBefore and the first
	     * extractAfter: ("<a>x</a>", "<a>", "</a>") gives "x". If substring throws, for example
	     * because the end marker comes first, the whole input is returned unchanged rather than
	     * "".
	     */
	    static String extractBetween(String extractFrom, String extractBefore, String extractAfter) {
	    	
	    	try { return extractFrom.substring(extractFrom.indexOf(extractBefore)+extractBefore.length(),extractFrom.indexOf(extractAfter)).trim(); } 
	    	
	    	catch (Exception e) { return(extractFrom);}
	    	
	    }
	    
	    /**
	     * Geocodes an address through a public JSON service and returns "longitude,latitude", the
	     * order getItem expects, or "" when neither value was parsed.
	     */
	    static String geocodeAddress(String address) {
	    	
	    	try {address = URLEncoder.encode(address, "UTF-8");}
			
	    	catch (Exception e) {}
	    	
	    	String lon = "";
			String lat = "";
	    	
	    	try {
		    	String geocodeJson = downloadPage("https://www.geocode.farm/v3/json/forward/?addr=" + address + "%20US&country=us&lang=en&count=1");
	    		
	    		// The text after the COORDINATES key is split on commas; the first two pieces hold
	    		// latitude and longitude with their keys, quotes and braces still attached.
	    		String[] coordinates = geocodeJson.split("\"COORDINATES\"")[1].split(",");
	    		
	    		// After the stripping, each value is cut to its first 10 characters; a shorter
	    		// value throws, and the catch clears lon.
	    		lat = coordinates[0].replace(":", "").replace("\"", "").replace("latitude", "").replace("lon=", "").replace("{", "").replace("}","").trim().substring(0, 10);        	
	        	lon = coordinates[1].replace(":", "").replace("\"", "").replace("{", "").replace("longitude", "").replace("}","").trim().substring(0, 10);        	
	        	
	    	} catch (Exception e) {lon = "";}
	    	
			// If both values are missing the string is just ",", which the check below turns into
			// "".
			String thisGeo = lon + "," + lat;
    	
    		if (thisGeo != "" & !thisGeo.equals(",")) {
    			try {URLEncoder.encode(thisGeo, "UTF-8");}
    			
    			catch (Exception e) {}
    		} else {thisGeo = "";}
	    	
	    	return thisGeo;
	    	
	    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.share: {
            Intent compose = new Intent();
            compose.setAction(Intent.ACTION_SEND);
            compose.putExtra(Intent.EXTRA_TEXT, shareText);
            // The subject reformats phoneNumber as 3-3-4 digits, so it needs at least ten
            // characters.
            compose.putExtra(Intent.EXTRA_SUBJECT, "Caller Data For: " + phoneNumber.substring(0,3) + "-" + phoneNumber.substring(3,6) + "-" + phoneNumber.substring(6,10));
            compose.setType("text/plain");
            startActivity(Intent.createChooser(compose, "Share Caller Data To.."));
            return true;
        } 
        
        // Up navigation behaves like Back; if that throws, the activity is finished instead.
        case android.R.id.home: try{onBackPressed(); } catch (Exception e) {finish(); } return true;
        default: return super.onOptionsItemSelected(item);
        }
    }

    
    
    /**
     * Logs a message in 4000-character pieces, since logcat cuts long entries: 9000 characters log
     * as 4000, 4000 and 1000.
     */
    public static void logLongMessage(String message)
    {
        if(message.length() > 4000)
        {
            Log.i("Missed Calls", message.substring(0, 4000));
            logLongMessage(message.substring(4000));
        }
        else
            Log.i("Missed Calls", message);
    }
    
    
    /**
     * Returns the context from the latest onCreate, null until one has run.
     */
    public static Context getAppContext()
    {
        return context;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The window feature and theme must be set before super.onCreate and setContentView for
		// them to apply.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		myApp appState = ((myApp)this.getApplication());
    	// The session id is stored statically for the cookie downloadPage sends to the lookup
    	// server.
    	sessionId = appState.getSessionId();
    	themeId = appState.getThemeStyle();
    	themeVariant = appState.getThemeMode();	
		
		setTheme(themeId);

		super.onCreate(savedInstanceState);		
		
		final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		carrier = "";
		
		// Stored statically so the static helpers and the EmailSenderThread path can show toasts
		// and read preferences.
		context = getApplicationContext();
		
		if (currentapiVersion >= 0) {
		    setContentView(R.layout.resultview);
		    
		    ((ViewPager) findViewById(R.id.pager)).setVisibility(View.GONE);		
		    
		    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
		    	findViewById(R.id.kitKatPadding).setVisibility(View.VISIBLE);
		    }

		    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_callData);
		    setSupportActionBar(toolbar);
		
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
	        getSupportActionBar().setHomeButtonEnabled(true);
	        
		    
			viewPager = (ViewPager) findViewById(R.id.pager);
			
			final ProgressWheel pb = (ProgressWheel) findViewById(R.id.progressBar1);  
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            // callDataFlag is reset to 0 and interStitialCount goes up by one on every launch of
            // this screen.
            int interStitialCount = sharedPreferences.getInt("interStitialCount", 0);
            
            editor.putInt("callDataFlag", 0); editor.commit();
            
            editor.putInt("interStitialCount", interStitialCount + 1); editor.commit();
            
		    // Created on the main thread, so Runnables posted from searchThread run on the UI
		    // thread.
		    handler = new Handler();

		    final Bundle extras = getIntent().getExtras();
		    if (extras != null) {
		           try{phoneNumber = extras.getString("phoneNum");}
		           catch(Exception e){ phoneNumber = extras.getString("phoneNum"); }
		           
		           // Only the first comma-separated part is used; the "{line1= " prefix, "+1" and
		           // dashes are removed, and an 11-digit result such as "15551234567" keeps the
		           // ten digits after the first character.
		           phoneParts = phoneNumber.split(",");
		    
		           phoneNumber = phoneParts[0].replace("{line1= ", "");
		           
		           phoneNumber = phoneNumber.replace("+1", "");
		           phoneNumber = phoneNumber.replace("-", "");

	    			if (phoneNumber.length() > 10) {
	    				phoneNumber = phoneNumber.substring(1, 11);
	    			} 			           
		    	
		    	appState.updateHistory(phoneNumber, "add");
		    	
		    	// The result fields are static, so they are cleared before the search; otherwise
		    	// searchThread would see the last lookup's nameResult and show it straight away.
		    	try {
		    	    nameResult = ""; firstName = "";  
		    	    address = ""; city = ""; 
		    	    zip = ""; resultStatus = "";
		    	    state = ""; geoCoords = "";
		    	    
		    	    pb.setVisibility(View.VISIBLE);				        	    	    
		    	    
		    	    searchThread.start();					        	    	    
		    	} 
		    	
		    	catch (Exception e) {
		    		
		    		// If starting the search throws, connectivity decides the outcome: with no
		    		// connected network a toast is shown and the missed calls screen opens;
		    		// otherwise the search is started again.
		    		NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
		    
		    		ConnectivityManager connectivitymanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    		
		    		if (connectivitymanager != null && connectivitymanager.getActiveNetworkInfo() != null) {state = connectivitymanager.getActiveNetworkInfo().getState(); }
		    		
		    		if (state != NetworkInfo.State.CONNECTED) {
		    			Toast.makeText(this, "Sorry, this action requires a data connection.", Toast.LENGTH_SHORT).show();
		    			startActivity(new Intent(this, missedcalls.class));	    			
		    			
		    		} else {
		    			pb.setVisibility(View.VISIBLE);
        	    	    searchThread.start();		    			
		    		}
		    		
		    	}
	            
		    }
		}
		   
   }

	
	/**
	 * Menu inflation errors are logged and the menu is still reported as shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try { getMenuInflater().inflate(R.menu.menuresultsscreen, menu);}
		catch(Exception e){Log.d("Missed Calls", Log.getStackTraceString(e.getCause().getCause()));} 
		return true;
	}

	@Override
	public void onStart() { super.onStart(); }

	@Override
	public void onStop() {super.onStop();}

	@Override
	public void onPause() {super.onPause();}

	@Override
	public void onResume() {super.onResume();}

	@Override
	public void onDestroy() { super.onDestroy(); }
	
}
