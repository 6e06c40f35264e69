/*
 * Lists unknown callers from the device call log as tappable rows, inside a screen with a
 * navigation drawer and several warning cards. onCreate applies the theme supplied by the
 * application object, wires the drawer rows and pull-to-refresh, and starts a background download
 * of an ad position, a server status message and the latest version code. It then asks for phone,
 * call log and contacts permissions; if the call log is already readable, requestPermissionsFor
 * clears the list and calls loadCallLog. loadCallLog walks the call log on a worker thread, builds
 * one row per distinct number and posts each row to the UI thread, holding listStatus at 0 so
 * refresh requests are turned away meanwhile. Touching a row records selectedNumber; releasing it
 * starts callData with the number, while holding it past the long-press timeout opens a
 * copy-number context menu instead.
 */
package com.seldera.reverselookupplus;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class missedcalls extends AppCompatActivity {

    /**
     * Tag for the Log.v calls that report the permission check, the launch count and the version
     * comparison.
     */
    public String logTag = "Missed Calls";
    public boolean serverWarningShown = false;
    /**
     * Set to true on every ACTION_DOWN and cleared by longPressRunnable once the long-press
     * timeout passes. On ACTION_UP a row starts a lookup only while this is still true, so a held
     * row shows its context menu without also opening callData.
     */
    public boolean longPressActive = true;
    /**
     * Formatted number of the row that was last touched, written on each ACTION_DOWN. The context
     * menu uses it as its header and as the text copied to the clipboard.
     */
    public String selectedNumber = "";
    /**
     * Id of the row view the context menu was last built for, recorded in onCreateContextMenu from
     * the row's counter-based id.
     */
    int contextViewId = 0;
    static boolean permissionGranted;
    /**
     * Comma-separated list of the permissions sent in the combined request with code 4.
     * onRequestPermissionsResult splits it again to find which grantResults slot belongs to
     * READ_CALL_LOG, so its order must match the array passed to requestPermissions.
     */
    public String pendingPermissions = "";
    static boolean notificationListenerEnabled;
    static boolean reportPending;
    /**
     * Set on the UI thread by the version check before showUpdateSnackbar runs; while it is false
     * that method shows nothing.
     */
    public boolean updateAvailable = false;
    /**
     * Reply from the ad-position download. It is stored under the adPos preference only when it is
     * non-empty.
     */
    public String adPosition = "";
    /**
     * Numeric form of defaultAreaString, where 0 means no area code is set. It is prefixed to
     * numbers shorter than ten characters before a lookup, and a value of 0 produces a toast
     * instead.
     */
    public int defaultAreaCode;
    public String defaultAreaString;
    public View longPressedView;
    /**
     * colorPrimary of the active theme, resolved in onCreate. It colours pressed drawer rows, the
     * pull-to-refresh spinner and a touched call row.
     */
    int themeAccentColor;
    /**
     * applyTheme switches these two between light and dark drawables. Cards and rows read them
     * when they are styled, so anything styled before chooseTheme gets the dark defaults.
     */
    int rowBackgroundRes = R.drawable.mainlist_background;
    int cardBackgroundRes = R.drawable.cardbg_dark;
    /**
     * Both values come from the application object in onCreate. chooseTheme treats a themeSetting
     * above 50 as the light look.
     */
    int themeRes = R.style.MyTheme;
    int themeSetting = 1;
    boolean hasDialog = false;
    /**
     * onActivityResult dismisses this dialog after any returned result.
     */
    Dialog activeDialog;
    int callListOffset = 0;
    /**
     * Number of rows in the call log cursor. The per-row counter starts just above it, so row ids
     * do not begin at small values.
     */
    int totalCalls = 0;
    /**
     * 1 when no call log load is running and 0 while loadCallLog walks the cursor. The worker
     * thread writes it, and the refresh handlers on the UI thread read it to decide whether a new
     * load may start.
     */
    int listStatus = 1;
    /**
     * Holds the id of the most recently built outer row container.
     */
    int lastRowId;
    /**
     * Id of the scrollmain layout, recorded by loadCallLog. Before the first load it is 0, which
     * is why each lookup of it elsewhere sits inside a try block.
     */
    int callListContainerId;
    ArrayList<HashMap<String, String>> callEntries = new ArrayList<HashMap<String, String>>();
    private DrawerLayout drawerLayout;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * from the download worker can update views.
     */
    final Handler mainHandler = new Handler();
    String serverStatusMessage = "";
    Snackbar updateSnackbar;

    /**
     * Started once from onCreate. It only calls fetchRemoteConfig, which starts a second thread to
     * do the actual downloads.
     */
    private Thread fetchThread = new Thread(){
        public void run(){
            fetchRemoteConfig();
        }
    };

    /**
     * Schedules longPressRunnable on the main thread. Each row's ACTION_DOWN posts it, and
     * ACTION_UP or ACTION_CANCEL removes it before it fires.
     */
    final Handler longPressHandler = new Handler();

    //  Opens the context menu once a row has been held down long enough
    Runnable longPressRunnable = new Runnable() {
        public void run() {
            // longPressedView is the row from the most recent ACTION_DOWN; that row was registered
            // for a context menu when it was built.
            if (longPressedView != null) {
                openContextMenu(longPressedView);
            }
            // Clearing the flag tells the coming ACTION_UP that this press became a long press, so
            // the release does not also start a lookup.
            longPressActive = false;
        }
    };



    /**
     * Loads the default area code from preferences and, when the manualmode preference is on,
     * opens manualEntry on top of this screen. It is called as the last step of onCreate.
     */
    void loadPreferences(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        defaultAreaString = prefs.getString("defaultArea", "");
        // An empty preference becomes "0", so parseInt gets a number and defaultAreaCode reads as
        // unset.
        if (defaultAreaString.equals(""))
            defaultAreaString = "0";
        defaultAreaCode = Integer.parseInt(defaultAreaString);
        boolean manualMode = prefs.getBoolean("manualmode", false);

        if (manualMode) {
            Intent myIntent = new Intent(this, manualEntry.class);
            startActivity(myIntent);
        }
    }

    /**
     * Re-reads the area code each time the screen returns, because it can be changed on the
     * preference screen. It also refreshes the Caller ID card with the current overlay permission.
     * Any failure here, including a non-numeric area code, is swallowed so the resume continues.
     */
    public void onResume(){
        super.onResume();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            defaultAreaString = prefs.getString("defaultArea", "");
            if (defaultAreaString.equals(""))
                defaultAreaString = "0";
            defaultAreaCode = Integer.parseInt(defaultAreaString);

            updateCallerIdWarning();
        }

        catch (Exception e){

        }

    }



    /**
     * Runs on fetchThread and starts another worker for three downloads through
     * callData.downloadPage. Results reach views only by posting to mainHandler or through
     * runOnUiThread, because views must be changed on the main thread.
     */
    void fetchRemoteConfig(){

        //  Download the ad position, server status and latest version in the background
        Thread configThread = new Thread() {
            public void run() {

                adPosition = callData.downloadPage("http://www.app-vendor.example/rl_adpos.asp");

                // A reply that contains http is not kept as a position and is replaced with
                // bottom.
                if (adPosition.contains("http"))
                    adPosition = "bottom";

                serverStatusMessage = callData.downloadPage("http://www.app-vendor.example/rl_serverStatus.asp");

                // Any non-empty status is passed to serverWarningRunnable, which applies its own
                // filters before showing anything.
                if (!serverStatusMessage.equals("")) {
                    mainHandler.post(serverWarningRunnable);
                }

                // An empty reply leaves the stored adPos value unchanged.
                if (!adPosition.equals("")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor elog = prefs.edit();
                    elog.putString("adPos", adPosition);
                    elog.apply();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The versionCheck preference defaults to true, so the version download happens
                // unless the user turned it off.
                boolean doVersionCheck = prefs.getBoolean("versionCheck", true);
                if (doVersionCheck){

                    String versionStr = callData.downloadPage("http://www.app-vendor.example/rl_plusversion.asp?store="+
                            getResources().getInteger(R.integer.storefront));

                    // An empty reply is replaced with a list of zeros, so the parsed latest
                    // version is 0 and no update is reported.
                    if (versionStr.length() == 0)
                        versionStr = "0,0,0,0,0,0,0,0,0";

                    Log.v(logTag, "versionStr: -"+versionStr+"-");

                    // A reply containing http skips the comparison entirely.
                    if (!versionStr.contains("http"))
                    {
                        // Only the first comma-separated field is used as the version code; for
                        // example, a reply of 57,1,2 yields 57.
                        String[] verParts = versionStr.split(",");
                        String av = "0";
                        if (verParts != null){
                            try {
                                av = verParts[0];
                            }
                            catch (Exception e){

                            }
                        }

                        // After trimming, anything that is not all digits counts as 0, so a
                        // malformed reply cannot throw here and cannot trigger the snackbar.
                        int latestVersion = av.trim().matches("\\d+") ? Integer.parseInt(av.trim()) : 0;

                        int currentVersion = 0;

                        try {
                            // versionCode of the installed package; it stays 0 if the package
                            // lookup fails.
                            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        }
                        catch (Exception e){

                        }

                        final int currentVersionFinal = currentVersion;

                        try {
                            // The comparison and the snackbar run on the UI thread. For example,
                            // latest 57 against installed 56 sets updateAvailable and shows the
                            // snackbar, while an equal or lower value does nothing.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(logTag, "Latest app version: "+latestVersion);
                                    if (latestVersion > currentVersionFinal){
                                        updateAvailable = true;
                                        showUpdateSnackbar();
                                    }
                                }
                            });
                        }catch (Exception er){
                            Log.v(logTag, "Could not compare versions.");
                        }
                    }
                }

            }
        };
        configThread.start();
    }


    /**
     * Shows an indefinite snackbar on the content root that stays until it is dismissed or its
     * action is tapped. The UPDATE action opens a versions page in a viewer app, and the page path
     * includes the storefront integer resource.
     */
    void showUpdateSnackbar(){
        if (updateAvailable) {
            updateSnackbar = Snackbar
                    .make(findViewById(android.R.id.content), "New Version Available!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("UPDATE", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent myIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/reverse-lookup-versions-" + getResources().getInteger(R.integer.storefront)+"/"));
                            startActivity(myIntent2);
                        }
                    });

            // The snackbar's own view gets a dark grey background and its action text is green,
            // whatever theme is active.
            updateSnackbar.getView().setBackgroundColor(Color.DKGRAY);


            updateSnackbar.setActionTextColor(Color.GREEN);
            updateSnackbar.show();

        }
    }


    /**
     * Picks light or dark row and card backgrounds, tints the drawer icons to match, and gives
     * each drawer row a pressed-state background in the accent colour. Rows built later by
     * loadCallLog read rowBackgroundRes, so this must run before the first load.
     */
    void applyTheme(boolean light){

        // Masks off the alpha byte and formats the accent as #RRGGBB for Color.parseColor; for
        // example, 0xFF3F51B5 becomes #3F51B5.
        String colorHex = String.format("#%06X", (0xFFFFFF & themeAccentColor));

        int iconTint;
        if (light == true){
            // Grey tint for light backgrounds and white for dark ones. MULTIPLY scales each icon
            // pixel by the tint, so a white tint leaves the icon unchanged.
            iconTint = 0xff666666;
            rowBackgroundRes = R.drawable.mainlist_background_light;
            cardBackgroundRes  = R.drawable.cardbg_light;
            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
            // Only the light branch changes the toolbar popup theme; the dark branch keeps
            // whatever the layout set.
            mToolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        }
        else {
            iconTint = 0xffffffff;
            rowBackgroundRes = R.drawable.mainlist_background;
            cardBackgroundRes = R.drawable.cardbg_dark;
        }
        ImageView hiv = (ImageView)findViewById(R.id.HistoryIcon);
        hiv.getDrawable().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);

        ImageView iv = (ImageView)findViewById(R.id.settingsIcon);
        iv.getDrawable().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);
        ImageView iv2 = (ImageView)findViewById(R.id.faqIcon);
        iv2.getDrawable().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);

        ImageView iv6 = (ImageView)findViewById(R.id.manualEntryIcon);
        iv6.getDrawable().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);

        ImageView iv3 = (ImageView)findViewById(R.id.HelpIcon);
        iv3.getDrawable().setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);

        LinearLayout ll;
        LinearLayout ll2;

        // Each drawer row gets its own StateListDrawable from createStateDrawable, showing the
        // accent colour while pressed and transparent otherwise. setBackground exists only from
        // API 16, so older releases use setBackgroundDrawable.
        ll = (LinearLayout)findViewById(R.id.drawerRow1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                ll.setBackground(createStateDrawable(colorHex, "#00ffffff"));
            }
            catch (Exception e){

            }
        }
        else  {
            ll.setBackgroundDrawable(createStateDrawable(colorHex, "#00ffffff"));
        }

        ll2 = (LinearLayout)findViewById(R.id.drawerRow2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ll2.setBackground(createStateDrawable(colorHex, "#00ffffff"));
        }
        else  {
            ll2.setBackgroundDrawable(createStateDrawable(colorHex, "#00ffffff"));
        }

        ll = (LinearLayout)findViewById(R.id.drawerRow0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ll.setBackground(createStateDrawable(colorHex, "#00ffffff"));
        }
        else  {
            ll.setBackgroundDrawable(createStateDrawable(colorHex, "#00ffffff"));
        }

        ll2 = (LinearLayout)findViewById(R.id.drawerRow5);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ll2.setBackground(createStateDrawable(colorHex, "#00ffffff"));
        }
        else  {
            ll2.setBackgroundDrawable(createStateDrawable(colorHex, "#00ffffff"));
        }

        ll2 = (LinearLayout)findViewById(R.id.drawerRow6);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ll2.setBackground(createStateDrawable(colorHex, "#00ffffff"));
        }
        else  {
            ll2.setBackgroundDrawable(createStateDrawable(colorHex, "#00ffffff"));
        }
    }



    /**
     * A themeSetting above 50 selects the light look. For example, 51 gives light, while 50 or 1
     * gives dark.
     */
    void chooseTheme(){
        if (themeSetting > 50){
            applyTheme(true);
        }
        else
        {
            applyTheme(false);
        }
    }

    //  Builds a 1x1 pixel drawable that shows startColor while pressed and endColor otherwise
    public static StateListDrawable createStateDrawable(String startColor, String endColor) {
        // Both colours must be strings that Color.parseColor accepts, such as #RRGGBB or
        // #AARRGGBB; any other string makes it throw IllegalArgumentException.
        int pressedColor = Color.parseColor(startColor);


        // A 1x1 bitmap is enough, because a BitmapDrawable used as a background is stretched to
        // fill the view.
        Rect rect = new Rect(0, 0, 1, 1);
        Bitmap bitmap = Bitmap.createBitmap(rect.width(),
                rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(pressedColor);

        canvas.drawRect(rect, paint);
        RectF rectF = new RectF();
        rectF.round(rect);



        Rect rect2 = new Rect(0, 0, 1, 1);
        Bitmap bitmap2 = Bitmap.createBitmap(rect2.width(),
                rect2.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bitmap2);
        int color2 = Color.parseColor(endColor);
        Paint paint2 = new Paint();
        paint2.setColor(color2);

        canvas2.drawRect(rect2, paint2);

        StateListDrawable stateListDrawable = new StateListDrawable();

        // StateListDrawable returns the first entry whose state matches. The pressed entry must
        // therefore come before the WILD_CARD entry, which matches every state and would otherwise
        // hide it.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(bitmap));
        stateListDrawable.addState(StateSet.WILD_CARD,
                new BitmapDrawable(bitmap2));

        return stateListDrawable;
    }


    /**
     * Sets up theme, layout, drawer, refresh and warnings, then decides from the call log
     * permission and two integer resources whether to stay here or hand over to CallsList. The
     * order matters: the theme is set before super.onCreate, the accent colour is resolved before
     * chooseTheme, and the cards are styled after chooseTheme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //  Initialize SharedPreferences
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor elog = getPrefs.edit();
        // When the flag reads true, it is written back as true. Because the default is true, this
        // also stores it on first run, while an explicit false is left alone.
        boolean callNotif = getPrefs.getBoolean("callNotification", true);
        if (callNotif){
            elog.putBoolean("callNotification", true);
            elog.apply();
        }

        //  Get the user-selected theme before creating necessary UI elements
        myApp app = (myApp)getApplication();
        // The theme resource and mode come from the application object, which must be an instance
        // of myApp for this cast to work.
        themeRes = app.getThemeStyle();
        themeSetting = app.getThemeMode();
        // setTheme has to run before super.onCreate and setContentView so the inflated views use
        // the chosen theme.
        setTheme(themeRes);
        super.onCreate(savedInstanceState);

        //  Set the main layout XML file
        setContentView(R.layout.main);

        //  Enable the broadcast receiver component
        ComponentName cn = new ComponentName(missedcalls.this, CustomBroadcastReceiver.class);
        // DONT_KILL_APP keeps the process running while the receiver's enabled state changes.
        getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        //  If API level is 16 or higher, request permissions on Main Activity launch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Log.v(logTag, "permissions check");
            // With "all", missing permissions that need no rationale are requested together with
            // code 4. If the call log is already readable, the list is loaded right away.
            requestPermissionsFor("all");
        }

        //  Get the current action intent
        Intent myIntent = getIntent();
        myIntent.getAction();

        //  Update Caller ID Warning
        updateCallerIdWarning();


        //  Scroll to the top of the screen when the Toolbar is tapped
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // Tapping the toolbar scrolls the list container back to the top; if the scroll view
        // cannot be found, the exception is ignored.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ScrollView theScrollContainer = (ScrollView) findViewById(R.id.ScrollContainer);
                    theScrollContainer.fullScroll(ScrollView.FOCUS_UP);
                }
                catch (Exception e){

                }
            }
        });


        //  Read the theme's primary color
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, the final colour value ends up in typedValue.data.
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        themeAccentColor = typedValue.data;


        //  Apply the selected theme
        chooseTheme();

        //  Apply the card background to the warning containers
        final LinearLayout noCallContainer = (LinearLayout) findViewById(R.id.nocallwarningcontainer);
        // Styled after chooseTheme, so these three cards pick up the light or dark card
        // background.
        noCallContainer.setBackgroundResource(cardBackgroundRes);

        final LinearLayout noCallContainer2 = (LinearLayout) findViewById(R.id.nocallwarningcontainer2);
        noCallContainer2.setBackgroundResource(cardBackgroundRes);

        final LinearLayout noCallContainer3 = (LinearLayout) findViewById(R.id.nocallwarningcontainer3);
        noCallContainer3.setBackgroundResource(cardBackgroundRes);

        //  Use the Toolbar as the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // The toolbar becomes the action bar so that the drawer toggle can use its home button.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Reverse Lookup");
        getSupportActionBar().setHomeButtonEnabled(true);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            // The two padding views are shown only on API 19 exactly.
            findViewById(R.id.kitKatPadding).setVisibility(View.VISIBLE);
            findViewById(R.id.kitKatDrawerPadding).setVisibility(View.VISIBLE);
        }

        //  Get the pull-to-refresh container and the no-call warning
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        final TextView nocallwarning = (TextView) findViewById(R.id.nocallwarning);

        //  Configure the RefreshLayout and set the theme accent color
        swipeContainer.setColorSchemeColors(themeAccentColor);

        //  Setup the Pull-To-Refresh behavior

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // The pull handler shows the spinner and then does its work 10 ms later through a new
            // Handler on the main thread.
            public void onRefresh() {
                swipeContainer.setRefreshing(true);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A listStatus of 1 means no load is running. The list is cleared and
                        // READ_CALL_LOG is requested, and if that permission is already granted
                        // the log is reloaded immediately.
                        if (listStatus == 1) {
                            swipeContainer.setRefreshing(false);

                            //  Remove all views when refreshing
                            try {
                                LinearLayout callslist = (LinearLayout) findViewById(callListContainerId);
                                callslist.removeAllViews();
                            } catch (Exception e) {
                            }

                            //  For API 16+, check for permissions before loading the call log
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                requestPermissionsFor("android.permission.READ_CALL_LOG");
                            }
                        } else {
                            swipeContainer.setRefreshing(false);
                            // While a load is running the pull is refused with a toast, unless the
                            // no-call warning is visible. In that case listStatus is forced back
                            // to 1 so the next pull can reload.
                            if (nocallwarning.isShown()){
                                listStatus = 1;
                            }
                            else
                            {
                                Toast.makeText(getBaseContext(), "     Please wait until call list is populated.      ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 10);
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Starts the background download of the ad position, the server status and the version.
        fetchThread.start();

        // Check for First Launch
        int launchCount = getPrefs.getInt("launchCount", 0);
        // A stored launchCount below 1 counts as the first launch; only then is the welcome card
        // with a READ MORE button shown.
        Log.v(logTag, "Launch Count: "+launchCount);
        if (launchCount < 1){
            Log.v(logTag,"first launch");

            noCallContainer3.setVisibility(View.VISIBLE);
            TextView ftxt = (TextView) findViewById(R.id.firstLaunchTextTitle);
            ftxt.setVisibility(View.VISIBLE);
            TextView ftxt2 = (TextView) findViewById(R.id.firstLaunchText);
            ftxt2.setText("Thank you for downloading Reverse Lookup. On this screen, you'll see a list of unknown callers from your call log..");
            ftxt2.setVisibility(View.VISIBLE);

            // The button is created in code and added to the third warning card. Tapping it opens
            // FirstLaunch and hides the card.
            Button btnReadMore = new Button(this);
            btnReadMore.setText("READ MORE");
            btnReadMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            btnReadMore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        Intent myIntent3 = new Intent(missedcalls.this, FirstLaunch.class);
                        startActivity(myIntent3);
                        noCallContainer3.setVisibility(View.GONE);
                    }
                    catch (Exception e){

                    }
                }
            });
            noCallContainer3.addView(btnReadMore);
        }

        // Launches that arrive with the fromPrefs extra set to true are not counted.
        if (myIntent.getBooleanExtra("fromPrefs", false) == false) {
            launchCount += 1;
            elog.putInt("launchCount", launchCount);
            elog.apply();
        }


        // Setup the clickable rows that open drawer menu screens
        try {
            // Each drawer row closes the drawer and then opens its screen. All five are wired
            // inside one try block, so a failure on one row leaves the rows after it unwired.
            LinearLayout nav_row = null;
            nav_row = (LinearLayout) findViewById(R.id.drawerRow0);
            nav_row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent myIntent = new Intent(missedcalls.this, History.class);
                    startActivity(myIntent);
                }
            });
            LinearLayout nav_row1 = null;
            nav_row1 = (LinearLayout) findViewById(R.id.drawerRow1);
            nav_row1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent myIntent = new Intent(missedcalls.this, manualEntry.class);
                    startActivity(myIntent);
                }
            });
            LinearLayout nav_row2 = null;
            nav_row2 = (LinearLayout) findViewById(R.id.drawerRow2);
            nav_row2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent myIntent = new Intent(missedcalls.this, faq.class);
                    startActivity(myIntent);
                }
            });

            LinearLayout nav_row5 = null;
            nav_row5 = (LinearLayout) findViewById(R.id.drawerRow5);
            nav_row5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent myIntent = new Intent(missedcalls.this, Preferences.class);
                    startActivity(myIntent);
                }
            });
            LinearLayout nav_row6 = null;
            nav_row6 = (LinearLayout) findViewById(R.id.drawerRow6);
            nav_row6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent myIntent = new Intent(missedcalls.this, about.class);
                    startActivity(myIntent);
                }
            });
        }
        catch (Exception e){

        }

        // The drawer toggle has empty open and close callbacks. onPostCreate syncs its indicator,
        // and onOptionsItemSelected lets it handle the home button first.
        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,R.string.drawer_open,R.string.drawer_closed)
        {
            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // display the main warning containers
        noCallContainer.setVisibility(View.VISIBLE);
        // The default warning card and text are shown before the permission check, which may
        // replace the text.
        nocallwarning.setText(R.string.noCallWarningICS);

        //Check if permissions to read the call log exist. If not, show the permission warning
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            // Without call log access, the path depends on the storefront and clp integer
            // resources.
            if (getResources().getInteger(R.integer.storefront) == 0) {
                if (getResources().getInteger(R.integer.clp) == 0) {
                    boolean notificationAccess = app.hasNotificationAccess();
                    // On API 28 and up without notification access, the warning asks the user to
                    // enable the notification listener. The Enable button opens the listener
                    // settings screen, and any failure to start it is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && notificationAccess == false) {
                        //  On API 28+, ask the user to enable the notification listener
                        nocallwarning.setText(R.string.piePlayStoreWarning);

                        final Button piePlayStoreEnableButton = (Button) findViewById(R.id.btnEnableNotificationListener);
                        piePlayStoreEnableButton.setText("Enable");
                        piePlayStoreEnableButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    //  Show the Notification Listener preference screen
                                    Intent myIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                    startActivity(myIntent);
                                }
                                catch (Exception e){

                                }
                            }
                        });
                        piePlayStoreEnableButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        //  Reset the launch count and switch to the call list screen
                        if (launchCount <= 1) {
                            // Otherwise this screen hands over to CallsList and finishes. A
                            // launchCount of 0 or 1 is reset to 0, so the welcome card shows again
                            // on the next visit here.
                            elog.putInt("launchCount", 0);
                            elog.apply();
                        }
                        Intent i = new Intent(missedcalls.this, CallsList.class);
                        // REORDER_TO_FRONT brings an existing CallsList instance forward instead
                        // of stacking a new one.
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                        finish();
                    }
                } else {
                    //  Show call log permission warning
                    nocallwarning.setText(R.string.noCallWarningICSNoPermission);
                    // When clp is non-zero, only the permission text and the GRANT PERMISSION and
                    // MANUAL ENTRY buttons are shown.
                    showPermissionButtons();
                }
            } else {
                //  Show call log permission warning with its title
                nocallwarning.setText(R.string.noCallWarningICSNoPermission);
                // Any other storefront value also shows a Permission Required title above the
                // warning.
                TextView nocallwarningTitle = (TextView) findViewById(R.id.nocallwarningTitle);
                nocallwarningTitle.setText("Permission Required");
                nocallwarningTitle.setVisibility(View.VISIBLE);
                showPermissionButtons();
            }
        }

        // Runs last, so a manual-mode launch opens manualEntry only after this screen is fully set
        // up.
        loadPreferences();
    }




    /**
     * Shows a card asking for permission to draw over other apps when the callerID preference is
     * on but that permission is missing. Below API 23 the visibility of the card is left as the
     * layout defines it.
     */
    public void updateCallerIdWarning(){
        //  Check preferences to see if Caller ID is enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final boolean callerID = prefs.getBoolean("callerID", false);

        //  Get the Caller ID container from the layout
        final LinearLayout callerIDWarningContainer = (LinearLayout) findViewById(R.id.callerIDWarningContainer);
        // The card takes the current cardBackgroundRes, so repeating this call after a theme
        // change restyles it.
        callerIDWarningContainer.setBackgroundResource(cardBackgroundRes);

        //  If the container is tapped, open the screen that allows the user to change Draw Over Other Apps preference
        callerIDWarningContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the system overlay settings for this package; the result comes back to
                // onActivityResult with request code 0.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 0);
            }
        });


        // When the card is hidden, the no-call warning title is hidden too, which undoes a
        // Permission Required title set earlier in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //  If Caller ID is enabled but the app is not allowed to draw over other apps
            if (callerID && !Settings.canDrawOverlays(this)) {
                //  Prompt user to allow Caller ID
                callerIDWarningContainer.setVisibility(View.VISIBLE);
            } else {
                //  Hide any warnings
                callerIDWarningContainer.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.nocallwarningTitle)).setVisibility(View.GONE);
            }
        }
    }




    //  Displays the 'GRANT PERMISSION' and 'MANUAL ENTRY' buttons
    //  The GRANT PERMISSION button shows the Permissions dialog prompt if tapped
    public void showPermissionButtons(){

        // Set the button that will show the permission prompt
        final Button grantPermissionButton = (Button)findViewById(R.id.grantPermissionButton);
        grantPermissionButton.setVisibility(View.VISIBLE);
        //  Show the permission prompt if the button is tapped
        grantPermissionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Request code 1 is handled in onRequestPermissionsResult. A grant there
                        // clears the list, lowers launchCount and restarts the activity.
                        ActivityCompat.requestPermissions(missedcalls.this, new String[]{android.Manifest.permission.READ_CALL_LOG}, 1);
                    }

                } catch (Exception e) {

                }
            }
        });

        final Button manualEntryButton = (Button)findViewById(R.id.manualEntryButton1);
        manualEntryButton.setVisibility(View.VISIBLE);
        // Opens manualEntry so that a number can be typed in when the call log cannot be read.
        manualEntryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(missedcalls.this, manualEntry.class);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Code 1 (a single READ_CALL_LOG request) breaks out of the switch to the grantResults[0]
     * check below. Code 4 (the combined request) finds READ_CALL_LOG inside pendingPermissions.
     * Codes 2, 3 and any other value return without doing anything.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                break;
            case 4:

                String[] perms = pendingPermissions.split(",");
                // 999 is a marker meaning READ_CALL_LOG was not part of the combined request, in
                // which case nothing happens.
                int readCallPerm = 999;
                if (perms != null && perms.length != 0) {
                    for (int i = 0; i < perms.length; ++i) {
                        // The index follows the comma order in pendingPermissions. For example,
                        // android.permission.READ_PHONE_STATE,android.permission.READ_CALL_LOG
                        // gives 1, and that index is then read from grantResults.
                        if (android.Manifest.permission.READ_CALL_LOG.equals(perms[i]))
                            readCallPerm = i;
                    }
                }
                if (readCallPerm != 999){
                    if (grantResults.length > 0
                            && grantResults[readCallPerm] == PackageManager.PERMISSION_GRANTED) {
                        try {

                            LinearLayout callslist = (LinearLayout) findViewById(callListContainerId);
                            callslist.removeAllViews();
                        } catch (Exception e) {
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor elog = prefs.edit();
                        // launchCount is lowered by one before the restart, which offsets the
                        // increment the restarted onCreate makes, so the relaunch does not count
                        // as a new launch.
                        int lCount = prefs.getInt("launchCount", 0);
                        lCount -= 1;
                        elog.putInt("launchCount", lCount);
                        elog.apply();

                        // finish followed by startActivity(getIntent()) recreates the screen with
                        // its original intent, so onCreate runs again with call log access now
                        // granted.
                        finish();
                        startActivity(getIntent());
                    }
                }
                return;
            default:
                return;
        }



        // This is the code 1 path: the grant is read from the single result slot, then the same
        // clear, count and restart steps run.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {

                LinearLayout callslist = (LinearLayout) findViewById(callListContainerId);
                callslist.removeAllViews();
            } catch (Exception e) {
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor elog = prefs.edit();
            int lCount = prefs.getInt("launchCount", 0);
            lCount -= 1;
            elog.putInt("launchCount", lCount);
            elog.apply();

            finish();
            startActivity(getIntent());
        }
    }

    /**
     * For "all", this collects the phone state, call log and contacts permissions that are missing
     * and need no rationale, and requests them in one dialog with code 4. A single permission type
     * requests only that permission, with code 1, 2 or 3. Callers in this class pass either the
     * literal "all" or a Manifest.permission constant, and the == tests match those values.
     */
    public void requestPermissionsFor(String permType){

        if (permType == "all"){
            pendingPermissions = "";


            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // A permission for which shouldShowRequestPermissionRationale returns true is left
                // out of the request rather than asked again here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
                    if (pendingPermissions.length() > 0)
                        pendingPermissions += ",";
                    pendingPermissions += android.Manifest.permission.READ_PHONE_STATE;
                }
            }


            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CALL_LOG)) {
                    if (pendingPermissions.length() > 0)
                        pendingPermissions += ",";
                    pendingPermissions += android.Manifest.permission.READ_CALL_LOG;
                }
            } else {
                // The call log is already readable, so the list is cleared and reloaded
                // immediately instead of being requested.
                try {
                    LinearLayout callslist = (LinearLayout) findViewById(callListContainerId);
                    callslist.removeAllViews();
                } catch (Exception e) {
                }
                loadCallLog();

            }

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
                    if (pendingPermissions.length() > 0)
                        pendingPermissions += ",";
                    pendingPermissions += android.Manifest.permission.READ_CONTACTS;
                }
            }

            //for multiple permission requests
            String perms[] = pendingPermissions.split(",");
            // When nothing was added, splitting the empty list yields a single empty entry and no
            // request is made.
            if (perms[0] != null && perms[0] != "") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    ActivityCompat.requestPermissions(this, perms, 4);
            }
        }

        // Single call log request with code 1. If the permission is already granted, the list is
        // cleared and reloaded instead, which is what the refresh paths rely on.
        if (permType == android.Manifest.permission.READ_CALL_LOG) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CALL_LOG)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CALL_LOG}, 1);
                }
            } else {
                if (permType == android.Manifest.permission.READ_CALL_LOG) {
                    try {
                        LinearLayout callslist = (LinearLayout) findViewById(callListContainerId);
                        callslist.removeAllViews();
                    } catch (Exception e) {
                    }
                    loadCallLog();
                }
            }
        }
        // Code 2 for contacts and code 3 for phone state both end in the default branch of
        // onRequestPermissionsResult.
        if (permType == android.Manifest.permission.READ_CONTACTS) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 2);
                }
            }
        }
        if (permType == android.Manifest.permission.READ_PHONE_STATE) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 3);
                }
            }
        }
    }



    //  Shows the server status message unless it looks like an error page
    private Runnable serverWarningRunnable = new Runnable() {
        // Posted to mainHandler by the download worker, so the status card is changed on the main
        // thread.
        public void run() {
            try{
                // A message that starts with 0 or http, or that contains <title>, is not shown at
                // all.
                if (!serverStatusMessage.startsWith("0") && !serverStatusMessage.startsWith("http") && !serverStatusMessage.contains("<title>"))
                {
                    TextView serverWarning = (TextView)findViewById(R.id.txtserverWarning);
                    if (serverWarning != null)
                    {
                        // The message is rendered as HTML, and LinkMovementMethod makes any links
                        // in it tappable.
                        serverWarning.setText(Html.fromHtml(serverStatusMessage));
                        serverWarning.setMovementMethod(LinkMovementMethod.getInstance());
                        serverWarning.setVisibility(View.VISIBLE);
                        serverWarning.setTextColor(getResources().getColor(R.color.gray));

                    }
                    LinearLayout serverWarningContainer = (LinearLayout)findViewById(R.id.serverDownWarning);

                    if (serverWarningContainer != null){
                        // The container takes the current card background, so it matches whichever
                        // theme was applied first.
                        serverWarningContainer.setBackgroundResource(cardBackgroundRes);
                        serverWarningContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception ex){
                Log.v("MissedCalls", "");
            }
        }
    };



    /**
     * Called through openContextMenu from longPressRunnable on rows registered in loadCallLog. It
     * adds a single copy item under the selected number as the header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(selectedNumber != null) {
            contextViewId = Integer.parseInt(""+v.getId());
            menu.setHeaderTitle(selectedNumber);
            menu.add(R.string.copyNumberTxt);
        }
    }

    /**
     * Menu items are told apart by their title text. The copy item puts selectedNumber on the
     * clipboard as plain text, using the number as the clip label too, and confirms with a toast.
     * The method always returns true, so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getTitle().equals(getString(R.string.howToClearCallList))) {
            showClearCallListHelp();
        }
        if(item.getTitle().equals(getString(R.string.copyNumberTxt))) {
            if (selectedNumber != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(selectedNumber, selectedNumber);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "     "+selectedNumber+" copied to clipboard     ", Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    //  Load the call log in the background and add a row for each unknown caller
    public void loadCallLog(){
        // Loads the log on a worker thread, newest call first. It keeps entries without a cached
        // name, or every entry when listContacts is on, whose number is longer than six
        // characters, and builds one row per distinct number. Each row shows a type icon, the name
        // or the formatted number, and the time with a count of calls from that number.
        final TextView nocallwarning = (TextView) findViewById(R.id.nocallwarning);
        Thread tCallLog = new Thread() {
            public void run() {
                //  Views are changed on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                // Before reading the log, this resets the warning to No Calls and switches it to
                // the permission warning if access is still missing. Rows added later hide the
                // warning again.
                try {
                    nocallwarning.setText(R.string.noCallWarningICS);
                    TextView nocallwarningTitle = (TextView) findViewById(R.id.nocallwarningTitle);
                    nocallwarningTitle.setText("No Calls");
                    //  Check for permissions that may have been granted
                    if (ContextCompat.checkSelfPermission(missedcalls.this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        nocallwarning.setText(R.string.noCallWarningICSNoPermission);
                        nocallwarningTitle.setText("Permission Required");
                        nocallwarningTitle.setVisibility(View.VISIBLE);
                        showPermissionButtons();
                    }
                    nocallwarning.setVisibility(View.VISIBLE);
                }
                catch (Exception e){

                }
                    }
                });
                // The call log provider is queried with no projection or filter, so every column
                // of every entry is returned.
                Uri allCalls = Uri.parse("content://call_log/calls");
                // DATE DESC puts the newest call first, which makes the first row built the one
                // auto mode looks up.
                Cursor c = missedcalls.this.getBaseContext().getContentResolver().query(allCalls, null, null, null, "DATE DESC");
                try {
                    if (c != null) {
                        // A listStatus of 0 marks a load in progress; the refresh handlers refuse
                        // to start another while it stays 0.
                        totalCalls = c.getCount();
                        listStatus = 0;
                    }
                    else
                    {
                        listStatus = 1;
                    }
                }
                catch (Exception e){
                    totalCalls = 0;
                    listStatus = 1;
                }


                // counter starts at totalCalls + 1 and rises by one for each cursor row, so row
                // ids begin above the call count. For example, with 40 calls the first row gets id
                // 42.
                int counter = totalCalls +1;
                // Numbers already shown in this load. Only the newest call for each number gets a
                // row.
                final ArrayList<String> loadedNums = new ArrayList<String>();

                final LinearLayout callslist = (LinearLayout)findViewById(R.id.scrollmain);
                callListContainerId = callslist.getId();

                if (c != null) {
                    if (c.moveToFirst()) {
                        callListOffset = 0;
                        // lastRow takes the counter of the first row built, so the auto-mode check
                        // below matches only that row. With 9997 or more calls, no counter is
                        // below 9999 and none matches.
                        int lastRow = 9999;
                        do {
                            counter++;

                            // Maps the platform call type to 1 for incoming (rejected calls
                            // included), 2 for outgoing, 3 for missed and 0 otherwise. A 0 leaves
                            // the row without an icon.
                            int numberType = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
                            switch (numberType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    numberType = 1;
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    numberType = 2;
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    numberType = 3;
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    numberType = 1;
                                    break;
                                default:
                                    numberType = 0;
                            }

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            boolean listContacts = prefs.getBoolean("listContacts", false);

                            // Entries with a cached name are skipped unless listContacts is on,
                            // and entries with no number are always skipped.
                            if ((c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)) == null || listContacts == true)) {
                                if (c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)) != null) {

                                    // Numbers of six characters or fewer get no row.
                                    if (c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)).length() > 6) {

                                        myApp app = (myApp) getApplication();
                                        String timeStr = app.formatDate(c.getLong(c.getColumnIndex(CallLog.Calls.DATE)));

                                        // Removes +1 and then any remaining +. For example,
                                        // +15551234567 becomes 5551234567.
                                        final String rawNumber = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)).replace("+1", "").replace("+", "");

                                        // The duplicate check uses the cleaned number, so +1 and
                                        // bare forms of the same number share one row.
                                        if (!loadedNums.contains(rawNumber) && !rawNumber.contains("CMA")) {
                                            loadedNums.add(rawNumber);

                                            //  Format 10 digit numbers as xxx-xxx-xxxx
                                            String pn = rawNumber;
                                            // Numbers of 10 or more characters are shown as
                                            // xxx-xxx-xxxx. At 11 or more, the leading character
                                            // is dropped first; for example, 15551234567 becomes
                                            // 555-123-4567.
                                            if (rawNumber.length() > 9) {
                                                try {
                                                    if (rawNumber.length() >= 11) {
                                                        pn = rawNumber.substring(1);
                                                    }
                                                    pn = pn.substring(0, 3) + "-" + pn.substring(3, 6) + "-" + pn.substring(6, 10);
                                                } catch (Exception e) {

                                                }
                                            }

                                            // If any dash-separated part is shorter than three
                                            // characters, the raw number is shown instead of the
                                            // formatted one.
                                            String[] res = pn.split("-");
                                            for (int i = 0; i < res.length; ++i) {

                                                if (res[i].length() < 3) {
                                                    pn = rawNumber;
                                                }
                                            }


                                            // The row views are put together here, and the
                                            // finished row is attached to the list inside
                                            // runOnUiThread below.
                                            final LinearLayout linearContainer = new LinearLayout(missedcalls.this);
                                            lastRowId = linearContainer.getId();
                                            int leftPad = 12;

                                            linearContainer.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.WRAP_CONTENT));
                                            linearContainer.setOrientation(LinearLayout.HORIZONTAL);
                                            linearContainer.setGravity(Gravity.CENTER_VERTICAL);
                                            linearContainer.setBackgroundColor(getResources().getColor(R.color.lightBG));
                                            // setBackgroundDrawable replaces the colour set on the
                                            // previous line with the themed row drawable.
                                            linearContainer.setBackgroundDrawable(getBaseContext().getResources().getDrawable(rowBackgroundRes));

                                            // 12 dp converted to pixels for the icon padding; for
                                            // example, density 2.0 gives 24 px.
                                            leftPad = (int) (leftPad * getResources().getDisplayMetrics().density);

                                            // Each row is one twelfth of the screen height. The
                                            // integer division happens before the float
                                            // conversion, so 1920 px gives exactly 160.
                                            float rowInitialHeight = getResources().getDisplayMetrics().heightPixels / 12;
                                            final String displayNumber = pn;

                                            LinearLayout linearContainer2 = new LinearLayout(missedcalls.this);
                                            linearContainer2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(rowInitialHeight)));
                                            linearContainer2.setOrientation(LinearLayout.HORIZONTAL);
                                            linearContainer2.setGravity(Gravity.CENTER_VERTICAL);

                                            linearContainer2.setClickable(true);
                                            linearContainer2.setFocusableInTouchMode(true);
                                            linearContainer2.setFocusable(true);

                                            // The counter-based id is different for each row in a
                                            // load. Registering the view lets openContextMenu show
                                            // a menu for it.
                                            linearContainer2.setId(counter);
                                            registerForContextMenu(linearContainer2);

                                            linearContainer2.setPadding(10, 0, 10, 10);
                                            linearContainer2.setWeightSum(10);
                                            LinearLayout linearContainer3 = new LinearLayout(missedcalls.this);
                                            linearContainer3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
                                            linearContainer3.setOrientation(LinearLayout.VERTICAL);
                                            linearContainer3.setGravity(Gravity.CENTER);
                                            linearContainer3.setPadding(32, 0, 0, 0);

                                            LinearLayout iContainer = new LinearLayout(missedcalls.this);

                                            int padding = leftPad;

                                            iContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                            iContainer.setPadding(padding, padding, padding, padding);
                                            iContainer.setOrientation(LinearLayout.VERTICAL);
                                            iContainer.setGravity(Gravity.CENTER);

                                            int iconId;

                                            ImageView rowIcon = new ImageView(missedcalls.this);
                                            rowIcon.setScaleType(ImageView.ScaleType.FIT_XY);

                                            rowIcon.setLayoutParams(new DrawerLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                            // Type 0 matches no case, so no icon resource is set
                                            // for it.
                                            switch (numberType) {
                                                case 1:
                                                    iconId = R.drawable.incoming;
                                                    rowIcon.setImageResource(iconId);
                                                    break;
                                                case 2:
                                                    iconId = R.drawable.outgoing;
                                                    rowIcon.setImageResource(iconId);
                                                    break;
                                                case 3:
                                                    iconId = R.drawable.missed;
                                                    rowIcon.setImageResource(iconId);
                                                    break;
                                            }
                                            rowIcon.setAdjustViewBounds(true);

                                            TextView nameTextView = new TextView(missedcalls.this);

                                            // A cached name containing zzBLOCKED is drawn red.
                                            // That prefix and an underscore followed by the digits
                                            // of pn are then removed; for example,
                                            // zzBLOCKED_Ann_5551234567 shows as Ann.
                                            if (c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)) != null) {
                                                String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
                                                if (name.contains("zzBLOCKED")) {
                                                    nameTextView.setTextColor(getResources().getColor(R.color.holoRed));
                                                }
                                                name = name.replace("zzBLOCKED_", "");
                                                name = name.replace("_" + pn.replace("-", ""), "");
                                                nameTextView.setText(name);
                                            } else {
                                                // Without a cached name, the row shows the formatted
                                                // number in grey.
                                                nameTextView.setText(pn);
                                                nameTextView.setTextColor(Color.GRAY);
                                            }
                                            nameTextView.setTextSize(18);
                                            nameTextView.setGravity(Gravity.CENTER_VERTICAL);

                                            //  Count the calls from this number
                                            TextView dateTxt = new TextView(missedcalls.this);
                                            // Counts every log entry whose number ends with
                                            // rawNumber, so +1-prefixed entries for the same
                                            // number are included. When the count is above one it
                                            // is appended in brackets, for example (3).
                                            String dupeQuery = "NUMBER LIKE ?";
                                            String[] dupeQueryArgs = {"%" + rawNumber};
                                            Cursor dupeCursor = getContentResolver().query(allCalls, null, dupeQuery, dupeQueryArgs, "DATE desc");
                                            int numOfCalls;
                                            if (dupeCursor != null) {
                                                numOfCalls = dupeCursor.getCount();
                                            } else {
                                                numOfCalls = 0;
                                            }
                                            dupeCursor.close();

                                            // Named entries put the number before the time,
                                            // because the name already fills the first line.
                                            String dateTextFinal = timeStr;
                                            if (c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)) != null) {
                                                dateTextFinal = pn + " - " + timeStr;
                                            }
                                            if (numOfCalls > 1) {
                                                dateTextFinal += " (" + numOfCalls + ")";
                                            }


                                            dateTxt.setText(dateTextFinal);
                                            dateTxt.setTextSize(12);
                                            dateTxt.setTextColor(Color.GRAY);

                                            linearContainer3.addView(nameTextView);
                                            linearContainer3.addView(dateTxt);

                                            iContainer.addView(rowIcon);
                                            linearContainer2.addView(iContainer);

                                            linearContainer2.addView(linearContainer3);

                                            linearContainer.addView(linearContainer2);

                                            // Adding the row to scrollmain is posted to the UI
                                            // thread; a failure there drops only this row.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        callslist.addView(linearContainer);
                                                    }
                                                    catch (Exception e){

                                                    }
                                                }
                                            });

                                            //  A tap opens the lookup screen, holding the row opens the context menu
                                            linearContainer2.setOnTouchListener(new View.OnTouchListener() {
                                                // bbMode is read once when the listener is created,
                                                // not on each touch.
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                                final boolean bbMode = prefs.getBoolean("bbMode", false);

                                                public boolean onTouch(View v, MotionEvent event) {
                                                    try {
                                                        // ACTION_DOWN highlights the row, records the view
                                                        // and the number, and schedules longPressRunnable
                                                        // after the system long-press timeout. Returning
                                                        // true makes the rest of the gesture come to this
                                                        // listener.
                                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                                            longPressActive = true;
                                                            longPressedView = v;
                                                            selectedNumber = displayNumber;
                                                            longPressHandler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                                                            v.setBackgroundColor(themeAccentColor);
                                                            return true;
                                                        }
                                                        // A cancelled gesture clears the highlight and the
                                                        // pending long press but starts no lookup.
                                                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                            v.setBackgroundColor(Color.TRANSPARENT);

                                                            longPressHandler.removeCallbacks(longPressRunnable);
                                                        }
                                                        if(event.getAction() == MotionEvent.ACTION_UP)
                                                        {
                                                            v.setBackgroundColor(Color.TRANSPARENT);

                                                            longPressHandler.removeCallbacks(longPressRunnable);

                                                            // If the flag is still true, the long press never
                                                            // fired, so the release counts as a tap.
                                                            if (longPressActive == true) {
                                                                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                                                NetworkInfo.State mobileNetworkState = NetworkInfo.State.DISCONNECTED;
                                                                if (cm != null) {
                                                                    NetworkInfo mobNetInfo = cm.getActiveNetworkInfo();
                                                                    if (mobNetInfo != null) {
                                                                        mobileNetworkState = mobNetInfo.getState();
                                                                    }
                                                                }
                                                                // A lookup starts only when the active network
                                                                // reports CONNECTED; otherwise the tap does nothing.
                                                                if (mobileNetworkState == NetworkInfo.State.CONNECTED) {
                                                                    Intent myIntent = new Intent(missedcalls.this, callData.class);
                                                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    // Removes + and @, and in bbMode also brackets,
                                                                    // dashes and spaces. Ten or more characters are sent
                                                                    // as they are. A shorter number gets the area code
                                                                    // in front; for example, area 212 and 5551234 give
                                                                    // 2125551234. An unset area code shows a toast
                                                                    // instead.
                                                                    String pnStr = rawNumber.replace("+", "").replace("@", "");
                                                                    if (bbMode) {
                                                                        pnStr = pnStr.replace("(", "").replace(")", "").replace("-", "").replace(" ","");
                                                                    }
                                                                    if (pnStr.length() >= 10) {
                                                                        myIntent.putExtra("phoneNum", pnStr);
                                                                        startActivity(myIntent);
                                                                    } else {
                                                                        if (defaultAreaCode == 0) {
                                                                            Toast.makeText(missedcalls.this, "Please set your local area code on the preference screen.", Toast.LENGTH_LONG).show();
                                                                        } else {
                                                                            // Replacing the whole string with itself prefixed
                                                                            // amounts to prepending defaultAreaCode.
                                                                            pnStr = pnStr.replace(pnStr, defaultAreaCode + pnStr);
                                                                            myIntent.putExtra("phoneNum", pnStr);
                                                                            startActivity(myIntent);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    catch (Exception e){

                                                    }

                                                    return true;


                                                }
                                            });

                                            // Only a smaller counter replaces lastRow, so it stays
                                            // fixed at the first row built.
                                            if (counter < lastRow) {

                                                lastRow = counter;
                                            }

                                            // Once any row exists, the no-call text, its card and
                                            // its title are hidden on the UI thread.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                            try {
                                                nocallwarning.setVisibility(View.GONE);
                                                LinearLayout nc = (LinearLayout) findViewById(R.id.nocallwarningcontainer);
                                                nc.setVisibility(View.GONE);
                                                TextView nt = (TextView) findViewById(R.id.nocallwarningTitle);
                                                nt.setVisibility(View.GONE);
                                            }
                                            catch (Exception e){

                                            }
                                                }
                                            });

                                            //  In auto mode, look up the first listed caller right away
                                            if (counter == lastRow) {

                                                // The automode, bbMode and area code values are read
                                                // from preferences here rather than from the fields,
                                                // so they reflect what is currently stored.
                                                boolean autoMode = prefs.getBoolean("automode", false);
                                                boolean bbMode = prefs.getBoolean("bbMode", false);

                                                if (autoMode) {

                                                    String defaultAreaString = prefs.getString("defaultArea", "");
                                                    if (defaultAreaString.equals(""))
                                                        defaultAreaString = "0";
                                                    int defaultAreaCode = Integer.parseInt(defaultAreaString);

                                                    Intent myIntent = new Intent(missedcalls.this.getBaseContext(), callData.class);
                                                    String num2send = rawNumber.replace("+", "").replace("@", "");
                                                    if (bbMode) {
                                                        num2send = num2send.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                                                    }
                                                    // Only the part before the first comma, with any
                                                    // {line1=  prefix removed, decides the length test.
                                                    // The whole num2send is what gets sent.
                                                    String[] pnArray = num2send.split(",");
                                                    pnArray[0] = pnArray[0].replace("{line1= ", "");

                                                    if (pnArray[0].length() >= 10) {
                                                        myIntent.putExtra("phoneNum", num2send);
                                                        startActivity(myIntent);
                                                    } else {
                                                        if (defaultAreaCode == 0) {

                                                            missedcalls.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(getBaseContext(), "Please set your local area code on the preference screen.", Toast.LENGTH_LONG).show();

                                                                }
                                                            });


                                                        } else {
                                                            // The area code is prefixed to every occurrence of
                                                            // that first part inside num2send.
                                                            num2send = num2send.replace(pnArray[0], defaultAreaCode + pnArray[0]);
                                                            myIntent.putExtra("phoneNum", num2send);

                                                            startActivity(myIntent);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } while (c.moveToNext());
                        // Marks the load as finished so that refresh requests are accepted again.
                        listStatus = 1;
                        try {
                            c.close();
                        }
                        catch (Exception e){

                        }
                    } else {
                        // The cursor had no rows, so it is closed without building anything.
                        c.close();
                    }
                }
                else {
                    // With a null cursor, the warning card is shown, along with the permission
                    // buttons when call log access is missing.
                    runOnUiThread(new Runnable() {
                        public void run() {
                    try {
                        nocallwarning.setText(R.string.noCallWarningICS);
                        nocallwarning.setVisibility(View.VISIBLE);
                        if (ContextCompat.checkSelfPermission(missedcalls.this, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

                            nocallwarning.setText(R.string.noCallWarningICSNoPermission);
                            TextView nocallwarningTitle = (TextView) findViewById(R.id.nocallwarningTitle);
                            nocallwarningTitle.setText("Permission Required");
                            nocallwarningTitle.setVisibility(View.VISIBLE);
                            nocallwarning.setText(R.string.noCallWarningICSNoPermission);
                            showPermissionButtons();
                        }
                    } catch (Exception e) {

                    }
                        }
                    });
                    // listStatus is set back to 1 whether or not closing the cursor succeeds.
                    listStatus = 1;
                    try {
                        c.close();
                        listStatus = 1;
                    } catch (Exception e) {
                        listStatus = 1;
                    }
                }


            }
        };
        tCallLog.start();
    }

    /**
     * syncState runs after the activity restores its state, so the drawer indicator matches
     * whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes so the toggle can update its indicator drawable.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu1, menu);
        } catch (Exception ex) {
            // Only the cause of the cause is logged, and building the log text throws if either
            // cause is null.
            Log.d("Missed Calls", Log.getStackTraceString(ex.getCause().getCause()));
        }
        return true;
    }


    /**
     * The drawer toggle gets the event first, so the home button opens and closes the drawer.
     * Refresh clears the list and requests READ_CALL_LOG again when no load is running, and the
     * help item shows a dialog. Items handled here return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        else if(item.getTitle().equals(getText(R.string.refreshMenuText))) {
            // While a load is running, listStatus is 0, and a toast is shown instead of clearing
            // the list.
            if (listStatus == 1) {
                try {

                    LinearLayout callslist = (LinearLayout) findViewById(callListContainerId);
                    callslist.removeAllViews();
                } catch (Exception e) {
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    requestPermissionsFor(android.Manifest.permission.READ_CALL_LOG);
            }
            else
            {
                Toast.makeText(this, "     Please wait until call list is populated.      ", Toast.LENGTH_SHORT).show();
            }
        }
        else if(item.getTitle().equals(getText(R.string.howToClearCallList))) {
            showClearCallListHelp();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }



    /**
     * Shows a dialog with the clear-call-list help text; its OK button has no listener and only
     * closes the dialog.
     */
    public void showClearCallListHelp(){

        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
        adb.setTitle(R.string.howToClearCallList);
        adb.setMessage(R.string.howToClearCallListAnswer);

        adb.setPositiveButton("OK", null);


        adb.create().show();

    }

    /**
     * Dismisses activeDialog after any result, including the overlay settings screen opened with
     * request code 0. When no dialog has been assigned, the exception is printed and ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        try {
            activeDialog.dismiss();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Writes 0 to the callDataFlag preference each time this screen pauses, before calling super.
     */
    public void onPause(){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("callDataFlag",0);
            editor.apply();
        }
        catch (Exception e){

        }

        super.onPause();
    }
    /**
     * Assigned in onCreate. onPostCreate, onConfigurationChanged and onOptionsItemSelected all use
     * it, so it must be set before they run.
     */
    private ActionBarDrawerToggle drawerToggle;
}
