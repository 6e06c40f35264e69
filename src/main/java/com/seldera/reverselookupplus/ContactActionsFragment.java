/*
 * Shows an action card for one looked-up phone number, with buttons to add the caller to contacts,
 * call them, jump to another pager page, and block them. newInstance stores the lookup data in the
 * arguments, onCreateView copies it into the public fields, themes and wires the views, and the
 * click listeners read those fields later. The call and block buttons go through
 * requestPermission, which either acts at once or asks the system; onRequestPermissionsResult then
 * resumes with callNumber or blockNumber. Blocking saves a labelled contact marked
 * send-to-voicemail, then animates the card into an undo hint. When the "sendErrors" preference is
 * on, failures are URL-encoded and passed to sendErrorReport.
 */
package com.seldera.reverselookupplus;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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

public class ContactActionsFragment extends Fragment {

	/**
	 * Kept so that saveBlockedContact, which runs after onCreateView has returned (often from a
	 * permission result), can still find the toVoicemail2 layout to animate.
	 */
	public View rootView;
    public LinearLayout toVoicemailButton;
    public LinearLayout contactButton;
    public LinearLayout dialButton;
    
    /**
     * Defaults only; applyTheme picks its own list and card drawables in local variables of the
     * same names.
     */
    int listBackground = R.drawable.mainlist_background;
    int cardBackground = R.drawable.cardbg_dark;
    int theme = R.style.MyTheme;
    /**
     * Replaced in onCreateView by the application's theme mode; updateCardTheme treats values
     * above 50 as light.
     */
    int brightness = 1;
    
    /**
     * Rebuilt on every blockNumber call, so it never carries over a label from an earlier block.
     */
    String blockedLabel = "";
    public String contactName;
    public String phoneType;
    public String firstName;
    public String phoneNumber;
    public String street;
    public String city;
    public String state;
    public String postalCode;
    
    /**
     * A preference that has never been stored reads as false, so error reporting stays off until
     * the user turns it on.
     */
    static boolean isPreferenceOn(String pref_name) {
        return PreferenceManager.getDefaultSharedPreferences(callData.getAppContext()).getBoolean(pref_name, false);
    }
    
    /**
     * strException is appended to the query string as given, so callers URL-encode it first. The
     * request is sent from a separate thread, so this returns at once. Any type other than 1 also
     * shows a toast; every caller shown passes 0.
     */
    public static void sendErrorReport(String strException, int type) {
    	String url = "https://reports.example/sendemail.asp?s=" + strException;
    	new callData.EmailSenderThread(url).start();
	    
	    if (type != 1)
	    	Toast.makeText(callData.getAppContext(), "An unexpected error has occured. A report has been sent to Example Apps to be analyzed.", 
				Toast.LENGTH_LONG).show();
    }
    
	/**
	 * Each argument maps to the field of the same meaning: cName, phType, fName, pNum, then
	 * street, city, state and postal code.
	 */
	public static ContactActionsFragment newInstance(String cName, String phType,String fName, String pNum,
			String s, String c, String st, String p) {

		// Kept in the arguments, so a recreated fragment still has its lookup's data
		Bundle args = new Bundle();
		args.putString("contactName", cName);
		args.putString("phoneType", phType);
		args.putString("firstName", fName);
		args.putString("phoneNumber", pNum);
		args.putString("street", s);
		args.putString("city", c);
		args.putString("state", st);
		args.putString("postalCode", p);

		ContactActionsFragment f = new ContactActionsFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The theme is set on the activity before inflation, so the layout's themed attributes
		// resolve against the style the application reports.
		myApp app = (myApp) getActivity().getApplication();
		theme = app.getThemeStyle();
		brightness = app.getThemeMode();
		getActivity().setTheme(theme);
		
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_actions, container,
				false);
		
		// Must run on the freshly inflated view, since it tints icons and sets backgrounds on
		// views found by id inside it.
		updateCardTheme(v);
		
		contactName = getArguments().getString("contactName");
		phoneType = getArguments().getString("phoneType");
		firstName = getArguments().getString("firstName");
		phoneNumber = getArguments().getString("phoneNumber");
		street = getArguments().getString("street");
		city = getArguments().getString("city");
		state = getArguments().getString("state");
		postalCode = getArguments().getString("postalCode");
		
		// Without a number, no action can work, so the user is sent to the missedcalls activity.
		// The view is still built and returned.
		if (phoneNumber == null) {
			Toast.makeText(getActivity(), "Sorry, something went wrong with " +
					"this request. Please try again, or contact Example Apps if this persists.", Toast.LENGTH_LONG).show();
			
			Intent contacts = new Intent(getActivity(), missedcalls.class);
			startActivity(contacts);
		}
		// Defaulted so the contains checks below cannot throw on a missing type.
		if (phoneType == null) 
			phoneType = "";
		
		rootView = v;

		contactButton = (LinearLayout) v.findViewById(R.id.contactButton);
		try {
			// Lookups whose type contains "No Results" or "limited" have no contact data to save,
			// so the add-contact button is hidden instead of wired.
			if (!phoneType.contains("No Results") && !phoneType.contains("limited")) {
				contactButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (phoneNumber != null) {
							Intent addContact = new Intent();
							// SHOW_OR_CREATE_CONTACT opens the existing contact for this tel:
							// number if there is one, otherwise a create form prefilled with the
							// extras below.
							addContact.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
							addContact.setData(Uri.fromParts("tel",phoneNumber, null));
							// With firstName "Ann" and contactName "Lee", the name extra is "Ann
							// Lee"; with an empty firstName it is just "Lee".
							if (firstName.length() > 0)
								addContact.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + contactName);
							else
								addContact.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
							// Formatted as street, newline, then "city, state". A postal code of
							// "941031234" adds only its first five characters, "94103"; codes
							// shorter than five characters are left out.
							String address = street +  "\n" + city + ", "+ state;
							if (postalCode.length() >= 5)
								address += " " + postalCode.substring(0,5);
							
							addContact.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
							startActivity(addContact);
						} else 
							Toast.makeText(getActivity(), "ERROR - no phone number in request - " +
								"If this persists, please contact Example Apps for assistance.", Toast.LENGTH_LONG).show();
					}
				});
			} else {
				contactButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			
			// The report joins device model, SDK level, manufacturer, phone type, contact and
			// number, then the exception and each stack frame, with ">>" separators, and
			// URL-encodes the whole string.
			if (isPreferenceOn("sendErrors")) {
				try {
		        	String send_string = "Device: " + Build.MODEL + ">> >>";
		        	send_string += "SDK Version: " + Build.VERSION.SDK_INT + ">> >>";
		        	send_string += "Manufacturer: '" + Build.MANUFACTURER + "' - Error while populating buttons";
		        	send_string += " -- value of phType: " + phoneType;
		        	send_string += "Contact: " + contactName + " - Number: " + phoneNumber + ">> >>";
		        	
		        	send_string += e.toString() + " " + e.getLocalizedMessage();
		        	StackTraceElement[] stack = e.getStackTrace();
		        	for (StackTraceElement item : stack) 
		        		send_string += ">>" + item.toString();
		        	
		        	sendErrorReport(URLEncoder.encode(send_string), 0);
				} catch (Exception fe) {
					Toast.makeText(callData.getAppContext(), 
							"An error occured while submitting error report. This should only be temporary. Sorry!", 
							Toast.LENGTH_LONG).show();
				}
	        } else {
	        	Toast.makeText(callData.getAppContext(), 
	        			"An unexpected error has occured. Please email Example Apps or enable the error reporting preference to help us improve!", 
	        			Toast.LENGTH_LONG).show();
	        }
		}
		
		dialButton = (LinearLayout) v.findViewById(R.id.dialButton);
		dialButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	// Below Jelly Bean the tap does nothing. Otherwise requestPermission either calls
	        	// at once or asks for CALL_PHONE, and onRequestPermissionsResult finishes the
	        	// call.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        		requestPermission(Manifest.permission.CALL_PHONE);
			}
		});
		
		LinearLayout expandSearch = (LinearLayout) v.findViewById(R.id.expandedSearchButton);
		expandSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pager belongs to the hosting activity, not this fragment, so a missing pager
				// or a failing lookup only shows a toast.
				try {
				ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
				pager.setCurrentItem(9);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Sorry, an unexpected error occured." +
							" Please try again, or contact us if this error persists.", Toast.LENGTH_LONG).show();
				}
			}
		});

		toVoicemailButton = (LinearLayout) v.findViewById(R.id.toVoicemail);

		// A non-null result means the number is already held under some contact name, which the
		// hint text below warns about.
		String blockedContact = CustomBroadcastReceiver.getContactName(callData.getAppContext(),
				phoneNumber);
		
        TextView toVMtextMute = (TextView) v.findViewById(R.id.toVoicemailText2);

		if (blockedContact != null) {
			toVMtextMute.setText(R.string.contactWarning);
			toVMtextMute.setVisibility(View.VISIBLE);
		}
		// Names that blockNumber created start with zzBLOCKED_, so such a match means the number
		// is already blocked, and the card opens in the same state showUndoHint produces.
		if (blockedContact != null && blockedContact.contains("zzBLOCKED_")) {
            TextView toVMtext = (TextView) v.findViewById(R.id.toVoicemailText);
	        // Padding is given in dp and converted here; at density 2.0, pixel8 is 16 px and the
	        // bottom padding is 0.
	        float density = getResources().getDisplayMetrics().density;
	        int pixel8 = (int) (density * 8);
	        int pixel0 = (int) (density * 0);
	        toVMtext.setPadding(pixel8, pixel8, pixel8, pixel0);
			toVMtext.setText("This number has been blocked.");
			
			// The name is wrapped in <i> tags and rendered through Html.fromHtml, so it shows in
			// italics.
			toVMtextMute.setText(Html.fromHtml("To undo, delete <i>" + blockedContact + "</i> from your contacts."));
			toVMtextMute.setVisibility(View.VISIBLE);
		}

		toVoicemailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// As with the dial button, nothing happens below Jelly Bean. WRITE_CONTACTS leads
	        	// to blockNumber, either at once or after the user grants it.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        		requestPermission(Manifest.permission.WRITE_CONTACTS);
			}
		});

		return v;
	}

	/**
	 * Request codes match those used in requestPermission: 2 for WRITE_CONTACTS, then blocking,
	 * and 3 for CALL_PHONE, then calling. An empty grantResults array, as when the request is
	 * cancelled, counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		Log.v("Missed Calls", "getting permission results..");
		switch (requestCode) {
			case 2: {
	
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					blockNumber();
				} else {
					Toast.makeText(callData.getAppContext(), 
							"ERROR: App was denied permission to create blocked contacts.", 
							Toast.LENGTH_LONG).show();
				}
				return;
	        }
			case 3: {
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callNumber(phoneNumber);
				} else {
					Toast.makeText(callData.getAppContext(), 
							"ERROR: App was denied permission to make a call.", 
							Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}
	
	/**
	 * Builds a contact label that marks the entry as blocked and keeps it unique per number, then
	 * saves it. "Ann" + "Lee" with number 5551234 gives "zzBLOCKED_Ann Lee_5551234"; with no name
	 * at all the number stands in, giving "zzBLOCKED_5551234_5551234".
	 */
	public void blockNumber() {
		
	    Log.v("Missed Calls", "sendToVMLauncher");
	    blockedLabel = "";

	    if (firstName != null && firstName.length() > 0) {
	    	blockedLabel += firstName + " ";
	    }
	    blockedLabel += contactName;
	    
	    if (blockedLabel.length() == 0)
	    	blockedLabel = phoneNumber;
	    
	    blockedLabel = "zzBLOCKED_" + blockedLabel + "_" + phoneNumber;
	    
	    // Case 1 uses the legacy Contacts.People provider, and case 2 uses a ContactsContract
	    // batch followed by a send-to-voicemail update.
	    boolean oldSTV = isPreferenceOn("oldSTV");
	    
	    // HTC devices and the "oldSTV" preference use the legacy Contacts API
	    if (Build.MANUFACTURER.contains("HTC") || oldSTV)
            saveBlockedContact(blockedLabel, phoneNumber, street, 1);
	    else
            saveBlockedContact(blockedLabel, phoneNumber, street, 2);
	}
	

	/**
	 * Each permission follows the same path: if it is already granted, act at once; otherwise, on
	 * Marshmallow and later, ask with request code 2 or 3. Both rationale branches make the same
	 * request, so no explanation is shown first. Before Marshmallow an ungranted permission leads
	 * to no action.
	 */
	public void requestPermission(String perm) {
		
	    Log.v("Missed Calls", "checkForPermissions");

		if (perm == Manifest.permission.WRITE_CONTACTS) {
			int permissionCheck = ContextCompat.checkSelfPermission(callData.getAppContext(), Manifest.permission.WRITE_CONTACTS);
		    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 2);
		            
		        } else {
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 2);
		        }
		    } else {
		    	if (perm == Manifest.permission.WRITE_CONTACTS)
		    		blockNumber();
		    }
	    } 

		if (perm == Manifest.permission.CALL_PHONE) {
			int permissionCheck = ContextCompat.checkSelfPermission(callData.getAppContext(), perm);
		    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perm)) {
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						requestPermissions(new String[]{perm}, 3);
		        } else {
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						requestPermissions(new String[]{perm}, 3);
		        }
		    } else {
		    	if (perm == Manifest.permission.CALL_PHONE)
		    		callNumber(phoneNumber);
		    }
	    } 
	}
	
    /**
     * The threshold is strict: a brightness of 50 still gets the dark styling, 51 the light one.
     */
    void updateCardTheme(View view) {

    	if (brightness > 50)
    		applyTheme(true, view);
    	else
    		applyTheme(false, view);
    }

    /**
     * The same tint colour is multiplied onto all four action icons. The card and each of the
     * three list buttons then get the background drawables for the chosen mode.
     */
    void applyTheme(boolean light, View view) {
    	
    	int color;
    	int listBackground;
    	int cardBackground;
    	
    	if (light) {
    		color = 0xFF666666;
    		listBackground = R.drawable.action_list_background_light;
    		cardBackground = R.drawable.cardbg_light;
    	} else {
    		color = 0xFFFFFFFF;
    		listBackground = R.drawable.action_list_background;
    		cardBackground = R.drawable.cardbg_dark;
    	}

        ImageView icon = (ImageView) view.findViewById(R.id.actionContactIcon);
        Drawable drawable = icon.getDrawable();
        // MULTIPLY scales the drawable's own colours by this colour, so the icons follow the theme
        // without separate light and dark image assets.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        ImageView icon2 = (ImageView) view.findViewById(R.id.actionManualIcon);
        Drawable drawable2 = icon2.getDrawable();
        drawable2.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        ImageView icon3 = (ImageView) view.findViewById(R.id.actionBlockIcon);
        Drawable drawable3 = icon3.getDrawable();
        drawable3.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        
        ImageView icon4 = (ImageView) view.findViewById(R.id.actionSearchIcon);
        Drawable drawable4 = icon4.getDrawable();
        drawable4.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        
        LinearLayout card = (LinearLayout) view.findViewById(R.id.buttonCardActions);
        card.setBackgroundResource(cardBackground);
        
        LinearLayout callButton = (LinearLayout) view.findViewById(R.id.dialButton);
        callButton.setBackgroundResource(listBackground);
        
        LinearLayout contactButton = (LinearLayout) view.findViewById(R.id.contactButton);
        contactButton.setBackgroundResource(listBackground);
        
        LinearLayout blockButton = (LinearLayout) view.findViewById(R.id.toVoicemail);
        blockButton.setBackgroundResource(listBackground);
    }
    
	/**
	 * ACTION_CALL places the call directly instead of opening the dialer, which is why callers
	 * reach this only once CALL_PHONE is granted.
	 */
	public void callNumber(String phoneNumber) {

	    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber));
	    startActivity(callIntent);
	}
	
	/**
	 * Runs when the squish animation on toVoicemail2 ends. It plays the expand animation on the
	 * same layout and swaps in the blocked text and an undo hint naming the saved contact.
	 */
	public void showUndoHint(String contactName, View viewIn) {
		
		View v = viewIn;
		Animation hide2 = AnimationUtils.loadAnimation(callData.getAppContext(), R.anim.expand);
		TextView toVMtextMute = (TextView) v.findViewById(R.id.toVoicemailText2);
		LinearLayout toVMLayout = (LinearLayout) v.findViewById(R.id.toVoicemail2);
		TextView toVMtext = (TextView) v.findViewById(R.id.toVoicemailText);
        // Density is truncated to an int before multiplying, so a density of 1.5 becomes 1 and
        // pixel8 is 8 px.
        int density = (int) getResources().getDisplayMetrics().density;
        int pixel8 = density * 8;
        int pixel0 = density * 0;
		toVMLayout.startAnimation(hide2);
		toVMtext.setPadding(pixel8, pixel8, pixel8, pixel0);
		toVMtext.setText("This number has been blocked.");
		toVMtextMute.setText(Html.fromHtml("To undo, delete <i>" + contactName + "</i> from your contacts."));
		toVMtextMute.setVisibility(View.VISIBLE);
	}

	/**
	 * caseSwitch 1 writes through the deprecated Contacts.People tables, and 2 through
	 * ContactsContract; any other value does nothing. On success both paths animate the block
	 * button into the undo hint, and both report or toast on an exception.
	 */
	@SuppressWarnings("deprecation")
	public void saveBlockedContact(final String contactName, final String phoneNumber, String street, int caseSwitch) {
		Log.v("Missed Calls", "sendCallerToVM");
        
		ContentValues values = new ContentValues();
		if (caseSwitch == 1) {
			try {
				Log.v("Missed Calls", "Block Method 1");
				values.put(Contacts.People.NAME,contactName);
				values.put(Contacts.People.SEND_TO_VOICEMAIL,1);
				// The person row carries both the label and SEND_TO_VOICEMAIL, so one insert makes
				// the contact and marks it blocked. The phone and postal rows hang off the
				// returned URI.
				Uri contactUri = Contacts.People.createPersonInMyContactsGroup(callData.getAppContext().getContentResolver(), values);
				if(contactUri != null){
				   values.clear();
				   Uri phonesUri = Uri.withAppendedPath(contactUri,Contacts.People.Phones.CONTENT_DIRECTORY);
				   values.put(Contacts.Phones.NUMBER, phoneNumber);
				   values.put(Contacts.Phones.TYPE, Contacts.People.Phones.TYPE_HOME);
				   callData.getAppContext().getContentResolver().insert(phonesUri,values);
				}
				values.clear();
				// The street goes in as a home postal contact method of the same person.
				Uri addressUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
				values.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
				values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
				values.put(Contacts.ContactMethods.DATA, street);
				callData.getAppContext().getContentResolver().insert(addressUri,values);
	        	Animation hide = AnimationUtils.loadAnimation(callData.getAppContext(), R.anim.squish);
	        	LinearLayout toVMLayout = (LinearLayout) rootView.findViewById(R.id.toVoicemail2);
	        	toVMLayout.startAnimation(hide);
				// The hint waits for the squish animation to end, so the layout is hidden before
				// its text changes and it expands back in.
				hide.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						showUndoHint(contactName,rootView);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationStart(Animation animation) {
						
					}
				});
	        	if (isPreferenceOn("sendErrors")) {
	        		String send_string = "Device: " + Build.MODEL + ">> >>";
	        		send_string += "SDK Version: " + Build.VERSION.SDK_INT + ">> >>";
	        		send_string += "Number sent to voicemail successfully. (HTC Method)";
	        		send_string = URLEncoder.encode(send_string);
	        	}
		    } catch (Exception e) {
				e.printStackTrace();
	        	// Same report format as in onCreateView, tagged "Block Method 1" so reports from
	        	// the two saving paths can be told apart.
	        	if (isPreferenceOn("sendErrors")) {
		        	try {
			        	String log_string = "Device: " + Build.MODEL + ">> >>";
			        	log_string += "SDK Version: " + Build.VERSION.SDK_INT + ">> >>";
			    		log_string += "Manufacturer: '" + Build.MANUFACTURER + "' - Block Method 1 >> >>";
			    		log_string += "Contact: " + contactName + " - Number: " + phoneNumber + ">> >>";
	        	
						log_string += e.toString() + " " + e.getLocalizedMessage();
			        	StackTraceElement[] stack = e.getStackTrace();
			        	for (StackTraceElement item : stack) 
			        		log_string += ">>" + item.toString();
			        	
			            sendErrorReport(URLEncoder.encode(log_string),0);
					} catch (Exception fe) {
						Toast.makeText(callData.getAppContext(), 
								"An error occured while submitting error report. This should only be temporary. Sorry!", 
								Toast.LENGTH_LONG).show();
					}
		        	
		        	
		        } else {
					Toast.makeText(callData.getAppContext(), 
							"An unexpected error has occured. Please email Acme Studio or enable the error reporting preference to help us improve!",  
							Toast.LENGTH_LONG).show();

		        }
			}
		}
		if (caseSwitch == 2) {
			
			try {
		
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation.Builder builder = null;
				// Taken before anything is added, so it is 0, the index of the raw-contact insert.
				// The back references below use it to fill in that insert's new ID.
				int rawContactInsertIndex = operationList.size();
				
				// Name at index 0 and type at index 1. It takes the first account whose type
				// contains "google"; with no such account, both stay null and the raw contact is
				// inserted with null account values.
				String[] accountArray = new String[]{null,null};
				AccountManager am = AccountManager.get(callData.getAppContext()); 
				Account[] accounts = am.getAccounts();
				for (Account ac : accounts) {
					if (ac.type.contains("google")) {
						accountArray[0] = ac.name;
						accountArray[1] = ac.type;
						break;
					}
				}

				boolean success = true;
				builder = ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountArray[1])
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountArray[0])
						;
				operationList.add(builder.build());
	
				// Adds the number as a phone data row of the raw contact inserted above.
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								phoneNumber);
				operationList.add(builder.build());
	
				// The display name is the zzBLOCKED_ label, which is what the query further down
				// searches for.
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								contactName);
				operationList.add(builder.build());
	
	            try {
	                
	                // The three inserts are applied as one batch. If it fails, success turns false
	                // and the user is told to check the Contacts permission, but the update step
	                // below still runs.
	                callData.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
	                
	            } catch (Exception e) {
	            	success = false;
					Toast.makeText(callData.getAppContext(), "An unexpected error occured. " +
							"Please ensure that the app has the Contacts permission enabled " +
							"in order to use this feature.", Toast.LENGTH_LONG).show();
	            	
	            }
	
	            if (phoneNumber != null) {
	                ContentResolver cr = callData.getAppContext().getContentResolver();
	                // SEND_TO_VOICEMAIL is set on aggregated contacts, so they are found by the
	                // exact display name just written. Any other contact with the same label is
	                // also matched and updated.
	                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, 
	                		ContactsContract.Contacts.DISPLAY_NAME + " = ?", 
	                		new String[] {contactName}, 
	                		null);
	
	                boolean hasEntries = cur.getCount() > 0;
	                if (hasEntries) {
			        
	    	            // mark every contact with the blocked name as send-to-voicemail
	    	            while (cur.moveToNext()) {
		    
		    	            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		    	            cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                
		                    // Each matching contact gets its own one-operation batch. A failed
		                    // update is only printed, so the remaining rows are still processed.
		                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			    
		                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
		                                .withSelection(ContactsContract.Contacts._ID + "=?", new String[] {id})
			    		                .withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL,1)
		                                .build());

		                    try {
		                        callData.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                    }
	    	            }
		    
	    	        }
	                // The animation and undo hint run only when the insert batch succeeded; a
	                // failed insert leaves the button as it was.
	                cur.close();
		            if (success) {
	
					   	Animation hide = AnimationUtils.loadAnimation(callData.getAppContext(), R.anim.squish);
					   	LinearLayout toVMLayout = (LinearLayout) rootView.findViewById(R.id.toVoicemail2);
					   	toVMLayout.startAnimation(hide);
						hide.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								showUndoHint(contactName,rootView);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}

							@Override
							public void onAnimationStart(Animation animation) {
								
							}
						});
		            }
	            } else {
		        	// A null number is reported only as a fixed message, not as the full
		        	// device-and-stack report.
		        	if (isPreferenceOn("sendErrors")) {
			        	sendErrorReport(URLEncoder.encode("Null entry being saved as blocked number."),0);
		        	} else {
						Toast.makeText(callData.getAppContext(), 
								"An unexpected error has occured. Please contact Example Apps or enable error reporting in the app's settings if this persists.", 
								Toast.LENGTH_LONG).show();
		        	}
	            }
			} catch (Exception e) {
				e.printStackTrace();
	        	// Same report format as the first path, tagged "Block Method 2".
	        	if (isPreferenceOn("sendErrors")) {
		        	try {
			        	String log_string = "Device: " + Build.MODEL + ">> >>";
			        	log_string += "SDK Version: " + Build.VERSION.SDK_INT + ">> >>";
			        	log_string += "Manufacturer: '" + Build.MANUFACTURER + "' - Block Method 2 >> >>";
			        	log_string += "Contact: " + contactName + " - Number: " + phoneNumber + ">> >>";
			        	
						log_string += e.toString() + " " + e.getLocalizedMessage();
			        	StackTraceElement[] stack = e.getStackTrace();
			        	for (StackTraceElement item : stack) 
			        		log_string += ">>" + item.toString();
			        	
			            sendErrorReport(URLEncoder.encode(log_string),0);
					} catch (Exception fe) {
						Toast.makeText(callData.getAppContext(), 
								"An error occured while submitting error report. This should only be temporary. Sorry!", 
								Toast.LENGTH_LONG).show();
					}
		        } else {
		        	Toast.makeText(callData.getAppContext(), 
		        			"An unexpected error has occured. Please email Acme Studio or enable the error reporting preference to help us improve!", 
		        			Toast.LENGTH_LONG).show();
		
		        }
			}
		}
	}
	
}
