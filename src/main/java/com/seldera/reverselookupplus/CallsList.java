/*
 * Shows the saved list of callers as tappable rows and lets the user look a number up, copy it or
 * clear it. onCreate sets the application's theme and wires the drawer, pull-to-refresh, the
 * first-launch card and the toolbar. onResume then rechecks permissions and the caller-ID warning,
 * reapplies the theme and calls loadCallList, which reads the rl_calls file, drops repeated
 * numbers and builds one row per remaining number. Each row's view ids encode its index into
 * phoneNumbers, and that is how the touch listener, longPressRunnable and the context-menu
 * callbacks find the number again. A short tap opens callData when a network is connected, a held
 * press opens a copy/clear menu, and the options menu can delete the whole file.
 */
package com.seldera.reverselookupplus;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallsList extends AppCompatActivity {

    /**
     * Deduplicated numbers from the last loadCallList run, in file order. The index i of each
     * number is also the id of its outer row view and the suffix of its inner box id "111"+i,
     * which the context-menu methods use to map a view back to its number.
     */
    String[] phoneNumbers;
    /**
     * Local area code read from the defaultArea preference on each list load; 0 when the
     * preference is empty, which makes short numbers show a prompt instead of starting a lookup.
     * Being an int, a value such as "055" is stored as 55.
     */
    int areaCode;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    final Handler handler = new Handler();
    /**
     * Set by loadCallList once at least one row has been added; if it is still false after the
     * loop, the empty-list card is shown.
     */
    boolean hasEntries = false;

    /**
     * Wires each navigation drawer row to close the drawer and start its screen; rows 3 and 4 are
     * not looked up here. onCreate wraps this call in a try block, so a row missing from the
     * layout stops the wiring of the rows after it without crashing the screen.
     */
    void setupDrawerRows()
    {
        LinearLayout row0 = (LinearLayout)findViewById(R.id.drawerRow0);
        row0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(CallsList.this, History.class);
                startActivity(intent);
            }
        });

        LinearLayout row1 = (LinearLayout)findViewById(R.id.drawerRow1);

        row1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(CallsList.this, manualEntry.class);
                startActivity(intent);
            }
        });

        LinearLayout row2 = (LinearLayout)findViewById(R.id.drawerRow2);
        row2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(CallsList.this, faq.class);
                startActivity(intent);
            }
        });


        LinearLayout row5 = (LinearLayout)findViewById(R.id.drawerRow5);
        row5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(CallsList.this, Preferences.class);
                // The Preferences screen receives a lastActivity extra with the value "callslist".
                intent.putExtra("lastActivity", "callslist");
                startActivity(intent);
            }
        });

        LinearLayout row6 = (LinearLayout)findViewById(R.id.drawerRow6);
        row6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(CallsList.this, about.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows or hides the caller-ID warning card and makes it open the overlay-permission settings.
     * It runs from onCreate and again from every onResume, so the card disappears after the user
     * grants the permission and comes back.
     */
    public void updateCallerIdWarning()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int version = Build.VERSION.SDK_INT;
        boolean enabled = sharedPreferences.getBoolean("callerID", false);

        LinearLayout callerIDWarningContainerCL = (LinearLayout)findViewById(R.id.callerIDWarningContainerCL);
        // Uses the current cardBackground, which is why onCreate calls applyThemeForMode just
        // before this method: in light mode the card gets the light background.
        callerIDWarningContainerCL.setBackgroundResource(cardBackground);

        callerIDWarningContainerCL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system screen for this package's draw-over-other-apps permission. The
                // result code is not read; the next onResume re-runs this method instead.
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent,0);
            }
        });

        //if API >= 23 and enabled, check permission immediately
        if(version >= Build.VERSION_CODES.M)
        {

            // Visible only when the callerID preference is on and overlay permission is still
            // missing. Below API 23 this whole block is skipped and the card keeps the visibility
            // set in the layout.
            if(enabled && !Settings.canDrawOverlays(this)) {
                    callerIDWarningContainerCL.setVisibility(LinearLayout.VISIBLE);

            }
            else
            {
                callerIDWarningContainerCL.setVisibility(LinearLayout.GONE);
            }
        }
    }

    //APP THEME VARS
    int themeId = R.style.MyTheme;
    /**
     * Theme mode from the application; any value above 50 selects the light variant, both in
     * applyThemeForMode and in onCreate.
     */
    int themeVariant = 1;
    /**
     * Row and card background drawables. They start as the dark versions and applyTheme switches
     * them; every row or card built later reads whichever values are current.
     */
    int listBackground = R.drawable.mainlist_background;
    int cardBackground = R.drawable.cardbg_dark;

    /**
     * Last snackbar shown, kept so that a finger moving over a row can dismiss it. It stays null
     * until showSnackbar first runs.
     */
    Snackbar snackbar;

    /**
     * Tints the drawer icons and gives each drawer row a press highlight in the accent colour. For
     * the light variant it also switches the list and card backgrounds and the toolbar popup
     * theme.
     */
    void applyTheme(boolean light)
    {
        // Drops the alpha byte and formats the remaining RGB as six hex digits, e.g. 0xFF3F51B5
        // becomes "#3F51B5". This is the form Color.parseColor accepts in createPressedDrawable.
        String textColor = String.format("#%06X", (0xFFFFFF & accentColor));
        int tintColor;

        if(light)
        {

            // MULTIPLY scales each icon pixel by the tint, so gray darkens the icons for the light
            // background while white leaves them as they are on dark.
            tintColor = 0xFF666666;
            listBackground = R.drawable.mainlist_background_light;
            cardBackground = R.drawable.cardbg_light;
            Toolbar toolbarIncoming = (Toolbar) findViewById(R.id.toolbar_incoming);
            // The toolbar's overflow popup gets the light AppCompat overlay in light mode.
            toolbarIncoming.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        }else
        {
            tintColor = Color.WHITE;
            listBackground = R.drawable.mainlist_background;
            cardBackground = R.drawable.cardbg_dark;
        }

        ImageView iconHistory = (ImageView)findViewById(R.id.HistoryIcon);
        Drawable drawHistory = iconHistory.getDrawable();
        drawHistory.setColorFilter(tintColor,PorterDuff.Mode.MULTIPLY);

        ImageView iconSettings = (ImageView)findViewById(R.id.settingsIcon);
        Drawable drawSettings = iconSettings.getDrawable();
        drawSettings.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

        ImageView iconFaq = (ImageView)findViewById(R.id.faqIcon);
        Drawable drawFaq = iconFaq.getDrawable();
        drawFaq.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

        ImageView iconManualEntry = (ImageView)findViewById(R.id.manualEntryIcon);
        Drawable drawManualEntry = iconManualEntry.getDrawable();
        drawManualEntry.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

        ImageView iconHelp = (ImageView)findViewById(R.id.HelpIcon);
        Drawable drawHelp = iconHelp.getDrawable();
        drawHelp.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

        LinearLayout drawerRow1 = (LinearLayout)findViewById(R.id.drawerRow1);
        // setBackground exists only from API 16; older devices take the deprecated
        // setBackgroundDrawable. Each row gets its own StateListDrawable, because a Drawable keeps
        // a single callback to the view it is drawn in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // Only this row's call is wrapped. If it fails, the error is logged and the row
                // keeps its layout background.
                drawerRow1.setBackground(createPressedDrawable(textColor, "#00ffffff"));
            }
            catch(Exception e)
            {
                Log.v("Missed Calls","Error on setBackground: " + e.getStackTrace());
            }
        } else {
            drawerRow1.setBackgroundDrawable(createPressedDrawable(textColor, "#00ffffff"));
        }

        LinearLayout drawerRow2 = (LinearLayout)findViewById(R.id.drawerRow2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            drawerRow2.setBackground(createPressedDrawable(textColor, "#00ffffff"));
        } else {
            drawerRow2.setBackgroundDrawable(createPressedDrawable(textColor, "#00ffffff"));
        }

        LinearLayout drawerRow0 = (LinearLayout)findViewById(R.id.drawerRow0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            drawerRow0.setBackground(createPressedDrawable(textColor, "#00ffffff"));
        } else {
            drawerRow0.setBackgroundDrawable(createPressedDrawable(textColor, "#00ffffff"));
        }

        LinearLayout drawerRow5 = (LinearLayout)findViewById(R.id.drawerRow5);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            drawerRow5.setBackground(createPressedDrawable(textColor, "#00ffffff"));
        } else {
            drawerRow5.setBackgroundDrawable(createPressedDrawable(textColor, "#00ffffff"));
        }

        LinearLayout drawerRow6 = (LinearLayout)findViewById(R.id.drawerRow6);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            drawerRow6.setBackground(createPressedDrawable(textColor, "#00ffffff"));
        } else {
            drawerRow6.setBackgroundDrawable(createPressedDrawable(textColor, "#00ffffff"));
        }


    }

    //GLOBAL VARS...
    int accentColor;
    int themeMode = 0;
    String statusText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The theme comes from the application object and must be set before super.onCreate and
        // setContentView; otherwise the inflated views would use the manifest theme.
        myApp app = (myApp) getApplication();

        themeId = app.getThemeStyle();
        themeVariant = app.getThemeMode();
        // Runs before any layout exists; it only checks and requests runtime permissions.
        requestPermissions("all");
        setTheme(themeId);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // colorPrimary of the chosen theme, resolved after setTheme, becomes accentColor. That
        // colour is used for the refresh spinner, the pressed-row highlight and the drawer rows'
        // pressed state.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;
        accentColor = color;

        super.onCreate(savedInstanceState);


        setContentView(R.layout.incoming_callslist);

        // Order matters: applyThemeForMode sets cardBackground before updateCallerIdWarning
        // applies it to the warning card.
        applyThemeForMode();
        updateCallerIdWarning();

        // Repeats the light background choice that applyTheme(true) already made, and the cards
        // set up further down read it.
        if(themeVariant>50) {
            listBackground = R.drawable.mainlist_background_light;
            cardBackground = R.drawable.cardbg_light;
        }

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_calls);

        try {
            setupDrawerRows();
        }catch(Exception e)
        {

        }

        // Links the toolbar home button to the drawer; its open and close callbacks are left
        // empty.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_closed
        ){

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

        };
        // Makes the hamburger/arrow icon drawn by the toggle white on the toolbar.
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));
        drawerLayout.addDrawerListener(drawerToggle);


        //REFRESH
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.cl_swipe_container);
        swipeRefresh.setColorSchemeColors(accentColor);
        // Pull-to-refresh rechecks call-log access and rebuilds the list from the saved file.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                // The reload runs 10 ms later on the main thread, and the spinner is switched off
                // before the rebuild starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);

                        // The permission check may start the missedcalls screen; the list is still
                        // rebuilt behind it.
                        checkCallLogPermission();
                        loadCallList();

                    }
                }, 10);

            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int launchCount = sharedPreferences.getInt("launchCount", 0);

        Log.v("Missed Calls", "Launch Count: " + launchCount);

        // Only the first launch, with no stored count, shows the welcome card. The count is
        // written as 1 straight away, so the card never returns, even if the user leaves without
        // tapping it.
        if(launchCount<1)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("launchCount", 1);
            editor.apply();

            final LinearLayout firstLaunch = (LinearLayout)findViewById(R.id.firstLaunchLayout);
            firstLaunch.setBackgroundResource(cardBackground);
            firstLaunch.setVisibility(View.VISIBLE);
            final TextView firstLaunchTitle = (TextView)findViewById(R.id.firstLaunchTextTitle);
            firstLaunchTitle.setVisibility(View.VISIBLE);
            final TextView firstLaunchDescription = (TextView)findViewById(R.id.firstLaunchText);
            firstLaunchDescription.setText("Thank you for downloading Reverse Lookup. On this screen, you'll see a list of unknown callers from your call log..");
            firstLaunchDescription.setVisibility(View.VISIBLE);
            Button welcomeButton = (Button)findViewById(R.id.welcomeButton);
            welcomeButton.setText("READ MORE");
            // The card is hidden only if starting FirstLaunch succeeds; any failure is swallowed
            // and the card stays visible.
            welcomeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent firstLaunchIntent = new Intent(CallsList.this, FirstLaunch.class);
                        startActivity(firstLaunchIntent);
                        firstLaunch.setVisibility(View.GONE);
                    }catch(Exception e)
                    {

                    }
                }
            });
        }

        // The empty-list card text is set here so that it is ready whenever loadCallList finds
        // nothing to show.
        final TextView IncomingTextDialog = (TextView)findViewById(R.id.incomingTextDialog);
        IncomingTextDialog.setText(R.string.noCallLog);

        final TextView IncomingTextDialogTitle = (TextView)findViewById(R.id.incomingTextDialogTitle);
        IncomingTextDialogTitle.setText(R.string.noCallLogTitle);

        final LinearLayout IncomingDialog = (LinearLayout)findViewById(R.id.dsvdv);
        IncomingDialog.setBackgroundResource(cardBackground);
        final Button IncomingTextDialogButton = (Button) findViewById(R.id.incomingTextDialogButton);
        // Opens the web view screen and passes the bundled page name in the fileName extra.
        IncomingTextDialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webViewIntent = new Intent(CallsList.this, webViewActivity.class);
                webViewIntent.putExtra("fileName", "march19update.html");
                startActivity(webViewIntent);
            }
        });

        // The extra padding view is shown only on API 19 exactly, not on versions above or below
        // it.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        {
            View kitkatPadding = (View)findViewById(R.id.kitKatPadding);
            kitkatPadding.setVisibility(View.VISIBLE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_incoming);
        // setSupportActionBar must come before the getSupportActionBar calls, which would
        // otherwise return null. syncState afterwards draws the toggle icon to match the drawer's
        // current state.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle("Reverse Lookup");
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle.syncState();




        // Tapping the toolbar scrolls the list container back to the top; a missing ScrollView is
        // ignored.
        toolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            try {
                ScrollView scroller = (ScrollView)findViewById(R.id.ScrollContainer);
                scroller.fullScroll(ScrollView.FOCUS_UP);
            }catch(Exception e)
            {

            }
            }
        });

    }



    /**
     * Requests runtime permissions. "all" collects READ_PHONE_STATE and READ_CONTACTS into one
     * request with code 4; the two single-permission strings request just that permission, with
     * codes 2 and 3. Any other argument does nothing.
     */
    public void requestPermissions(String callingPermission) {

        if(callingPermission=="all") {

            // Cleared first so that each "all" call builds its list from scratch.
            permissionsNeeded = "";

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // A permission is added only when the system says no rationale should be shown,
                // which is the case before the first request and after a permanent refusal. After
                // an ordinary refusal it is left out.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {

                    // The list is joined with commas, e.g. both missing gives
                    // "android.permission.READ_PHONE_STATE,android.permission.READ_CONTACTS".
                    if (permissionsNeeded.length() > 0) {
                        permissionsNeeded += ",";
                    }
                    permissionsNeeded += Manifest.permission.READ_PHONE_STATE;
                }
            }


            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS)) {

                    if (permissionsNeeded.length() > 0) {
                        permissionsNeeded += ",";
                    }
                    permissionsNeeded += Manifest.permission.READ_CONTACTS;
                }

            }

            // When nothing was added, split returns a single empty string, and the check below
            // then skips the request.
            String[] permissionsArray = permissionsNeeded.split(",");

            if (permissionsArray[0] != null && permissionsArray[0] != "") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityCompat.requestPermissions(this, permissionsArray,
                            4);
                }

            }
        }

        // Single READ_CONTACTS request with code 2, under the same rationale rule as above.
        if(callingPermission=="android.permission.READ_CONTACTS")
        {
            //request READ_CONTACTS

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                2);
                    }
                }
            }
        }

        // Single READ_PHONE_STATE request with code 3, under the same rationale rule.
        if(callingPermission=="android.permission.READ_PHONE_STATE")
        {
            //request READ_PHONE_STATE

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                3);
                    }
                }
            }
        }
    }

    /**
     * Main-thread handler that delays longPressRunnable. The touch listener posts the runnable on
     * ACTION_DOWN and removes it on ACTION_UP or ACTION_CANCEL.
     */
    final Handler pressHandler = new Handler();

    /**
     * The row box under the current press; longPressRunnable opens the context menu for it.
     */
    public View pressedView;
    /**
     * Id of the box whose context menu is open, "111" followed by the list index; set to 0 when
     * the menu closes.
     */
    int contextViewId;
    /**
     * True from ACTION_DOWN until longPressRunnable fires. ACTION_UP starts a lookup only while it
     * is still true, so a long press never also opens the lookup screen.
     */
    public boolean pressActive = true;
    /**
     * Raw number of the row last touched, set on ACTION_DOWN; the copy action puts this value on
     * the clipboard.
     */
    public String selectedNumber = "";
    /**
     * Comma-separated permission names built by requestPermissions("all").
     */
    public String permissionsNeeded = "";
    /**
     * Fires after the system long-press timeout if the finger is still down.
     */
    Runnable longPressRunnable = new Runnable() {
        public void run() {
            //open context menu
            if (pressedView != null) {

                // openContextMenu leads to onCreateContextMenu for this view, which reads the
                // view's id to pick the number.
                openContextMenu(pressedView);
                myApp app = ((myApp)getApplication());
                app.vibrate(50);
            }

            // Cleared even when no view was stored, so the ACTION_UP that follows does not start a
            // lookup.
            pressActive = false;
        }
    };

    /**
     * Builds the header and the two items of the row context menu, and finds the number from the
     * pressed box's id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        contextMenuOpen = true;

        // Round-trips the int id through a String; the value does not change.
        contextViewId = Integer.parseInt(v.getId()+"");

        // row ids carry a "111" prefix in front of the list index
        String moddedId = (contextViewId+"").replaceFirst("111", "");

        // Worked ids: index 5 has box id 1115, which gives "5". Index 111 has id 111111, where
        // only the first "111" is removed, leaving "111".
        String phoneFormatted = "";

        // Numbers of up to ten characters use their first ten as 3-3-4, e.g. 5551234567 becomes
        // 555-123-4567.
        if(phoneNumbers[Integer.parseInt(moddedId)].length()<=10)
        {
            phoneFormatted = phoneNumbers[Integer.parseInt(moddedId)].substring(0,3)
                    + "-" +
                    phoneNumbers[Integer.parseInt(moddedId)].substring(3,6)
                    + "-" +
                    phoneNumbers[Integer.parseInt(moddedId)].substring(6,10);
        }

        // An 11-digit number drops its first digit, e.g. 15551234567 shows as 555-123-4567. Longer
        // numbers match neither branch and leave the header empty.
        if(phoneNumbers[Integer.parseInt(moddedId)].length()==11)
        {
            phoneFormatted = phoneNumbers[Integer.parseInt(moddedId)].substring(1,4) + "-" +
                    phoneNumbers[Integer.parseInt(moddedId)].substring(4,7) +
                    "-" + phoneNumbers[Integer.parseInt(moddedId)].substring(7,11);
        }

        menu.setHeaderTitle(phoneFormatted+"");

        // onContextItemSelected tells the items apart by these same string resources.
        menu.add(R.string.copyNumberTxt);

        menu.add(R.string.clearNumberContextStr);

    }

    /**
     * Runs the chosen item on the number of the row whose menu is open, and always reports the
     * selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // contextViewId was set when the menu was created and is reset only when the menu closes,
        // so it still names the pressed row here.
        String moddedId = (contextViewId+"").replaceFirst("111", "");

        String targetNumber = phoneNumbers[Integer.parseInt(moddedId)];

        if(contextViewId==0)
        {
            return true;
        }

        if (item.getTitle().equals(getString(R.string.clearNumberContextStr))) {

            //clear number from file
            myApp app = (myApp) getApplication();
            // Removes the number through the application's updateCallList with the delete action.
            // The row view is then faded and hidden rather than removed, and the next loadCallList
            // rebuilds all rows.
            app.updateCallList(targetNumber, "", 0, "delete");

            // The outer row's id is the bare index, so moddedId finds that row directly.
            final LinearLayout rowLayout = (LinearLayout)findViewById(Integer.parseInt(moddedId));
            Animation abc = AnimationUtils.loadAnimation(CallsList.this, R.anim.abc_fade_out);

            rowLayout.startAnimation(abc);
            abc.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // GONE instead of INVISIBLE lets the rows below move up into the freed space.
                    rowLayout.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }


        if (item.getTitle().equals(getString(R.string.copyNumberTxt))) {
            //copy to clipboard
            String toastDescrip = targetNumber;
            if(targetNumber!=null)
            {
                // The clip label and text are both selectedNumber from the last touch, while the
                // snackbar shows targetNumber from the context row.
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(this.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(selectedNumber, selectedNumber));

                showSnackbar(toastDescrip + " copied to clipboard", Snackbar.LENGTH_LONG);
            }
        }

        return true;
    }


    /**
     * True while a context menu is showing: set on create and cleared on close.
     */
    boolean contextMenuOpen = false;

    /**
     * Resets the selection and the row highlights once the menu goes away.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);

        contextViewId = 0;

        // Walks every index, not just the pressed row, clearing the box highlight and restoring
        // the outer row background. Indices with no row, because they were skipped or never built,
        // return null from findViewById and are passed over.
        for(int i =0; i<phoneNumbers.length; i++)
        {
            LinearLayout whiteBox = (LinearLayout) findViewById(Integer.parseInt("111"+i));

            if(whiteBox!=null){whiteBox.setBackgroundColor(Color.TRANSPARENT);}

            LinearLayout rowLayoutOuter = ((LinearLayout) findViewById(i));
            if(rowLayoutOuter!=null)
            {
                rowLayoutOuter.setBackgroundColor(Color.TRANSPARENT);
                // Transparent is set first, then the theme's list drawable takes over as the
                // background.
                rowLayoutOuter.setBackgroundDrawable(getResources().getDrawable(listBackground));
            }

        }

        contextMenuOpen = false;

    }

    /**
     * Builds a 1x1 bitmap per colour, stretched to the view's size. The first argument is the
     * colour shown while pressed; the second is used in every other state. WILD_CARD has to be
     * added last, because StateListDrawable uses the first state that matches. Both strings go
     * through Color.parseColor, so each must be "#RRGGBB" or "#AARRGGBB". "#00ffffff" is fully
     * transparent.
     */
    public static StateListDrawable createPressedDrawable(String pressedColorString, String normalColorString)
    {
        int w = 0, h = 0;

        Rect pressedRect = new Rect(0, 0, 1, 1);
        w = pressedRect.width();
        h = pressedRect.height();
        // ARGB_8888 keeps the alpha channel, so a transparent colour such as #00ffffff stays
        // transparent when the pixel is stretched.
        Bitmap pressedImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas pressedCanvas = new Canvas(pressedImage);
        int pressedColor = Color.parseColor(pressedColorString);
        Paint paint = new Paint();
        paint.setColor(pressedColor);
        pressedCanvas.drawRect(pressedRect, paint);
        RectF rectF = new RectF();
        rectF.round(pressedRect);

        Rect normalRect         = new Rect(0,0,1,1);
        w = normalRect.width();
        h = normalRect.height();
        Bitmap normalImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas normalCanvas = new Canvas(normalImage);
        int normalColor = Color.parseColor(normalColorString);
        Paint p = new Paint();
        p.setColor(normalColor);
        normalCanvas.drawRect(normalRect, p);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(pressedImage));
        stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(normalImage));
        return stateListDrawable;
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {

        super.onStop();
    }

    @Override
    public void onPause()
    {

        super.onPause();
    }

    /**
     * Reloads everything on each resume so changes made on other screens, such as permissions,
     * theme mode or saved calls, show up here.
     */
    @Override
    public void onResume()
    {

        super.onResume();

        // onCreate never builds the list; the first onResume does. A failure in one step skips the
        // steps after it, and the exception is only printed.
        try {

            checkCallLogPermission();

            updateCallerIdWarning();
            applyThemeForMode();
            loadCallList();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    boolean loadOnCreate = true, loadOnStart = true, loadOnResume = true;

    /**
     * Picks the light variant when themeVariant is above 50 and the dark variant otherwise.
     */
    void applyThemeForMode()
    {
        if(themeVariant>50) {
            applyTheme(true);

        }else
        {
            applyTheme(false);

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true below shows the menu even when inflation failed.
        try

        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu3, menu);
        }catch (Exception e) {
            Log.d("Missed Calls", Log.getStackTraceString(e.getCause().getCause()));
        }

        return true;

    }

    /**
     * Opens the missedcalls screen when READ_CALL_LOG is missing, the storefront integer is 0, the
     * API is 28 or higher, and the notification listener is off. It runs on every resume and
     * refresh, so the screen returns until one of those conditions changes.
     */
    public void checkCallLogPermission()
    {

        myApp app = (myApp) getApplication();

        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CALL_LOG)!= PackageManager.PERMISSION_GRANTED) {
            int version = Build.VERSION.SDK_INT;
            if(getResources().getInteger(R.integer.storefront)==0) {
                if (version >= Build.VERSION_CODES.P && !app.hasNotificationAccess()) {
                    startActivity(new Intent(getApplicationContext(), missedcalls.class));
                }
            }
        }
    }

    /**
     * Shows a dark snackbar anchored to the content root and keeps it in the snackbar field for
     * later dismissal.
     */
    void showSnackbar(String message, int duration)
    {
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, duration);
        View snackBarMain = snackbar.getView();
        snackBarMain.setBackgroundColor(Color.DKGRAY);
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.show();
    }

    /**
     * Rebuilds the list from the saved rl_calls file. Each line gives one call; repeated numbers
     * are dropped, and each remaining number becomes a row with an icon, two text lines and touch
     * and context-menu handling.
     */
    void loadCallList()
    {
        hasEntries = false;
        try {
            LinearLayout incomingTextLayout = (LinearLayout) findViewById(R.id.incomingText);
            // Removing the old rows first lets this method run on every resume, refresh and clear
            // without stacking duplicate rows.
            incomingTextLayout.removeAllViews();
        }catch(Exception e)
        {

        }

        myApp app = (myApp)getApplication();
        String sharedText = app.readFile("rl_calls");
        Log.v("Missed Calls", "sharedText=================================================================");
        Log.v("Missed Calls","sharedText: \r" + "\r" + sharedText);

        String[] callEntries;

        // An empty or missing file goes straight to the empty-list card in the else branch.
        if(sharedText!="" && sharedText!=null)
        {
            callEntries = sharedText.split("\n");

            // Four parallel accumulators: numbers joined by "," and the other fields by "//", one
            // slot per accepted line, so after splitting, index i refers to the same call in each
            // list.
            String tempNumbers = "", tempDate = "", tempType = "", tempDuration = "";

            // Declared outside the loop, so a line whose parsing fails part-way keeps the values
            // set by the line before it.
            String pass_Number = "";
            String pass_Name = "";
            String pass_Date = "";
            String pass_Duration = "";

            int callCount = 0;

            for(int k=0; k<callEntries.length; k++)
            {
                // Each line is number,type,timestamp with an optional count. Field 1 ends up in
                // tempType, where it selects the row icon.
                String[] entryParts = callEntries[k].split(",");

                pass_Number = entryParts[0];

                try {
                    // A line with fewer than three fields throws here, and only its number is
                    // taken.
                    String dateText = entryParts[2];

                    SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // Parses with the device's default locale and time zone, then reformats
                        // the time through the application's formatDate.
                        Date defDate = dtf.parse(dateText);

                        pass_Date = app.formatDate(defDate.getTime());
                    } catch (Exception dateEx) {
                        // show the raw date text when it can't be parsed
                        pass_Date = dateText;
                        // Rethrowing jumps to the outer catch, so for this line the name and count
                        // assignments below are skipped.
                        throw dateEx;
                    }

                    pass_Name = entryParts[1];
                    // The count defaults to "1" when the fourth field is absent.
                    pass_Duration = "1";

                    try{
                        pass_Duration = entryParts[3];
                    }catch(Exception e)
                    {

                    }

                }catch(Exception lex)
                {
                    lex.printStackTrace();
                }

                // Exact-match check, made safe at both ends by the added commas. With tempNumbers
                // "5551234567,", the number 1234567 is still added, because ",5551234567," does
                // not contain ",1234567,". Only the first line for each number is kept, together
                // with its date, type and count.
                if(pass_Number !="" && !("," + tempNumbers).contains("," + pass_Number + ","))
                {
                    tempNumbers += pass_Number +",";
                    tempDate += pass_Date +  "//";
                    tempType += pass_Name + "//";
                    tempDuration += pass_Duration + "//";
                    callCount++;
                }
            }

            // split drops trailing empty strings, so the trailing separator adds no extra element.
            phoneNumbers = tempNumbers.split(",");
            String[] dateList = tempDate.split("//");
            String[] typeList = tempType.split("//");
            String[] durationList = tempDuration.split("//");

            TextView mTextDialog = (TextView)findViewById(R.id.incomingTextDialog);
            TextView mTextDialogTitle = (TextView)findViewById(R.id.incomingTextDialogTitle);

            LinearLayout blankContainer = (LinearLayout)findViewById(R.id.dsvdv);
            blankContainer.setBackgroundResource(cardBackground);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String areaString = sharedPreferences.getString("defaultArea", "");
            // An empty preference maps to area code 0.
            areaCode = Integer.parseInt((areaString.equals("") ? "0":areaString));
            if(callCount>0) {

                // Runs from the end, and rows are appended, so the last accepted line of the file
                // appears at the top of the list.
                for (int i = phoneNumbers.length-1; i >= 0; i--) {

                    String phoneFormatted = "";

                    // Same formatting as the context-menu header. A number shorter than ten
                    // characters throws here, is logged, and leaves phoneFormatted empty, so its
                    // row is skipped.
                    try {
                        //format phone number to display
                        if (phoneNumbers[i].length() <= 10) {
                            phoneFormatted = phoneNumbers[i].substring(0, 3)
                                    + "-" +
                                    phoneNumbers[i].substring(3, 6)
                                    + "-" +
                                    phoneNumbers[i].substring(6, 10);
                        }
                        if (phoneNumbers[i].length() == 11) {
                            phoneFormatted = phoneNumbers[i].substring(1, 4)
                                    + "-" +
                                    phoneNumbers[i].substring(4, 7)
                                    + "-" +
                                    phoneNumbers[i].substring(7, 11);
                        }
                    }catch(Exception e) {
                        Log.v("Reverse Lookup", "Error while parsing " + phoneNumbers[i] + " - Skipped.");
                    }


                    // When this preference is off, numbers that match a contact are hidden. When
                    // it is on, contact rows show the name, and the number moves to the second
                    // line.
                    boolean contactsEnabled = sharedPreferences.getBoolean("listContacts", false);

                    // The contact lookup goes through CustomBroadcastReceiver for each row; this
                    // code treats null as no matching contact.
                    String contactName = CustomBroadcastReceiver.getContactName(this, phoneNumbers[i]);



                    boolean includeNumber = true;

                    if((!contactsEnabled) && (contactName != null))
                    {
                        includeNumber = false;
                    }

                    // phoneFormatted is empty when the number could not be formatted, which keeps
                    // that number out of the list.
                    if (phoneFormatted != "" && includeNumber == true) {

                        hasEntries = true;

                        blankContainer.setVisibility(View.GONE);

                        final TextView firstLineText = new TextView(this);

                        if(contactName != null)
                        {
                            firstLineText.setText(contactName);
                        } else{
                            firstLineText.setText(phoneFormatted);
                        }

                        firstLineText.setTextSize(18);
                        // Blocked names match the prefix case-insensitively and are shown in red
                        // with "zzBlocked_" and "zzBLOCKED_" removed. Other contacts keep the
                        // default colour, and rows without a contact are gray.
                        if (contactName != null) {
                            // blocked contacts carry a zzBlocked_ prefix in their name
                            if(contactName.toLowerCase().contains("zzblocked_"))
                            {
                                firstLineText.setTextColor(Color.RED);
                                firstLineText.setText(contactName.replace("zzBlocked_", ""));
                                String firstLineTextText = firstLineText.getText().toString().replace("zzBLOCKED_","");
                                firstLineText.setText(firstLineTextText);
                            }
                        } else {
                            firstLineText.setTextColor(Color.GRAY);
                        }
                        firstLineText.setGravity(Gravity.CENTER_VERTICAL);

                        final TextView secondLineText = new TextView(this);


                        // The second line is the formatted date, prefixed with the number when a
                        // contact name took the first line.
                        secondLineText.setText(dateList[i]);
                        if(contactsEnabled && (contactName!=null))
                        {
                            secondLineText.setText(phoneFormatted + " - " + dateList[i]);
                        }

                        int callCount2 = 1;

                        if(durationList[i] !="")
                        {
                            callCount2 = Integer.parseInt(durationList[i]);
                        }


                        secondLineText.setTextSize(12);
                        secondLineText.setTextColor(Color.GRAY);

                        // Integer division happens before the float conversion: a screen 1920
                        // pixels tall gives rows 160 pixels high.
                        float rowHeight = getResources().getDisplayMetrics().heightPixels/12;

                        final LinearLayout rowLayout = new LinearLayout(this);
                        rowLayout.setLayoutParams(new DrawerLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                        // This colour is replaced at once by the list drawable on the next line.
                        rowLayout.setBackgroundColor(getResources().getColor(R.color.lightBG));
                        rowLayout.setBackgroundDrawable( getBaseContext().getResources().getDrawable(listBackground));

                        // the outer row takes the list index as id, the clickable box "111" + index
                        rowLayout.setId(i);

                        final LinearLayout whiteBox = new LinearLayout(this);
                        whiteBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,Math.round(rowHeight)));
                        whiteBox.setOrientation(LinearLayout.HORIZONTAL);
                        whiteBox.setGravity(Gravity.CENTER_VERTICAL);
                        whiteBox.setClickable(true);
                        whiteBox.setFocusableInTouchMode(true);
                        whiteBox.setFocusable(true);
                        // Registering means openContextMenu(whiteBox) calls onCreateContextMenu
                        // with this view.
                        registerForContextMenu(whiteBox);

                        whiteBox.setPadding(10, 0, 10, 10);
                        whiteBox.setWeightSum(10);
                        // The id is "111" followed by the index, e.g. 1117 for index 7;
                        // onCreateContextMenu strips the prefix to find the number again.
                        whiteBox.setId(Integer.parseInt("111"+i));

                        /*
                        *
                        * Text layout
                        * */

                        final LinearLayout whiteBoxInner = new LinearLayout(this);
                        // Weight 3 out of the box's weightSum of 10; the icon layout has no weight
                        // and keeps its wrapped width.
                        whiteBoxInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
                        whiteBoxInner.setOrientation(LinearLayout.VERTICAL);
                        whiteBoxInner.setGravity(Gravity.CENTER);
                        whiteBoxInner.setPadding(32, 0, 0, 0);

                        /*
                        *
                        *
                        * Icon layout
                        *
                        * */

                        int padding = 12;
                        // density is cast to int before multiplying, so a density of 2.625 becomes
                        // 2 and gives 24 pixels of padding.
                        padding = (int) getResources().getDisplayMetrics().density * padding;
                        LinearLayout linearLayout1Icon = new LinearLayout(this);
                        LinearLayout.LayoutParams layoutParams1Icon = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.FILL_PARENT);

                        linearLayout1Icon.setLayoutParams(layoutParams1Icon);
                        linearLayout1Icon.setPadding(padding, padding, padding, padding);

                        linearLayout1Icon.setOrientation(LinearLayout.VERTICAL);
                        linearLayout1Icon.setGravity(Gravity.CENTER);

                        ImageView historyIcon = new ImageView(this);
                        historyIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                        historyIcon.setLayoutParams(new DrawerLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.FILL_PARENT));

                        historyIcon.setImageResource(R.drawable.history1);

                        // Later checks override earlier ones, so a type containing both "incoming"
                        // and "missed" shows the missed icon. A type matching none keeps history1.
                        if(typeList[i].contains("outgoing"))
                        {
                            historyIcon.setImageResource(R.drawable.outgoing);
                        }

                        if(typeList[i].contains("incoming"))
                        {
                            historyIcon.setImageResource(R.drawable.incoming);
                        }

                        if(typeList[i].contains("missed"))
                        {
                            historyIcon.setImageResource(R.drawable.missed);
                        }

                        historyIcon.setAdjustViewBounds(true);

                        // Captured per row, so each listener uses its own row's raw number.
                        final String rowNumber = phoneNumbers[i];

                        // onTouch below returns true for touch events, so the view's own touch
                        // handling does not run. Long presses by touch are detected by
                        // longPressRunnable instead.
                        whiteBox.setOnLongClickListener(new View.OnLongClickListener()
                        {

                            @Override
                            public boolean onLongClick(View v)
                            {
                                openContextMenu(v);

                                return true;
                            }

                        });

                        whiteBox.setOnTouchListener(new View.OnTouchListener() {

                            float startX = 0, startY =0,
                                    endX = 0, endY = 0;
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            // Read once when the listener is built, so a changed setting takes
                            // effect on the next list load.
                            boolean bbMode = sharedPreferences.getBoolean("bbMode", false);

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                try {

                                    // Consuming the down event keeps the following move and up
                                    // events coming to this listener; the long-press timer starts
                                    // here.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        pressActive = true;
                                        pressedView = v;
                                        selectedNumber = rowNumber;
                                        pressHandler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());

                                        whiteBox.setBackgroundColor(accentColor);
                                        return true;
                                    }

                                    // A cancelled gesture removes the highlight and stops the
                                    // pending long press without starting a lookup.
                                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                        whiteBox.setBackgroundColor(Color.TRANSPARENT);
                                        pressHandler.removeCallbacks(longPressRunnable);
                                    }

                                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        // Any movement dismisses the last snackbar. If none has
                                        // been shown yet, the failure is absorbed by the outer
                                        // catch.
                                        snackbar.dismiss();
                                    }

                                    if (event.getAction() == MotionEvent.ACTION_UP) {

                                        whiteBox.setBackgroundColor(Color.TRANSPARENT);

                                        // Removing the runnable here stops a later long press from
                                        // firing after the finger has already lifted.
                                        pressHandler.removeCallbacks(longPressRunnable);

                                        try {
                                            // Skipped after a long press, because
                                            // longPressRunnable set pressActive to false.
                                            if (pressActive) {
                                                // Starts as DISCONNECTED, so a missing
                                                // ConnectivityManager or no active network counts as
                                                // offline.
                                                NetworkInfo.State network = NetworkInfo.State.DISCONNECTED;
                                                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                                //check for data connection
                                                if (cm != null && cm.getActiveNetworkInfo() != null) {
                                                    network = cm.getActiveNetworkInfo().getState();
                                                }

                                                if (network == NetworkInfo.State.CONNECTED) {
                                                    Intent webViewIntent = new Intent(CallsList.this, callData.class);
                                                    // CLEAR_TOP reuses a callData instance already in
                                                    // the task, clearing the activities above it,
                                                    // instead of stacking another copy.
                                                    webViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    String phonePassed = rowNumber.replace("+", "");
                                                    phonePassed = phonePassed.replace("@", "");

                                                    // With bbMode on, punctuation is stripped too, e.g.
                                                    // "(555) 123-4567" becomes "5551234567".
                                                    if(bbMode)
                                                    {
                                                        phonePassed = phonePassed.replace("(","");
                                                        phonePassed = phonePassed.replace(")","");
                                                        phonePassed = phonePassed.replace("-","");
                                                        phonePassed = phonePassed.replace(" ","");
                                                    }

                                                    // Ten or more characters go straight to the lookup;
                                                    // shorter numbers need the area code.
                                                    if (phonePassed.length() >= 10)
                                                    {

                                                        webViewIntent.putExtra("phoneNum", phonePassed);
                                                        startActivity(webViewIntent);
                                                    }else
                                                    {
                                                        if(areaCode==0)
                                                        {
                                                            showSnackbar("Please set your local area code on the preference screen.", Snackbar.LENGTH_LONG);
                                                        }else{
                                                            // Replacing the whole string with the area code plus
                                                            // itself prepends the code: 1234567 with areaCode
                                                            // 555 gives 5551234567. The result is sent on
                                                            // without a second length check.
                                                            String setupNumber = phonePassed.replace(phonePassed, areaCode + phonePassed);
                                                            webViewIntent.putExtra("phoneNum", setupNumber);
                                                            startActivity(webViewIntent);
                                                        }
                                                    }

                                                } else {
                                                    showSnackbar("You are offline. Reverse Lookup requires a data connection.", Snackbar.LENGTH_LONG);
                                                }
                                            }

                                        } catch (Exception e) {
                                        }
                                    }
                                } catch (Exception e)
                                {
                                }

                                // Every event is reported as consumed, including when an exception
                                // was caught.
                                return true;

                            }
                        });

                        whiteBoxInner.addView(firstLineText);
                        whiteBoxInner.addView(secondLineText);

                        //add the icon to its layout
                        linearLayout1Icon.addView(historyIcon);
                        //add both layouts to the row box
                        whiteBox.addView(linearLayout1Icon);
                        whiteBox.addView(whiteBoxInner);

                        rowLayout.addView(whiteBox);

                        //add the layout to the scrollView...
                        LinearLayout incomingTextLayout2 = (LinearLayout) findViewById(R.id.incomingText);
                        incomingTextLayout2.addView(rowLayout);

                    }
                }//for loop end

                // Every number was skipped or filtered out, so the empty-list card comes back.
                if(hasEntries==false) {
                    mTextDialog.setText(getString(R.string.noCallLog));
                    mTextDialogTitle.setText(getString(R.string.noCallLogTitle));
                    blankContainer.setVisibility(View.VISIBLE);
                }
            }


            }else
            {
                // Empty or missing file: the empty-list card is shown with its default texts.
                TextView mTextDialog = (TextView)findViewById(R.id.incomingTextDialog);
                TextView mTextDialogTitle = (TextView)findViewById(R.id.incomingTextDialogTitle);
                LinearLayout blankContainer = (LinearLayout)findViewById(R.id.dsvdv);
                mTextDialog.setText(getString(R.string.noCallLog));
                mTextDialogTitle.setText(getString(R.string.noCallLogTitle));
                blankContainer.setVisibility(View.VISIBLE);
            }
        }

    /**
     * Lets the drawer toggle handle the home button first; otherwise the delete-all item asks for
     * confirmation before clearing the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }else
            {
                // Matched by title text rather than by item id.
                if (item.getTitle().equals(getString(R.string.deleteAllMenuText))) {

                    try {
                        final Dialog dialog = new Dialog(this);
                        dialog.setTitle("Clear Call List?");
                        dialog.setContentView(R.layout.basicdialog);
                        // Touches outside the dialog don't close it; only the two buttons do.
                        dialog.setCanceledOnTouchOutside(false);

                        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
                        dialogTitle.setText("Clear Calls List?");

                        TextView dialogMsg = (TextView) dialog.findViewById(R.id.dialogMsg);
                        dialogMsg.setText("This action cannot be undone");

                        Button dialogCancel = (Button) dialog.findViewById(R.id.dialogCancelButton);
                        Button dialogOK = (Button) dialog.findViewById(R.id.dialogOKButton);
                        dialogOK.setText("CLEAR");

                        dialogCancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });


                        dialogOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Deleting the file and reloading leaves loadCallList without any
                                // text, so it shows the empty-list card.
                                deleteFile("rl_calls");
                                loadCallList();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } catch (Exception e) {
                        showSnackbar(getString(R.string.uncommonError), Snackbar.LENGTH_LONG);
                    }
                }

            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached for every item the drawer toggle did not handle, whether or not the dialog was
        // opened.
        return false;
    }

}
