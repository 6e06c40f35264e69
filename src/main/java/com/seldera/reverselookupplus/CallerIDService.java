/*
 * Shows a caller-ID card in an overlay window while a call's number is looked up, and lets the
 * user drag it vertically or swipe it right to dismiss. onStartCommand reads the number and an
 * optional stop mode from the intent, posts a foreground notification on Android O and later, and
 * calls showOverlay. showOverlay builds the view tree, adds it to the WindowManager and starts a
 * background thread. That thread fills lookupResponse from the application's lookup and posts
 * lookupTask through handler, so parsing and view updates run on the thread that called
 * showOverlay. The window parameters and views are fields shared by showOverlay, the touch
 * listener, lookupTask and the teardown paths hideOverlay and onDestroy.
 */
package com.seldera.reverselookupplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallerIDService extends android.app.Service {
    private WindowManager windowManager;
    private ImageView iconView;
    private LinearLayout infoRow;
    private LinearLayout cardLayout;
    private LinearLayout topBorder;
    private LinearLayout bottomBorder;
    /**
     * Outermost view handed to the WindowManager. showOverlay, hideOverlay and onDestroy all test
     * it for null before removing it, and it is not cleared after removal.
     */
    private LinearLayout rootLayout;
    private LinearLayout leftSpacer;
    private LinearLayout rightSpacer;
    private TextView messageView;
    /**
     * Created in showOverlay, so it binds to the calling thread's looper, and lookupTask posted
     * through it runs there rather than on the search thread.
     */
    Handler handler;
    /**
     * Chosen from the theme mode. Comparing it to the light value later selects the light card
     * background and black text.
     */
    int colorMode;
    /**
     * Written by the search thread and read by lookupTask. Posting lookupTask after the write
     * orders the write before the read.
     */
    String lookupResponse;
    /**
     * Shared by window creation and the drag listener, which edits x, y and width in place and
     * pushes them with updateViewLayout.
     */
    WindowManager.LayoutParams windowParams;

    /**
     * Built by lookupTask and put back into messageView when a drag ends without closing.
     */
    String displayText = "";
    String callerName = "";
    String pendingText = "";
    /**
     * Set by onStartCommand before showOverlay runs. The search thread and the state fallback read
     * this field, not showOverlay's parameter.
     */
    String phoneNumber = "";

    public void showOverlay(String phoneNum){

        // onStartCommand calls this on the service's main thread, which has a looper, so the
        // no-argument Handler works here.
        handler = new Handler();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        myApp app = (myApp) getApplication();
        // A card from an earlier call is taken down before the new one is built.
        try {
            // removeView throws if the view is not attached, so the failure is swallowed and a new
            // card is built either way.
            if (rootLayout != null) windowManager.removeView(rootLayout);
        } catch (Exception e) {
        }

        // Pick light or dark colour mode
        if (app.getThemeMode() > 50){
            // A theme mode of 51 or more picks light; 50 or less picks dark.
            colorMode = 0xf4eeeeee; // light mode
        }
        else{
            colorMode = 0xf4303030; // dark mode
        }

        // Creates ImageView for icon
        iconView = new ImageView(this);
        iconView.setImageResource(R.mipmap.ic_launcher);
        iconView.setMaxWidth(app.dpToPixels(48f));
        iconView.setMaxHeight(app.dpToPixels(48f));
        // The icon is capped at 48dp each way. Adjusting view bounds keeps its aspect ratio when
        // it is scaled down.
        iconView.setAdjustViewBounds(true);

        // Window layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From Android O on, the window uses TYPE_APPLICATION_OVERLAY. Its flags let the card
            // show over the lock screen and keep it from taking key focus, so other windows keep
            // key input.
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
        }
        else{
            // Before O the window uses TYPE_SYSTEM_ERROR with only FLAG_NOT_FOCUSABLE, so the
            // lock-screen flags are not set on those versions.
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // Set height and width for layout
        Resources r = this.getResources();
        // 20dp and 400dp are converted with the display density; at a density of 2.0 they become
        // 40 and 800 pixels.
        int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20,
                r.getDisplayMetrics()
        );
        int cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                400,
                r.getDisplayMetrics()
        );

        // The card gets a fixed 400dp width with a 20dp margin on each side, and its height
        // follows its content.
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        margins.setMargins(sideMargin, 0, sideMargin, 0);

        cardLayout = new LinearLayout(this);
        cardLayout.setLayoutParams(margins);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The dark background is set first and replaced when colorMode holds the light value.
            // Below Jelly Bean no background is set.
            cardLayout.setBackground(getResources().getDrawable(R.drawable.cardbg_dark));
            if (colorMode == 0xf4eeeeee){
                cardLayout.setBackground(getResources().getDrawable(R.drawable.cardbg_light));
            }
        }

        topBorder = new LinearLayout(this);
        topBorder.setLayoutParams(new DrawerLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
        topBorder.setOrientation(LinearLayout.VERTICAL);
        topBorder.setBackgroundColor(Color.LTGRAY);
        topBorder.setPadding(app.dpToPixels(1f), app.dpToPixels(1f), app.dpToPixels(1f), app.dpToPixels(1f));

        bottomBorder = new LinearLayout(this);
        bottomBorder.setLayoutParams(new DrawerLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
        bottomBorder.setOrientation(LinearLayout.VERTICAL);
        bottomBorder.setBackgroundColor(Color.LTGRAY);
        bottomBorder.setPadding(app.dpToPixels(1f), app.dpToPixels(1f), app.dpToPixels(1f), app.dpToPixels(1f));

        // Root layout - overall container for notification
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 1 and centred gravity place the card in the middle of the full-width
        // window.
        rootLayout.setWeightSum(1);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setLayoutParams(windowParams);

        // Weighted spacers for the left and right side
        leftSpacer = new LinearLayout(this);
        leftSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                .05f));
        leftSpacer.setMinimumWidth(app.dpToPixels(8f));
        leftSpacer.setPadding(app.dpToPixels(8f), app.dpToPixels(8f), app.dpToPixels(8f), app.dpToPixels(8f));

        rightSpacer = new LinearLayout(this);
        rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                .05f));
        rightSpacer.setMinimumWidth(app.dpToPixels(8f));
        rightSpacer.setPadding(app.dpToPixels(8f), app.dpToPixels(8f), app.dpToPixels(8f), app.dpToPixels(8f));

        // Create layout for inner info row
        infoRow = new LinearLayout(this);
        infoRow.addView(iconView);
        infoRow.setGravity(Gravity.CENTER);
        infoRow.setLayoutParams(new DrawerLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
        infoRow.setOrientation(LinearLayout.HORIZONTAL);

        //set window position
        windowParams.x = preferences.getInt("cIDx", 10);
        // The start position comes from the last saved drag. With nothing saved it is x 10, y 100
        // pixels.
        windowParams.y = preferences.getInt("cIDy", 100);

        // Touchlistener function for drag gesture
        infoRow.setOnTouchListener(new View.OnTouchListener() {

            // Captured on ACTION_DOWN and used by every later MOVE and UP of the same gesture.
            private int startWindowX;
            private int startWindowY;
            private float touchStartX;
            private float touchStartY;

            // A rightward drag of more than 50 pixels enters close mode and narrows the card. Any
            // smaller horizontal offset lets the card follow the finger vertically. On release the
            // listener either stops the service or restores the card. Other actions return false,
            // so the listener does not consume them.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Declare preferences
                SharedPreferences thisPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor thisEditor = thisPreferences.edit();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        //keep track of initial point and window position
                        startWindowX = 0;
                        // The x origin is always 0 rather than the window's current x, so close
                        // mode measures only the finger's horizontal travel in this gesture.
                        startWindowY = windowParams.y;
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();

                        return true;

                    case MotionEvent.ACTION_UP:
                        //Save popup position, x is always stored as 0
                        thisEditor.putInt("cIDx", 0);
                        // Storage gets x 0, while windowParams.x keeps the release value until the
                        // next drag moves it.
                        thisEditor.commit();
                        // New y is where the card now is: the start y plus the vertical finger
                        // movement outside close mode. For example, start 100 and drag 50 down
                        // gives 150.
                        thisEditor.putInt("cIDy", windowParams.y);
                        thisEditor.commit();

                        //Check if x position is within certain range, close service if so
                        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        // Width returns to full before the close check, so a card that stays
                        // visible is no longer narrowed. If the update fails, the overlay is
                        // hidden.
                        try {
                            windowManager.updateViewLayout(rootLayout, windowParams);
                        } catch (Exception e) {
                            Log.v("Missed Calls", "Window Manager Error: " + e.getMessage());
                            hideOverlay();

                        }

                        // A release more than 200 pixels right of the start closes the card. A
                        // drag ending 250 pixels right stops the service; one ending 150 pixels
                        // right only restores the text and icon.
                        if (windowParams.x > startWindowX + 200)
                        {
                            stopSelf();
                        }

                        else{
                            // Undoes the close-mode text and hidden icon shown while dragging
                            // right.
                            messageView.setText(displayText);
                            iconView.setVisibility(View.VISIBLE);
                        }

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        //Setting height and width for dragging popup in x axis
                        windowParams.x = startWindowX + (int) (event.getRawX() - touchStartX);

                        //Dragging right shrinks the width (by at most 400) and shows close text
                        myApp app = (myApp) getApplication();
                        // The value from getScreenSize("w") is the base that close mode subtracts
                        // from.
                        int width = app.getScreenSize("w");
                        // Close mode starts past 50 pixels of rightward travel. While in it, the
                        // vertical position is not updated.
                        if (windowParams.x > startWindowX + 50){

                            if (event.getRawX() - touchStartX < 400){
                                // Width shrinks by the horizontal travel; with a base of 1080, a
                                // 120 pixel drag gives 960.
                                windowParams.width = width - Math.round(event.getRawX() - touchStartX);
                                try {
                                    messageView.setText("Drag To Close");
                                }
                                catch (Exception e){}
                            }
                            else{
                                // At 400 pixels of travel or more the shrink stops. With a base of
                                // 1080 the width stays 680 and the text reads "Close".
                                windowParams.width = width - 400;
                                try {
                                    messageView.setText("Close");
                                }
                                catch (Exception e){}
                            }
                            try {
                                iconView.setVisibility(View.INVISIBLE);
                            }
                            catch (Exception e){}
                        }
                        else
                        {
                            // Outside close mode the card follows vertical travel; start y 100 and
                            // a finger moved 30 up gives 70.
                            windowParams.y = startWindowY + (int) (event.getRawY() - touchStartY);
                        }

                        //Update position of view in screen
                        try {
                            // A failed layout update stops the service, which removes the card
                            // through onDestroy.
                            windowManager.updateViewLayout(rootLayout, windowParams);
                        } catch (Exception e) {
                            Log.v("Missed Calls","Window Manager Error: " + e.toString());
                            e.printStackTrace();
                            stopSelf();

                        }
                        return true;
                }

                return false;
            }
        });

        //Message TextView
        messageView = new TextView(this);
        // White text for dark mode, switched to black when colorMode holds the light value.
        messageView.setTextColor(getResources().getColor(R.color.white));
        if (colorMode == 0xf4eeeeee){
            messageView.setTextColor(getResources().getColor(R.color.black));
        }
        messageView.setTextSize(22);
        messageView.setPadding(app.dpToPixels(24f), app.dpToPixels(8f), app.dpToPixels(8f), app.dpToPixels(8f));
        // This placeholder stays until lookupTask replaces it with the result.
        messageView.setText("Searching..");
        infoRow.addView(messageView);

        // The final tree is rootLayout holding cardLayout, which holds infoRow with the icon
        // followed by the message text.
        rootLayout.addView(cardLayout);
        cardLayout.addView(infoRow);


        // Put our view into windowManager.
        try{
            // The root gets windowParams both as its own layout params and as the window's. A
            // failed add is only logged, and the lookup still starts.
            windowManager.addView(rootLayout, windowParams);
            Log.v("Missed Calls","added view");
        }catch(Exception e)
        {
            Log.v("Missed Calls","Error adding CallerID view to windowmanager");
        }

        // Send our search parameters to a new searching thread for processing, as each call
        // needs its own.
        new Thread(searchThread).start();

    }

    /**
     * Teardown used by the stop mode, an empty lookup and a failed layout update: it removes the
     * card, drops the foreground notification and stops the service. An exception ends the
     * sequence early, so a failed removeView skips stopForeground and stopSelf.
     */
    public void hideOverlay(){
        try{
            if (rootLayout != null){
                windowManager.removeView(rootLayout);
            }
            stopForeground(true);

            stopSelf();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler's thread after searchThread stores lookupResponse, and parses the name,
     * city and state out of tagged text. For the name Jane Doe, city Springfield and state IL, the
     * text becomes "Jane Doe\nSpringfield IL".
     */
    Runnable lookupTask = new Runnable(){

        @Override
        public void run() {

            myApp app = (myApp) getApplication();

            // Parse out the results
            CallerIDService.this.callerName = callData.extractBetween(CallerIDService.this.lookupResponse, "<name>", "</name>").trim();
            // The lookup text escapes apostrophes as &#39;, so they are turned back into ' for
            // display.
            CallerIDService.this.callerName = CallerIDService.this.callerName.replace("&#39;", "'");
            String callerCity = callData.extractBetween(CallerIDService.this.lookupResponse, "<city>", "</city>").trim();
            String callerState = callData.extractBetween(CallerIDService.this.lookupResponse, "<state>", "</state>").trim();

            if (callerState.equals("")){
                try{
                    // With no state in the response, the state is derived from the number. A
                    // failure is logged and the state stays empty.
                    callerState = app.getRegionForNumber(phoneNumber, 2);
                }catch(Exception e){
                    Log.v("Missed Calls","Error when getting state for number " + phoneNumber);
                }
            }

            //show caller name
            if (!CallerIDService.this.callerName.equals(""))
            {
                if (CallerIDService.this.callerName.length() > 20)
                {
                    // Names longer than 20 characters are cut to their first 20.
                    CallerIDService.this.callerName = CallerIDService.this.callerName.substring(0, 20);
                }
                CallerIDService.this.displayText = CallerIDService.this.callerName + "\n";
            }
            else{
                // An empty name starts teardown, but the method carries on, so city and state may
                // still be appended and set on the view.
                hideOverlay();
                Log.v("Missed Calls", "Caller ID Service stopped, no results found.");
            }

            //Add city and state
            if (!callerCity.trim().equals("")){
                CallerIDService.this.displayText = CallerIDService.this.displayText + callerCity.trim() + " ";
            }
            if (callerState.trim() != ""){
                CallerIDService.this.displayText = CallerIDService.this.displayText + callerState.trim();
            }

            // Trimming drops the trailing newline or space left when later parts are empty, so a
            // name-only result shows no blank second line.
            displayText = displayText.trim();



            // Show in the view
            CallerIDService.this.messageView.setText(displayText);
            // Hide view if no results found
            if (displayText.equals("")){
                // An empty final text tears the card down; otherwise infoRow is made visible.
                hideOverlay();
            }
            else{
                infoRow.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Used only as a Runnable. showOverlay wraps it in a new Thread each call, so its run executes
     * on that new thread, and this Thread object is never started itself.
     */
    private Thread searchThread = new Thread() {
        public void run() {
            myApp app = (myApp) getApplication();
            Log.v("Missed Calls", "Searching Source 1 (caller ID)");

            // The lookup blocks here, off the main thread. Its result is handed over by posting
            // lookupTask, which does all the view work.
            lookupResponse = app.lookupCaller(phoneNumber);
            handler.post(lookupTask);
        }
    };

    /**
     * Binding is not supported; the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android O and later, a channel is created and the service moves to the foreground
        // with notification id 1 before the intent is read, even for stop requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID ="my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Caller ID Service",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);


            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.faq)
                    .setContentTitle("Reverse Lookup Caller ID")
                    .setContentText("Reverse Lookup Caller ID Service is active")
                    .build();
            startForeground(1, notification);
        }

        try
        {
            // The phoneNum extra holds the number, and a mode of "stop" tears down the overlay
            // without showing a new one. A null intent, which a sticky restart can deliver, throws
            // here and is caught, leaving the number empty.
            if (intent.hasExtra("phoneNum") == true){
                phoneNumber = (String) intent.getExtras().get("phoneNum");
            }
            else{
                phoneNumber = "";
            }

            if (intent.hasExtra("mode") == true){
                Object mode = intent.getExtras().get("mode");
                if (mode.equals("stop")){
                    hideOverlay();
                    return START_STICKY;
                }
            }
        }
        catch(Exception e){
            Log.v("Missed Calls", "Error starting up CallerID Server, setting number to nothing");
            Log.v("Missed Calls", e.getMessage().toString());
            phoneNumber = "";
        }

        Log.v("Missed Calls", "phoneNum from onStartCommand: " + phoneNumber);

        try{
            // A leading +1 is dropped from numbers longer than 10 characters, so "+15551234567"
            // becomes "5551234567". replace removes every "+1" in the string, not only the first.
            if (phoneNumber.startsWith("+1") && phoneNumber.length() > 10){
                phoneNumber = phoneNumber.replace("+1", "");
            }
            // Exceptions from showOverlay are swallowed, and the service still returns
            // START_STICKY.
            showOverlay(phoneNumber);
        }catch(Exception e){

        }

        return START_STICKY;

    }

    @Override
    public void onCreate(){
        super.onCreate();
        Log.v("Missed Calls", "CallerIDService started");

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // Removing the card here covers stops that skip hideOverlay, such as the stopSelf
            // calls in the drag listener.
            if (rootLayout != null) {
                windowManager.removeView(rootLayout);

                stopForeground(true);
                stopSelf();
            }
        }
        catch(Exception e){
            e.printStackTrace();

        }
    }
}
