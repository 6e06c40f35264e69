/*
 * Shows the lookup search history as a list of rows built in code from the "rl_history" file,
 * which is read through the application object. onCreate applies the app's theme and then calls
 * loadHistory, which parses lines of the form number,date, drops repeated numbers and adds one
 * tappable row per number, with the last entries at the top. Each row's view id holds an index
 * into phoneNumbers, and the touch and context-menu handlers decode it to find the number. Tapping
 * a row starts the callData screen for that number, a long press offers deletion of that number,
 * and the options menu can delete the whole file.
 */
package com.seldera.reverselookupplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class History extends android.support.v7.app.AppCompatActivity {

	/**
	 * Replaced by the application's theme in onCreate before any view is inflated.
	 */
	int theme = R.style.MyTheme;
    /**
     * Values above 50 select the light drawables and popup theme; anything else keeps the dark
     * ones.
     */
    int themeMode = 1;
	/**
	 * Drawable resource ids for the row and card backgrounds, reassigned by applyTheme.
	 */
	int listBackground = R.drawable.mainlist_background, cardBackground = R.drawable.cardbg_dark;
    /**
     * Resolved from the theme's colorPrimary attribute and turned into primaryColorHex for the
     * pressed-row highlight.
     */
    int primaryColor;
    /**
     * Distinct numbers in file order; a row with index j shows phoneNumbers[j], so this array must
     * not change while rows exist.
     */
    String[] phoneNumbers;
    /**
     * pressState is 1 while a row is held down and 0 otherwise; areaCode comes from the
     * preferences, and 0 means unset.
     */
    int pressState = 0, areaCode;
    String selectedNumber = "", primaryColorHex = "";
    /**
     * Set while a row's context menu is shown, so that lifting the finger after the long press
     * does not also start a lookup.
     */
    boolean contextMenuOpen = false;
    /**
     * Full id, with the "111" prefix, of the row whose menu is open; 0 means none and is restored
     * when the menu closes.
     */
    int contextViewId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //setup the theme!
        myApp app = ((myApp)getApplication());
        // setTheme must run before super.onCreate and setContentView so that the inflated views
        // pick up the chosen style.
        theme = app.getThemeStyle();
        themeMode = app.getThemeMode();
        setTheme(theme);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, data holds the final color value rather than a reference to it.
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryColor = typedValue.data;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming);
        // Runs after setContentView because the light branch looks up the toolbar in the inflated
        // layout.
        applyThemeForMode();
        if (themeMode > 50){ listBackground = R.drawable.mainlist_background_light; cardBackground = R.drawable.cardbg_light;}

        TextView dialogView = (TextView) findViewById(R.id.incomingTextDialog);
        // Default card text that stays visible until loadHistory adds a row and hides it.
        dialogView.setText(R.string.noCallHistory);
        dialogView.setBackgroundResource(cardBackground);

        //check for kitkat
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) findViewById(R.id.kitKatPadding).setVisibility(View.VISIBLE);

        //Toolbar setup
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_incoming);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected as android.R.id.home and acts like
        // back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Search History");
        getSupportActionBar().setHomeButtonEnabled(true);

        //look for data and parse it, then create the UI
        Intent intent = getIntent();
        loadHistory(intent);
    }

    void applyTheme(boolean light){
        // Masking removes the alpha byte so that Color.parseColor gets six hex digits, e.g.
        // 0xFF3F51B5 becomes "#3F51B5".
        primaryColorHex = String.format("#%06X", ((primaryColor)&0x00ffffff));
        if (light){
            listBackground = R.drawable.mainlist_background_light;
            cardBackground = R.drawable.cardbg_light;
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_incoming);
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        }
        else{
            listBackground = R.drawable.mainlist_background;
            cardBackground = R.drawable.cardbg_dark;
        }
    }

    void applyThemeForMode(){
        if (themeMode > 50) applyTheme(true);
        else applyTheme(false);
    }

    /**
     * The intent argument is not read; all data comes from the history file, and when no data
     * comes back the no-history card set in onCreate stays.
     */
    void loadHistory(Intent intent){
        myApp app = ((myApp)getApplication());
        SimpleDateFormat df;
        String callHistoryData = app.readFile("rl_history");
        if (callHistoryData != null && callHistoryData != ""){
            String[] callHistoryArray = callHistoryData.split("\n");
            String phoneNumbersList = "", callDatesList = "", callDate = "";
            int phoneNumberCount = 0;
            for (int i = 0; i < callHistoryArray.length; i++) {
                String phoneNumber = "";
                callDate = "";
                String[] phoneNumberArray = callHistoryArray[i].split(",");
                // Lines without a comma yield the whole line as the number.
                phoneNumber = phoneNumberArray[0];
                try {
                    // If a line has no date field, callDate stays empty; if the date fails to
                    // parse, it keeps the line's own text.
                    callDate = phoneNumberArray[1];
                    // Dates stored as yyyy-MM-dd HH:mm:ss are converted to milliseconds and
                    // reformatted by app.formatDate for display.
                    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date thedate = df.parse(callDate);
                    long dateLong = thedate.getTime();
                    callDate = app.formatDate(dateLong);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (phoneNumber != "") // sanity check to make sure it actually has data in it
                {
                    // contains is a test on the comma-joined list, so only the first occurrence of
                    // a number is kept, along with its date.
                    if (!("," + phoneNumbersList).contains("," + phoneNumber + ",")) {
                        phoneNumberCount += 1;
                        phoneNumbersList += phoneNumber + ",";
                        // Dates are joined with "//" in step with the comma-joined numbers, so
                        // position i in both lists describes the same entry.
                        callDatesList += callDate + "//";
                    }
                }
            }
            // split without a limit drops the empty piece after the final comma, e.g.
            // "5551234567,5559876543," gives two numbers.
            phoneNumbers = phoneNumbersList.split(",");
            // The -1 limit keeps the trailing empty piece, e.g. "a//b//" gives ["a","b",""];
            // indices 0 and 1 still line up with phoneNumbers.
            final String[] callDates = callDatesList.split("//", -1);

            TextView tvDialog = (TextView) findViewById(R.id.incomingTextDialog);
            tvDialog.setBackgroundResource(cardBackground);


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String defaultAreaCode = prefs.getString("defaultArea", "");
            // An empty preference becomes 0, which onNumberTouch reads as "area code not set".
            if (defaultAreaCode.equals("")) defaultAreaCode = "0";
            areaCode = Integer.parseInt(defaultAreaCode);

            if (phoneNumberCount > 0) {
                // Walks the list backwards so the last unique numbers in the file are added first
                // and appear at the top.
                for (int j = phoneNumbers.length - 1; j >= 0; j--) {
                    tvDialog.setVisibility(View.GONE);
                    final TextView tvPn = new TextView(this);
                    String subPN = "";
                    try {
                        // Formats the first ten characters as 3-3-4, e.g. 5551234567 becomes
                        // 555-123-4567; a shorter entry throws, is logged and gets no row, and any
                        // characters after the tenth are not shown.
                        subPN = phoneNumbers[j].substring(0, 3) + "-" + phoneNumbers[j].substring(3, 6) + "-" + phoneNumbers[j].substring(6, 10);
                    } catch (Exception e) {
                        Log.v("Reverse Lookup", "Error while parsing " + phoneNumbers[j] + " - Skipped.");
                    }
                    if (subPN != "") {
                        tvPn.setText(subPN);
                        tvPn.setTextSize(18);
                        tvPn.setTextColor(Color.GRAY);
                        tvPn.setGravity(Gravity.CENTER_VERTICAL);

                        TextView tvDate = new TextView(this);
                        tvDate.setText(callDates[j]);
                        tvDate.setTextSize(12);
                        tvDate.setTextColor(Color.GRAY);


                        // The cast truncates the density, e.g. 1.5 becomes 1 and gives 12 px of
                        // padding; rowHeight is an integer division, e.g. 1920 / 12 = 160 px.
                        int density = (int) getResources().getDisplayMetrics().density;
                        int px = 12 * density;
                        float rowHeight = getResources().getDisplayMetrics().heightPixels / 12;

                        final LinearLayout insideLayout = new LinearLayout(this);
                        insideLayout.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        insideLayout.setOrientation(LinearLayout.HORIZONTAL);
                        insideLayout.setGravity(Gravity.CENTER_VERTICAL);
                        insideLayout.setBackgroundColor(getResources().getColor(R.color.lightBG));
                        insideLayout.setBackgroundDrawable(getBaseContext().getResources().getDrawable(listBackground));
                        // The outer row's id is the bare index, which onNumberTouch and
                        // onContextMenuClosed look up to restore its background.
                        insideLayout.setId(j);

                        LinearLayout linearLayout1 = new LinearLayout(this);
                        linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(rowHeight)));
                        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
                        linearLayout1.setClickable(true);
                        linearLayout1.setFocusableInTouchMode(true);
                        linearLayout1.setFocusable(true);
                        // Registration lets the long-click listener open this row's context menu
                        // with openContextMenu.
                        registerForContextMenu(linearLayout1);
                        linearLayout1.setPadding(10, 0, 10, 10);
                        linearLayout1.setWeightSum(10);
                        // Each tappable row gets the id "111" followed by its index, e.g. index 4
                        // gives 1114, while its outer layout gets the bare index. The touch and
                        // menu handlers recover the index by removing the leading "111", so both
                        // id schemes must stay in step.
                        int numberPlusIndex = Integer.parseInt("111" + j);
                        linearLayout1.setId(numberPlusIndex);

                        LinearLayout linearLayout2 = new LinearLayout(this);
                        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f));
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.setGravity(Gravity.CENTER);
                        linearLayout2.setPadding(32, 0, 0, 0);

                        LinearLayout linearLayout3 = new LinearLayout(this);
                        linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        linearLayout3.setPadding(px, px, px, px);
                        linearLayout3.setOrientation(LinearLayout.VERTICAL);
                        linearLayout3.setGravity(Gravity.CENTER);

                        ImageView imageView = new ImageView(this);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        imageView.setImageResource(R.drawable.history1);
                        imageView.setAdjustViewBounds(true);

                        selectedNumber = phoneNumbers[j];
                        linearLayout1.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                openContextMenu(v);
                                // Returning true consumes the long press so no further click
                                // handling follows it.
                                return true;
                            }
                        });
                        linearLayout1.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                onNumberTouch(v, event);
                                // Returning false lets the view's own touch handling continue,
                                // which is what still detects the long press.
                                return false;
                            }
                        });
                        linearLayout2.addView(tvPn);
                        linearLayout2.addView(tvDate);
                        linearLayout3.addView(imageView);
                        linearLayout1.addView(linearLayout3);
                        linearLayout1.addView(linearLayout2);
                        insideLayout.addView(linearLayout1);
                        // Rows are appended to the container from the layout in the order the loop
                        // creates them.
                        LinearLayout incomingLayoutView = (LinearLayout) findViewById(R.id.incomingText);
                        incomingLayoutView.addView(insideLayout);
                    }
                }
            } else if (phoneNumberCount == 0) {
                tvDialog.setText("No phone numbers were found in your imported data. Please try again.");
            }
        }
    }

    /**
     * Reads the action by searching the MotionEvent's text for its action name or code: a down
     * sets pressState to 1, a cancel clears it, and an up outside a context menu clears it and
     * starts a lookup.
     */
    public void onNumberTouch(View touchedView, MotionEvent motionEvent){
        String motionEventString = "" + motionEvent;
        int vID = touchedView.getId();
        String numID = "" + vID;
        // Removes the leading "111" to get the index back, e.g. id 1114 gives "4" and
        // phoneNumbers[4].
        numID = numID.replaceFirst("111", "");
        String phoneNumber = phoneNumbers[Integer.parseInt(numID)];
        if (motionEventString.indexOf("ACTION_DOWN")>=0 || motionEventString.indexOf("action=0")>=0) pressState = 1;
        if (motionEventString.indexOf("ACTION_CANCEL")>=0) pressState = 0;
        if ((motionEventString.indexOf("ACTION_UP")>=0 || motionEventString.indexOf("action=1")>=0)&&!contextMenuOpen) {
            //Code to run on click goes here.
            pressState = 0;
            NetworkInfo.State netStream = NetworkInfo.State.DISCONNECTED;
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only a CONNECTED active network counts; with no active network the state stays
            // DISCONNECTED and a toast is shown.
            if (cm != null && cm.getActiveNetworkInfo() != null) netStream = cm.getActiveNetworkInfo().getState();

            if (netStream == NetworkInfo.State.CONNECTED) {
                final Intent nextIntent = new Intent(this, callData.class);
                phoneNumber = phoneNumber.replace("+", "");
                phoneNumber = phoneNumber.replace("@", "");
                // Numbers with ten or more characters are sent as they are, and shorter ones need
                // the stored area code.
                if (phoneNumber.length() >= 10){
                    nextIntent.putExtra("phoneNum", phoneNumber);
                    startActivity(nextIntent);
                }
                else{
                    if (areaCode == 0){
                        Toast.makeText(History.this, "Please set your local area code on the preference screen.", Toast.LENGTH_LONG).show();
                    }
                    else{
                        String replaceString = phoneNumber;
                        // Prepends the area code to the whole number, e.g. area code 555 and
                        // "1234567" give "5551234567"; because areaCode is an int, a saved leading
                        // zero is lost.
                        phoneNumber = phoneNumber.replace(replaceString , areaCode + replaceString );
                        nextIntent.putExtra("phoneNum", phoneNumber);
                        startActivity(nextIntent);
                    }
                }
            } else {

                Toast.makeText(History.this, "Sorry, Reverse Lookup requires a data connection.", Toast.LENGTH_SHORT).show();
            }
        }
        // While the row is held down, its background is a state list that shows the primary color
        // when pressed and transparent otherwise.
        if(pressState == 1){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                touchedView.setBackground(createPressedDrawable(primaryColorHex, "#00ffffff"));
            }
            else{
                touchedView.setBackgroundDrawable(createPressedDrawable(primaryColorHex, "#00ffffff"));
            }
        }
        else{
            touchedView.setBackgroundColor(Color.TRANSPARENT);
            // numID is the bare index at this point, so this resolves to the outer row, and it
            // gets its list background back.
            LinearLayout nextLayout = (LinearLayout) findViewById(Integer.parseInt(numID));
            nextLayout.setBackgroundColor(Color.TRANSPARENT);
            nextLayout.setBackgroundDrawable(getResources().getDrawable(listBackground));
        }
    }

    /**
     * Builds two one-pixel bitmaps filled with each color and wraps them as pressed and default
     * states; Color.parseColor throws if either string is not a valid color.
     */
    public static StateListDrawable createPressedDrawable(String pressColorHex, String nonPressColorHex)
    {

        int w = 1, h = 1;

        Rect pressedRect = new Rect(0, 0, w, h);
        Bitmap.Config pressedConf = Bitmap.Config.ARGB_8888;
        Bitmap pressedBitmap = Bitmap.createBitmap(pressedRect.width(), pressedRect.height(), pressedConf);

        Canvas pressedCanvas = new Canvas(pressedBitmap);
        final int pressColor = Color.parseColor(pressColorHex);
        Paint pressedPaint = new Paint();
        pressedPaint.setColor(pressColor);
        pressedCanvas.drawRect(pressedRect, pressedPaint);
        final RectF pressedRectF = new RectF();
        pressedRectF.round(pressedRect);

        Rect regularRect = new Rect(0, 0, w, h);
        Bitmap.Config regularConf = Bitmap.Config.ARGB_8888;
        Bitmap regularBitmap = Bitmap.createBitmap(regularRect.width(), regularRect.height(), regularConf);

        Canvas regularCanvas = new Canvas(regularBitmap);
        final int regularColor = Color.parseColor(nonPressColorHex);
        Paint regularPaint = new Paint();
        regularPaint.setColor(regularColor);
        regularCanvas.drawRect(regularRect, regularPaint);

        StateListDrawable states = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first matching
        // entry, and the wildcard matches every state.
        states.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(pressedBitmap));
        states.addState(StateSet.WILD_CARD,
                new BitmapDrawable(regularBitmap));

        return states;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        contextMenuOpen = true;
        String viewID = "" + v.getId();
        // Keeps the full prefixed id so that onContextItemSelected can find the number after the
        // menu has been built.
        contextViewId = Integer.parseInt(viewID);
        viewID = viewID.replaceFirst("111", "");
        // Uses the same 3-3-4 formatting as the row label for the menu header.
        String pn = "" + phoneNumbers[Integer.parseInt(viewID)].substring(0, 3) + "-" + phoneNumbers[Integer.parseInt(viewID)].substring(3, 6) + "-" + phoneNumbers[Integer.parseInt(viewID)].substring(6, 10);
        menu.setHeaderTitle(pn + "");
        int textID = R.string.clearNumberContextStr;
        // The single item is added by title only, so onContextItemSelected identifies it by
        // comparing titles.
        menu.add(textID);
    }

    // context item selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String viewID = "" + contextViewId;
        // Strips the prefix the same way onNumberTouch does to recover the row index.
        viewID = viewID.replaceFirst("111", "");
        int viewCall = Integer.parseInt(viewID);
        String pn = phoneNumbers[viewCall];
        if (contextViewId != 0 && item.getTitle().equals(getString(R.string.clearNumberContextStr))){
            myApp app = ((myApp)getApplication());
            // Removes the number through the application object; phoneNumbers is not changed, so
            // the other rows' indices stay valid.
            app.updateHistory(pn, "delete");
            // The bare index finds the outer row, which fades out and is then hidden instead of
            // the whole list being rebuilt.
            final LinearLayout layout = (LinearLayout)findViewById(Integer.parseInt(viewID));
            Animation animFadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
            layout.startAnimation(animFadeOut);
            animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        contextViewId = 0;
        // A finger lifted while the menu was open skips the branch that resets pressState, so
        // highlights can remain; this loop restores every inner and outer row background.
        for (int i = 0; i < phoneNumbers.length; i++) {
            String iStr = "" + i;
            iStr = "111" + iStr;
            LinearLayout nextView = (LinearLayout)findViewById(Integer.parseInt(iStr));
            if (nextView != null) nextView.setBackgroundColor(Color.TRANSPARENT);
            nextView = (LinearLayout)findViewById(i);
            if (nextView != null) {
                nextView.setBackgroundColor(0);
                nextView.setBackgroundDrawable(getResources().getDrawable(listBackground));
            }

        }
        // Cleared last so that later touches can start lookups again.
        contextMenuOpen = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu3, menu);
        } catch (Exception ex) {
            Log.d("Missed Calls", Log.getStackTraceString(ex.getCause().getCause()));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and goes back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        try {
            // After the history file is deleted, the activity finishes and restarts with its own
            // intent, so the list is rebuilt from the now missing file.
            if (item.getTitle().equals(getString(R.string.deleteAllMenuText))) {
                try {
                    History.this.deleteFile("rl_history");
                    Toast.makeText(History.this, "     " + getString(R.string.searchHistoryDeletedConfirmation) + "     ", Toast.LENGTH_LONG).show();
                    History.this.finish();
                    History.this.startActivity(History.this.getIntent());
                } catch (Exception ex) {
                    Toast.makeText(History.this, getString(R.string.uncommonError) + "", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Items other than home return false, including the delete-all item after it has been
        // handled.
        return false;
    }
}
