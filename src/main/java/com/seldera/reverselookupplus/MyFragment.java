/*
 * Shows the action card for one reverse-lookup result and wires its rows: add the number to
 * contacts, dial it, switch the activity's pager, or block it by saving a contact flagged to go to
 * voicemail. newInstance packs the lookup fields into the arguments. onCreateView takes the theme
 * from the application object, inflates and tints the layout, copies the arguments into the ph*
 * fields, then attaches click listeners that read those fields when tapped. Blocking takes one of
 * two contacts-provider paths, chosen by manufacturer and the "oldSTV" preference; on success a
 * squish animation plays and its end calls animStuff to show the blocked message. Failures are
 * sent through sendDataHome when the "sendErrors" preference is on, and shown as a toast
 * otherwise.
 */
package com.seldera.reverselookupplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MyFragment extends Fragment {
	/**
	 * Static, so each instance's onCreateView overwrites it, and it points at the block row of the
	 * most recently created view.
	 */
	public static LinearLayout voicemailButton;
	/**
	 * Static like voicemailButton, so these also refer only to the rows of the latest created
	 * view.
	 */
	public static LinearLayout contactButton, dialButton;
	/**
	 * Reads a boolean from the default shared preferences of the context held by callData. A key
	 * that was never written reads as false, so "sendErrors" and "oldSTV" stay off until they are
	 * set.
	 */
	static boolean getPrefs(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(callData.getAppContext());
        boolean thisPref = prefs.getBoolean(key, false);
        return thisPref;
    }
	/**
	 * Appends the attachment unchanged as the query value of the report URL and sends it on a new
	 * callData.EmailSenderThread, so the caller does not wait for the network. Callers must
	 * URL-encode the attachment first. Any updateCheckStatus other than 1 also shows a long toast,
	 * and each caller here passes 0.
	 */
	public static void sendDataHome (String attachment, int updateCheckStatus) {
		String myURL = "https://reports.example/sendemail.asp?s=" + attachment;
    	new callData.EmailSenderThread(myURL).start();
    	if (updateCheckStatus != 1)
    		Toast.makeText(callData.getAppContext(), "An unexpected error has occured. A report has been sent to Sample Studio to be analyzed.", Toast.LENGTH_LONG).show();
	}
	
	int listBGdrawable = R.drawable.mainlist_background;
    int cardBGdrawable = R.drawable.cardbg_dark;
    
    /**
     * Defaults only; onCreateView replaces both with the application's style and mode before the
     * layout is built.
     */
    int themeChoice = R.style.MyTheme;
    int themeInt = 1;
	
	/**
	 * Left public and argument-free because the framework recreates fragments through this
	 * constructor; the data comes back through the arguments set in newInstance.
	 */
	public MyFragment () {

	}
	
	/**
	 * The lookup data goes into the arguments of the returned instance, so every MyFragment keeps
	 * its own, also when recreated; onCreateView reads it into the fields.
	 */
	public static MyFragment newInstance(String name, String num, String first, String phoneNumber, String address, String city, String state, String zip) {
		MyFragment frag = new MyFragment();
		
		Bundle args = new Bundle();
		// These keys must match the ones read in onCreateView. The num parameter is stored under
		// "phType", which onCreateView tests for "No Results" or "limited".
		args.putString("phName", name);
		args.putString("phType", num);
		args.putString("phFirstname", first);
		args.putString("phoneNum", phoneNumber);
		
		args.putString("phAddress", address);
		args.putString("phCity", city);
		args.putString("phState", state);
		args.putString("phZip", zip);
		frag.setArguments(args);
		
		return frag;
	}
	
	/**
	 * Filled from the arguments in onCreateView and read later by the click listeners, so their
	 * values are the ones present when a row is tapped.
	 */
	public String phName;
	public String phType;
	public String phFirstname;
	public String phoneNum;
	public String phAddress;
	public String phCity;
	public String phState;
	public String phZip;
	
	/**
	 * Runs when the squish animation ends. It replays the expand animation on the same row and
	 * replaces its text with the blocked message. thename is the full "zzBLOCKED_..." display name
	 * built by the block listener, so the user is told the exact contact to delete.
	 */
	public void animStuff (String thename, View rootView) {
		Animation expand = AnimationUtils.loadAnimation(callData.getAppContext(), R.anim.expand);
		TextView vmt = (TextView) rootView.findViewById(R.id.toVoicemailText);
		TextView vmt2 = (TextView) rootView.findViewById(R.id.toVoicemailText2);
		LinearLayout toVMLayout = (LinearLayout) rootView.findViewById(R.id.toVoicemail2);
		// At density 1.5 the 8 padding becomes 12 px, and at 3.0 it becomes 24 px.
		final float density = getResources().getDisplayMetrics().density;
		int pad1 = (int) (8 * density);
		int pad2 = (int) (8 * density);
		int pad3 = (int) (8 * density);
		int pad4 = (int) (0 * density);
		toVMLayout.startAnimation(expand);
	    vmt.setPadding(pad1, pad2, pad3, pad4);
	    vmt.setText("This number has been blocked.");
	    // Html.fromHtml renders the <i> tags, so the contact name is shown in italics.
	    vmt2.setText(Html.fromHtml("To undo, delete <i>" + thename + "</i> from your contacts."));
	    vmt2.setVisibility(View.VISIBLE);
	}   
    
    /**
     * Tints the four action icons and swaps the card and row backgrounds between the light and
     * dark drawables. With MULTIPLY, 0xFFFFFFFF leaves the icon colours as they are, while
     * 0xFF666666 scales each channel by 0x66/0xFF, about 40 percent, which darkens the icons for a
     * light background.
     */
    void setThemeColors (boolean themeLight, View rootView) {
    	int themeIconColor;
    	int actionListBG;
    	int cardBG;
    	
    	if (themeLight) {
    		themeIconColor = 0xFF666666;
    		actionListBG = R.drawable.action_list_background_light;
    		cardBG = R.drawable.cardbg_light;
		} else {
    		themeIconColor = 0xFFFFFFFF;
			actionListBG = R.drawable.action_list_background;
			cardBG = R.drawable.cardbg_dark;
    	}
    	
		ImageView iv = (ImageView) rootView.findViewById(R.id.actionContactIcon);
    	iv.getDrawable().setColorFilter(themeIconColor, PorterDuff.Mode.MULTIPLY);
    	
    	ImageView iv1 = (ImageView) rootView.findViewById(R.id.actionManualIcon);
    	iv1.getDrawable().setColorFilter(themeIconColor, PorterDuff.Mode.MULTIPLY);
    	
    	ImageView iv2 = (ImageView) rootView.findViewById(R.id.actionBlockIcon);
    	iv2.getDrawable().setColorFilter(themeIconColor, PorterDuff.Mode.MULTIPLY);
    	
    	ImageView iv3 = (ImageView) rootView.findViewById(R.id.actionSearchIcon);
    	iv3.getDrawable().setColorFilter(themeIconColor, PorterDuff.Mode.MULTIPLY);
    	
    	LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.buttonCardActions);
        ll.setBackgroundResource(cardBG);
        
        LinearLayout ll1 = (LinearLayout) rootView.findViewById(R.id.dialButton);
        ll1.setBackgroundResource(actionListBG);
        
        LinearLayout ll2 = (LinearLayout) rootView.findViewById(R.id.contactButton);
        ll2.setBackgroundResource(actionListBG);
        
        LinearLayout ll3 = (LinearLayout) rootView.findViewById(R.id.toVoicemail);
        ll3.setBackgroundResource(actionListBG);
    }
    
    /**
     * themeInt is the mode taken from myApp: values above 50 give the light palette, 50 or below
     * the dark one. For example 51 gives grey icons on light backgrounds, and 50 gives white icons
     * on dark ones.
     */
    void tweakTheme (View rootView) {
    	if (themeInt > 50) {
    		setThemeColors(true, rootView);
    	} else {
    		setThemeColors(false, rootView);
    	}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		// Style and mode come from the application object, so every fragment follows the
    		// app-wide choice rather than the field defaults.
    		myApp ma = (myApp) getActivity().getApplication();
        	themeChoice = ma.getThemeStyle();
            themeInt = ma.getThemeMode();
            
        	getActivity().setTheme(themeChoice);
        	
        	super.onCreateView(inflater, container, savedInstanceState);
            View rootView;
            rootView = inflater.inflate(R.layout.frag_actions, container, false);
            
            // Must run on the fresh view, because setThemeColors finds the icons and rows of
            // frag_actions by id.
            tweakTheme (rootView);
            
            phName = getArguments().getString("phName");
            phType = getArguments().getString("phType");
            phFirstname = getArguments().getString("phFirstname");
            phoneNum = getArguments().getString("phoneNum");
            phAddress = getArguments().getString("phAddress");
            phCity = getArguments().getString("phCity");
            phState = getArguments().getString("phState");
            phZip = getArguments().getString("phZip");
            // A missing number shows a toast and starts missedcalls, but the method still carries
            // on and returns the view, with listeners that read phoneNum.
            if (phoneNum == null) {
            	Toast.makeText(getActivity(),"Sorry, something went wrong with this request. Please try again, or contact Sample Studio if this persists.",Toast.LENGTH_LONG).show();
            	Intent i = new Intent(getActivity(), missedcalls.class);
            	startActivity(i);
            }
            
            // Set to an empty string so that the contains checks below never meet a null.
            if (phType == null) {
            	phType = "";
            }
            // Captured as final so the anonymous listeners can put the SDK level into their error
            // reports.
            final int apiVersion = android.os.Build.VERSION.SDK_INT;
            
            contactButton = (LinearLayout) rootView.findViewById(R.id.contactButton);
            try {
	            // Results whose type contains "No Results" or "limited" get no add-to-contacts
	            // row. Any other result gets a listener that opens the system show-or-create
	            // screen for the number.
	            if (phType.contains("No Results") || phType.contains("limited")) {
	            	contactButton.setVisibility(View.GONE);
	            } else {
	            	contactButton.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
	
							// BEGIN Code to initiate Add To Contacts action
			        			if (phoneNum != null) {
				        			Intent i = new Intent();
			
				        			i.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
				        			// The tel: URI lets the contacts app look up the number first
				        			// and show an existing contact instead of creating a new one.
				        			i.setData(Uri.fromParts("tel", phoneNum, null));
			
				        			// With a first name, NAME becomes "first last", so "Ann" and
				        			// "Lee" give "Ann Lee". Otherwise phName is used on its own.
				        			if (phFirstname.length() > 0) {
				        				i.putExtra(Contacts.Intents.Insert.NAME, phFirstname + " " + phName);
				        			} else {
				        				i.putExtra(Contacts.Intents.Insert.NAME, phName);
				        			}
			
				        			String postalStr;
				        			// The address goes on the first line and "city, state" on the
				        			// second. A ZIP of at least five characters adds only its
				        			// first five: "123456789" adds " 12345", while "1234" adds
				        			// nothing.
				        			postalStr = phAddress + "\n" + phCity + ", " + phState;
				        			if (phZip.length() >= 5) {
				        				postalStr = postalStr + " " + phZip.substring(0, 5);
				        			}
				        			i.putExtra(Contacts.Intents.Insert.POSTAL, postalStr);
				        			
				        			MyFragment.this.startActivity(i);
			        			} else {
			    					Toast.makeText(getActivity(),"ERROR - no phone number in request - If this persists, please contact Sample Studio for assistance.",Toast.LENGTH_LONG).show();
			    				}
			
							// END Code to initiate Add To Contacts action
			            }
			        });
	            }
            } catch (Exception e) {
            	// Any exception while this row is being set up lands here. A report is sent only
            	// when the user has turned on "sendErrors"; otherwise a toast is shown.
            	e.printStackTrace();
	    		if (getPrefs("sendErrors")) {
	    			try {
	    				String stackTrace = "";
	    				
	    				// The report is one string with ">>" as separators: device model, SDK
	    				// level, manufacturer, phType, name and number, then the exception and
	    				// each stack frame.
	    				stackTrace = ("Device: " + android.os.Build.MODEL + ">> ");
	    				stackTrace = stackTrace + (">>SDK Version: " + apiVersion + ">> >>");
	    				stackTrace = stackTrace + ("Manufacturer: '" + android.os.Build.MANUFACTURER + "' - Error while populating buttons -- value of phType: " + phType);
	    				stackTrace = stackTrace + ("Contact: " + phName + " - Number: " + phoneNum + ">> >>");
	    				
	    				stackTrace = stackTrace + (e.toString() + " " + e.getLocalizedMessage());
	    				for (StackTraceElement stack : e.getStackTrace()){
	    					stackTrace = stackTrace + (">>" + stack.toString());
	    		        }
	    				// Encoded here because sendDataHome appends the text to the URL unchanged.
	    				stackTrace = URLEncoder.encode(stackTrace);
	    				sendDataHome(stackTrace, 0);
	    			} catch (Exception e1) {
	    				Toast.makeText(callData.getAppContext(), "An error occured while submitting error report. This should only be temporary. Sorry!", Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			Toast.makeText(callData.getAppContext(), "An unexpected error has occured. Please email Sample Studio or enable the error reporting preference to help us improve!", Toast.LENGTH_LONG).show();
	    		}
            }
            
            dialButton = (LinearLayout) rootView.findViewById(R.id.dialButton);

            // android.intent.action.CALL places the call straight away instead of opening the
            // dialer, so it needs the call-phone permission.
            dialButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Place a call to the looked-up number
	        			Intent i = new Intent("android.intent.action.CALL", Uri.parse ("tel:"+phoneNum));
	        			MyFragment.this.startActivity(i);
	            }
	        });
	
            final LinearLayout expandedSearchButton = (LinearLayout) rootView.findViewById(R.id.expandedSearchButton);
            expandedSearchButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {

            		// The pager is looked up in the activity, not in this fragment's view. The tap
            		// switches it to page index 9.
            		ViewPager myPager = (ViewPager) getActivity().findViewById(R.id.pager);
            		myPager.setCurrentItem(9);
            }});
            
            voicemailButton = (LinearLayout) rootView.findViewById(R.id.toVoicemail);
            voicemailButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
		            ContentValues personValues = new ContentValues();
		            // The name is "first last", or the last name alone, or the number when both
		            // are empty. For example, "Ann", "Lee" and "5551234" give "zzBLOCKED_Ann
		            // Lee_5551234", and empty names give "zzBLOCKED_5551234_5551234".
		            String nameStr = "";
		            if (phFirstname.length() > 0) {
		            	nameStr = nameStr + phFirstname + " ";
		            }
		            nameStr = nameStr + phName;
		            if (nameStr.length() == 0)
		            	nameStr = phoneNum;
		        	
		        	// The same string is used as the DISPLAY_NAME that the lookup below matches to
		        	// find the inserted contact.
		        	nameStr = "zzBLOCKED_" + nameStr + "_" + phoneNum;
		            
		            boolean oldSTV = getPrefs("oldSTV");
		            
		            // The raw-contacts batch path runs unless Build.MANUFACTURER contains the
		            // tested substring or "oldSTV" is on. In those cases the older Contacts.People
		            // path in the else branch is used.
		            if (!(android.os.Build.MANUFACTURER.contains("HTC")) && !oldSTV)	{
		            	try {
		            		
		            		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		                    // ops is still empty here, so the index is 0, the slot the raw-contact
		                    // insert takes.
		                    int rawContactInsertIndex = ops.size(); // have to use this in back-reference
		                    
		                    
		            		// The first account whose type contains "google" owns the new raw
		            		// contact. When no account matches, both values stay null and the raw
		            		// contact is inserted with a null account type and name.
		            		Account[] accounts = AccountManager.get(callData.getAppContext()).getAccounts();
		            		String[] theAccount;
		            		theAccount = new String[2];
		            		theAccount[0] = null;
		            		theAccount[1] = null;
		              
		              for (Account acc : accounts) {
		            	  if (acc.type.contains("google")) {
		            		  theAccount[0] = acc.name;
		            		  theAccount[1] = acc.type;
		            		  break;
		            	  }
		              }
		              
		        	      // Three inserts go into one batch: the raw contact first, then a phone
		        	      // row and a name row. The two rows get the new raw contact's id by
		        	      // back-reference to index 0.
		        	      ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
		        	      .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, theAccount[1])
		        	      .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, theAccount[0])
		        	      .build());
		        	      	
		        	      ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        	      .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
		        	      .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		        	      .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNum)
		        	      .build());
		        	      
		        	      ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        	      .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
		        	      .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		        	      .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nameStr)
		        	      .build());
		        	      
		        	      // blockFailed becomes true only when the insert batch throws. It then
		        	      // suppresses the blocked animation.
		        	      boolean blockFailed = false;
		        	      try {
		        	    	  // If this throws, the toast points to the contacts permission and
		        	    	  // the name lookup below still runs.
		        	    	  callData.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		        	      } catch (Exception e) {
		        	    	  Toast.makeText(callData.getAppContext(), "An unexpected error occured. Please ensure that the app has the Contacts permission enabled in order to use this feature.", Toast.LENGTH_LONG).show(); 
		        	    	  blockFailed = true;
		        	      }
		        	      // A null number skips the lookup and goes to the report or toast in the
		        	      // else branch.
		        	      if (phoneNum != null){
		        	      
		        	      
		        	      ContentResolver cr = callData.getAppContext().getContentResolver();
		        	      // Finds every contact whose display name equals nameStr, including any
		        	      // left by an earlier block of the same name. Each match is set to
		        	      // SEND_TO_VOICEMAIL = 1 in its own one-operation batch.
		        	      Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
		        	              null, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] {nameStr}, null);
		        	      boolean contactFound = false;
		        	      if (cur.getCount() > 0)
		        	    	  contactFound = true;
		        	      if (contactFound) {
		        	          while (cur.moveToNext()) {
		        	              String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		        	              
		        	              ArrayList<ContentProviderOperation> ops2 = new ArrayList<ContentProviderOperation>();
		        	              
		        	              ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
		        	              .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{id})
		        	              .withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL, 1)
		        	              .build());
		        	              
		        	              // A failed update is only logged, so the remaining matches are
		        	              // still tried.
		        	              try {
		        	            	  callData.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops2);
		        	              } catch (Exception e) {
		        	            	  e.printStackTrace();
		        	              }
		        	          }
		        	      }
		        	      cur.close();
		        	      
		        	      	// The animation depends only on whether the insert batch succeeded,
		        	      	// not on whether the lookup found a contact.
		        	      	if (!blockFailed) {
					            Animation squish = AnimationUtils.loadAnimation(callData.getAppContext(), R.anim.squish);
					            LinearLayout toVMLayout = (LinearLayout) rootView.findViewById(R.id.toVoicemail2);
	
					            toVMLayout.startAnimation(squish);
					            
					    		final String thename = nameStr;
					            
					            squish.setAnimationListener(new Animation.AnimationListener() {
							    	@Override
							    	public void onAnimationStart(Animation animation) {}
							    	@Override
							    	public void onAnimationRepeat(Animation animation) {}
							    	@Override
							    	public void onAnimationEnd(Animation animation) {
		            					animStuff(thename, rootView);
							        	
							        	return;
							    	}
					            }); }}
						else {
		        	    	// This sends a fixed message instead of a stack trace, encoded for the
		        	    	// URL like the other reports.
		        	    	if (getPrefs("sendErrors")) {
		        	    		String errData = "Null entry being saved as blocked number.";
		        	    		sendDataHome(URLEncoder.encode(errData), 0);
		        	    	} else {
		        	    		Toast.makeText(callData.getAppContext(), "An unexpected error has occured. Please contact Sample Studio or enable error reporting in the app's settings if this persists.", Toast.LENGTH_LONG).show();
		        	    	}
		        	    }
		            	} catch (Exception e) {
		            		
		            		// Anything else thrown on this path, such as from the query or the
		            		// cursor, is reported tagged "Block Method 2".
		            		e.printStackTrace();
		            			    		
		            		if (getPrefs("sendErrors")) {
		            			try {
		            				String stackTrace = "";
		            				
		            				stackTrace = ("Device: " + android.os.Build.MODEL + ">> ");
		                    		stackTrace = stackTrace + (">>SDK Version: " + apiVersion + ">> >>");
		            				stackTrace = stackTrace + ("Manufacturer: '" + android.os.Build.MANUFACTURER + "' - Block Method 2 >> >>");
		            				stackTrace = stackTrace + ("Contact: " + nameStr + " - Number: " + phoneNum + ">> >>");
		            				
		            				stackTrace = stackTrace + (e.toString() + " " + e.getLocalizedMessage());
		            				for (StackTraceElement stack : e.getStackTrace()){
		            					stackTrace = stackTrace + (">>" + stack.toString());
		            		        }
		            				stackTrace = URLEncoder.encode(stackTrace);
		            				sendDataHome(stackTrace, 0);
		            			} catch (Exception e1) {
		            				Toast.makeText(callData.getAppContext(), "An error occured while submitting error report. This should only be temporary. Sorry!", Toast.LENGTH_LONG).show();
		            			}
		            		} else {
		            			Toast.makeText(callData.getAppContext(), "An unexpected error has occured. Please email Demo Labs or enable the error reporting preference to help us improve!", Toast.LENGTH_LONG).show();
		            		}
		            	}
					            }
		            else {
		            	try {
		            	// Older path: one insert creates a person in the My Contacts group with
		            	// the name and send-to-voicemail already set. A home phone and a home
		            	// postal entry are then added under that person's URI.
		            	Log.v("Missed Calls", "Block Method 1");
		            	
		            	personValues.put(Contacts.People.NAME, nameStr);
		            	personValues.put(Contacts.People.SEND_TO_VOICEMAIL, 1);
	
		     	        Uri newPersonUri = Contacts.People.createPersonInMyContactsGroup(callData.getAppContext().getContentResolver(),
		     	                personValues);
	
		     	        // The phone row is added only when the person insert returned a URI.
		     	        if (newPersonUri != null) {
		     	            ContentValues mobileValues = new ContentValues();
	
		     	            Uri mobileUri = Uri.withAppendedPath(newPersonUri,
		     	                    Contacts.People.Phones.CONTENT_DIRECTORY);
	
		     	            mobileValues.put(Contacts.Phones.NUMBER, phoneNum);
		     	            mobileValues.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_HOME);
	
		     	            callData.getAppContext().getContentResolver().insert(mobileUri, mobileValues);
		     	        }
		     	        ContentValues addressValues = new ContentValues();
	
		     	        Uri addressUri = Uri.withAppendedPath(newPersonUri,
		     	               Contacts.People.ContactMethods.CONTENT_DIRECTORY);
	
		     	       // The postal DATA holds phAddress alone, without city, state or ZIP.
		     	       addressValues.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
		     	       addressValues.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethodsColumns.TYPE_HOME);
		     	       addressValues.put(Contacts.ContactMethods.DATA, phAddress);
		     	       
		     	       callData.getAppContext().getContentResolver().insert(addressUri, addressValues);
			            // On this path the animation starts as soon as the inserts return without
			            // throwing.
			            Animation squish = AnimationUtils.loadAnimation(callData.getAppContext(), R.anim.squish);
			            LinearLayout toVMLayout = (LinearLayout) rootView.findViewById(R.id.toVoicemail2);
	
			            toVMLayout.startAnimation(squish);
			            
			    		final String thename = nameStr;
			            
			            squish.setAnimationListener(new Animation.AnimationListener() {
					    	@Override
					    	public void onAnimationStart(Animation animation) {}
					    	@Override
					    	public void onAnimationRepeat(Animation animation) {}
					    	@Override
					    	public void onAnimationEnd(Animation animation) {
					    		animStuff(thename, rootView);
					    	}
			            });
	
			            String msg;
			    		if (getPrefs("sendErrors")) {
			    			msg = ("Device: " + android.os.Build.MODEL + ">> ");
			    			msg = msg + (">>SDK Version: " + apiVersion + ">> >>");
			    			msg = URLEncoder.encode(msg + "Number sent to voicemail successfully. (HTC Method)");
			    		}
		            	} catch (Exception e) {
		            		
		            		// Failures on this path are reported the same way but tagged "Block
		            		// Method 1".
		            		e.printStackTrace();
		            			    		
		            		if (getPrefs("sendErrors")) {
		            			try {
		            				String stackTrace = "";
		            				
		            				stackTrace = ("Device: " + android.os.Build.MODEL + ">> ");
		                    		stackTrace = stackTrace + (">>SDK Version: " + apiVersion + ">> >>");
		            				stackTrace = stackTrace + ("Manufacturer: '" + android.os.Build.MANUFACTURER + "' - Block Method 1 >> >>");
		            				stackTrace = stackTrace + ("Contact: " + nameStr + " - Number: " + phoneNum + ">> >>");
		            				
		            				stackTrace = stackTrace + (e.toString() + " " + e.getLocalizedMessage());
		            				for (StackTraceElement stack : e.getStackTrace()){
		            					stackTrace = stackTrace + (">>" + stack.toString());
		            		        }
		            				stackTrace = URLEncoder.encode(stackTrace);
		            				sendDataHome(stackTrace, 0);
		            			} catch (Exception e1) {
		            				Toast.makeText(callData.getAppContext(), "An error occured while submitting error report. This should only be temporary. Sorry!", Toast.LENGTH_LONG).show();
		            			}
		            		} else {
		            			Toast.makeText(callData.getAppContext(), "An unexpected error has occured. Please email Demo Labs or enable the error reporting preference to help us improve!", Toast.LENGTH_LONG).show();
		            		}
		            	}
		            }
	        }
	        });
            
            // The view is returned even when phoneNum was null and missedcalls has been started.
            return rootView;
	}
}
