/*
 * Takes text shared in with ACTION_SEND or ACTION_PROCESS_TEXT and pulls ten-digit numbers out of
 * it. Each number is shown as a row in the incomingText layout. handleSharedText fills
 * phoneNumbers and areaCode and gives each row a view id from which onRowTouch later recovers the
 * row's index. A touch paints a pressed highlight built by makePressedDrawable from the colour
 * worked out in applyTheme. Releasing the touch opens callData with that number when a network is
 * connected. With exactly one number found, callData is also opened at once.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


public class Incoming extends AppCompatActivity {
    int themeId = R.style.MyTheme;
    int themeVariant = 1;
    /**
     * Drawable used to restore a row's background after a touch; applyTheme switches it between
     * the dark and light versions.
     */
    int rowBackground = R.drawable.mainlist_background;
    int cardBackground = R.drawable.cardbg_dark;
    /**
     * Set by applyTheme as "#RRGGBB" for makePressedDrawable.
     */
    String highlightColor = "";
    /**
     * 1 while a row is pressed, 0 otherwise; onRowTouch picks the row's background from it.
     */
    int touchState = 0;
    String selectedNumber = "";
    int accentColor;
    boolean lookupInProgress = false;
    /**
     * Indexed by row number; onRowTouch recovers that number from the touched view's id.
     */
    String[] phoneNumbers;
    /**
     * 0 means no default area code is set in preferences.
     */
    int areaCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final myApp app = ((myApp) getApplication());
        themeId = app.getThemeStyle();
        themeVariant = app.getThemeMode();
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming);
        applyThemeMode();
        // A themeVariant above 50 selects the light drawables.
        if (themeVariant > 50) {
            rowBackground = R.drawable.mainlist_background_light;
            cardBackground = R.drawable.cardbg_light;
        }
        final int sdk = Build.VERSION.SDK_INT;

        if (themeVariant > 50) {
            rowBackground = R.drawable.mainlist_background_light;
            cardBackground = R.drawable.cardbg_light;
        }

        if(sdk == Build.VERSION_CODES.KITKAT)
        {
            View kitKatPadding = findViewById(R.id.kitKatPadding);
            kitKatPadding.setVisibility(View.VISIBLE);

        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_incoming);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Incoming Data");
        getSupportActionBar().setHomeButtonEnabled(true);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Both share and process-text intents are accepted, but only with a text/plain type.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent);
            }
        }
        if (Intent.ACTION_PROCESS_TEXT.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void applyThemeMode() {
        if (themeVariant > 50) applyTheme(true);
        else applyTheme(false);

    }

    void applyTheme(boolean isLight) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        accentColor = typedValue.data;
        // The alpha byte is masked off, so 0xFF3F51B5 gives "#3F51B5".
        String hexColor = String.format("#%06X", (accentColor & 0x00FFFFFF));
        highlightColor = hexColor;
        if (isLight) {
            rowBackground = R.drawable.mainlist_background_light;
            cardBackground = R.drawable.cardbg_light;
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_incoming);
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        } else {
            rowBackground = R.drawable.mainlist_background;
            cardBackground = R.drawable.cardbg_dark;
        }
    }

    /**
     * Reads EXTRA_TEXT and falls back to EXTRA_PROCESS_TEXT. If neither is present, the fallback
     * throws, an error toast is shown and parsing goes on with an empty string.
     */
    void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText == null || sharedText.equals("")) {
            try {
                sharedText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
            } catch (Exception e) {
                sharedText = "";
                Toast errorToast = Toast.makeText(Incoming.this, "Sorry, an unexpected error occured. Please contact us if this persists.", Toast.LENGTH_LONG);
                errorToast.show();
            }
        }


        if (sharedText != null) {
            // Joins "(555) 123-4567" into a single token, "(555)123-4567", before the text is
            // split on spaces.
            String filteredText = sharedText.replace(") ", ")");
            // Line breaks, "x" and "ext" become spaces, so an extension is split off into a token
            // of its own.
            String trimmedText = filteredText.replace("\n", " ").replace("x", " ").replace("ext", " ");
            String[] textElements = trimmedText.split(" ");
            String cleanedData = "";
            int numberCount = 0;
            for (int t = 0; t < textElements.length; t++) {
                String temporary = textElements[t];
                // Separators are stripped, so "(555)123-4567," becomes "5551234567". A token counts
                // only if it starts with ten digits. Tokens already contained in the collected
                // string, including any substring of an earlier number, are skipped.
                String temp = temporary.replace("-", "").replace("(", "").replace(")", "").replace(";", "").replace(".", "").replace(",", "");
                // replaceAll puts MATCH in front of every ten-digit run. startsWith then checks
                // that the token begins with one. "5551234567" passes, "a5551234567" does not, and
                // an eleven-digit "15551234567" passes on its first ten digits.
                String tempreg = temp.replaceAll("\\d{10}", "MATCH$0");
                if (tempreg.startsWith("MATCH") == true && !cleanedData.contains(temp)) {
                    cleanedData += temp + ",";
                    numberCount++;
                }
            }
            // With nothing collected this yields a single empty string. numberCount stays 0 in
            // that case, so the loop below does not run.
            phoneNumbers = cleanedData.split(",");
            TextView buttonTitle = (TextView) findViewById(R.id.incomingTextDialog);
            //Add default area code
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String defaultArea = sp.getString("defaultArea", "");
            // An empty preference gives 0, the value onRowTouch treats as "no area code".
            areaCode = Integer.parseInt((!defaultArea.equals("")) ? defaultArea : "0");

            if (numberCount >= 1) {
                for (int count = 0; count < phoneNumbers.length; count++) {
                    String dialogTitle = "Multiple phone numbers were found in your imported data. Please select the one you'd like to lookup";
                    buttonTitle.setText(dialogTitle);
                    TextView heading = new TextView(this);
                    // An eleven-digit number starting with 1 loses that 1, so "15551234567"
                    // becomes "5551234567".
                    if (phoneNumbers[count].length() > 10) {
                        if (phoneNumbers[count].startsWith("1")) {

                            phoneNumbers[count] = phoneNumbers[count].replaceFirst("1", "");
                        }
                    }
                    // Displays the first ten digits as 555-123-4567, which needs at least ten
                    // characters.
                    String value = phoneNumbers[count].substring(0, 3) + "-" + phoneNumbers[count].substring(3, 6) + "-" + phoneNumbers[count].substring(6, 10);
                    heading.setText(value);
                    heading.setTextSize(18);
                    heading.setTextColor(Color.GRAY);
                    heading.setGravity(Gravity.CENTER_VERTICAL);

                    TextView subHeading = new TextView(this);
                    subHeading.setText("Imported from another application.");
                    subHeading.setTextSize(12);
                    subHeading.setTextColor(Color.GRAY);

                    //Row Height
                    int dividerCount = 12;
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // The screen height is split into 12 rows. For example, 1920 px gives 160 px
                    // rows.
                    float rowHeight = metrics.heightPixels / dividerCount;

                    LinearLayout mainRow = new LinearLayout(this);
                    mainRow.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.WRAP_CONTENT));
                    mainRow.setOrientation(LinearLayout.HORIZONTAL);
                    mainRow.setGravity(Gravity.CENTER_VERTICAL);
                    mainRow.setBackgroundColor(getResources().getColor(R.color.lightBG));
                    mainRow.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(rowBackground));
                    // The outer row's id is its index. onRowTouch looks it up again with
                    // findViewById.
                    mainRow.setId(count);

                    LinearLayout subRow = new LinearLayout(this);
                    subRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(rowHeight)));
                    subRow.setOrientation(LinearLayout.HORIZONTAL);
                    subRow.setGravity(Gravity.CENTER_VERTICAL);
                    subRow.setClickable(true);
                    subRow.setFocusableInTouchMode(true);
                    subRow.setFocusable(true);
                    registerForContextMenu(subRow);
                    subRow.setPadding(10, 0, 10, 10);
                    subRow.setWeightSum(10);
                    // The inner row's id is "111" followed by the index, so row 2 gets 1112.
                    // onRowTouch removes the first "111" to get 2 back, and row 11 gets 11111,
                    // which also maps back to 11.
                    subRow.setId(Integer.parseInt("111" + count));

                    LinearLayout textLayout = new LinearLayout(this);
                    textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
                    textLayout.setOrientation(LinearLayout.VERTICAL);
                    textLayout.setGravity(Gravity.CENTER);
                    textLayout.setPadding(32, 0, 0, 0);

                    //Image
                    float density = metrics.density;
                    // Density is truncated before the multiply, so 2.625 gives 2 and a padding of
                    // 24 px.
                    int imagePadding = ((int) density) * 12;

                    LinearLayout imageLayout = new LinearLayout(this);
                    imageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    imageLayout.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    imageLayout.setOrientation(LinearLayout.VERTICAL);
                    imageLayout.setGravity(Gravity.CENTER);

                    //Actual Image
                    ImageView callActionImage = new ImageView(this);
                    callActionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    callActionImage.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.MATCH_PARENT));
                    callActionImage.setImageResource(R.drawable.imported);
                    callActionImage.setAdjustViewBounds(true);

                    // The field is overwritten for each row. onRowTouch uses its own local taken
                    // from phoneNumbers instead.
                    selectedNumber = phoneNumbers[count];


                    subRow.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            openContextMenu(v);
                            return true;
                        }
                    });

                    subRow.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            onRowTouch(view, motionEvent);
                            // Returning false leaves the event unconsumed, so the long-click
                            // listener still receives it.
                            return false;
                        }
                    });

                    //Add To Views
                    textLayout.addView(heading);
                    textLayout.addView(subHeading);
                    imageLayout.addView(callActionImage);
                    subRow.addView(imageLayout);
                    subRow.addView(textLayout);
                    mainRow.addView(subRow);
                    LinearLayout _incomingText = (LinearLayout) findViewById(R.id.incomingText);
                    _incomingText.addView(mainRow);
                }
                // With one number, callData opens at once in a new task. The single row is still
                // built for when the user comes back.
                if (numberCount == 1) {
                    String dialogTitle = "One phone number found in your imported data.";
                    buttonTitle.setText(dialogTitle);
                    Intent callData = new Intent(this, callData.class);
                    callData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callData.putExtra("phoneNum", phoneNumbers[0]);
                    startActivity(callData);
                }
            } else if (numberCount == 0) {
                String dialogTitle = "No phone numbers were found in your imported data. Please try again.";
                buttonTitle.setText(dialogTitle);
            }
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
     * Works out the touch action by searching the MotionEvent's string form for its action name or
     * code. It then looks the number up in phoneNumbers using the index taken from the view id.
     */
    public void onRowTouch(View view, MotionEvent event) {
        String eventString = "" + event;
        String id = ("" + view.getId()).replaceFirst("111", "");
        String selectedNumber = phoneNumbers[Integer.parseInt(id)];
        if (eventString.indexOf("ACTION_DOWN") >= 0 || eventString.indexOf("action=0") >= 0) {//ACTION_DOWN = 0
            touchState = 1;
        }
        if (eventString.indexOf("ACTION_CANCEL") >= 0) {
            touchState = 0;
        }

        if (eventString.indexOf("ACTION_UP") >= 0 || eventString.indexOf("action=1") >= 0) {//ACTION_UP = 1
            if (lookupInProgress == false) {
                touchState = 0;
                // Defaults to DISCONNECTED when there is no connectivity service or no active
                // network, so no lookup starts.
                NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null && cm.getActiveNetworkInfo() != null) {
                    state = cm.getActiveNetworkInfo().getState();
                }
                if (state == NetworkInfo.State.CONNECTED) {
                    Intent intentLookup = new Intent(this, callData.class);
                    String cleanedPhoneNumber = "";
                    cleanedPhoneNumber = selectedNumber.replace("+", "").replace("@", "");
                    // Numbers of ten or more characters are used as they are. Shorter ones get the
                    // stored area code put in front, so area code 555 with "1234567" gives
                    // "5551234567".
                    if (cleanedPhoneNumber.length() >= 10) {
                        intentLookup.putExtra("phoneNum", cleanedPhoneNumber);
                        startActivity(intentLookup);
                    } else {
                        if (areaCode == 0) {
                            Toast setArea = Toast.makeText(this, "Please set your local area code on the preference screen.", Toast.LENGTH_LONG);
                            setArea.show();
                        } else {
                            String newNumber = cleanedPhoneNumber.replace(cleanedPhoneNumber, areaCode + cleanedPhoneNumber);
                            intentLookup.putExtra("phoneNum", newNumber);
                            startActivity(intentLookup);
                        }
                    }
                } else {
                    CharSequence text = "Sorry, Reverse Lookup requires a data connection.";
                    Toast errorToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
                    errorToast.show();

                }
            }
        }
        // While pressed, the row shows a state list that paints highlightColor in the pressed
        // state and transparent otherwise.
        if (touchState == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(makePressedDrawable(highlightColor, "#00ffffff"));
            } else {
                view.setBackgroundDrawable(makePressedDrawable(highlightColor, "#00ffffff"));

            }

        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            // The stripped id equals the outer row's id, so both lookups return the same mainRow,
            // and its themed background is put back.
            LinearLayout subLayout = (LinearLayout) findViewById(Integer.parseInt(id));
            subLayout.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout row = (LinearLayout) findViewById(Integer.parseInt(id));
            row.setBackgroundDrawable(getResources().getDrawable(rowBackground));
        }
    }

    /**
     * Builds two 1×1 bitmaps, one in each colour, which a BitmapDrawable stretches to fill the
     * view. Color.parseColor throws IllegalArgumentException if either string is not a valid
     * colour.
     */
    public static StateListDrawable makePressedDrawable(String pressedColor, String defaultColor) {

        final Rect bounds = new Rect(0, 0, 1, 1);
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        int pColor = Color.parseColor(pressedColor);
        Paint paint = new Paint();
        paint.setColor(pColor);

        RectF rect = new RectF();
        canvas.drawRect(bounds, paint);
        rect.round(bounds);

        final Rect bounds2 = new Rect(0, 0, 1, 1);
        Bitmap bitmap2 = Bitmap.createBitmap(bounds2.width(), bounds2.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas2 = new Canvas(bitmap2);

        int dColor = Color.parseColor(defaultColor);
        Paint paint2 = new Paint();
        paint2.setColor(dColor);

        canvas2.drawRect(bounds2, paint2);

        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(bitmap));

        // A StateListDrawable uses the first state that matches, so the wildcard has to be added
        // after the pressed state or it would hide it.
        d.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap2));
        return d;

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
}
