/*
 * A settings screen that puts a toolbar above the preference list. It handles two preferences with
 * inline panels instead of their default behaviour: an area-code editor and a grid of theme colour
 * circles. The theme style and mode come from the application object in onCreate, before any views
 * exist, and the mode also picks the panel background colour. Choosing a theme writes its id to
 * default SharedPreferences under "theme" and restarts the activity with its own intent so the new
 * style is applied. The toolbar's navigation button opens either the calls list or the
 * missed-calls screen, depending on the lastActivity extra.
 */
package com.seldera.reverselookupplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    String[] themeColors;
    String[] themeValues;
    /**
     * Parallel to themeIds: circle i is tinted with themeColorHexes[i], and picking it saves
     * themeIds[i]. Both arrays hold 30 entries.
     */
    String[] themeColorHexes = {"F44336", "2196F3", "FFC107", "F44336", "2196F3", "FFC107",
            "E91E63", "009688", "4CAF50", "E91E63", "009688", "4CAF50",
            "9C27B0", "FF9800", "795548", "9C27B0", "FF9800", "795548",
            "00BCD4", "9E9E9E", "607D8B", "00BCD4", "9E9E9E", "607D8B",
            "8BC34A", "03A9F4", "F06292", "8BC34A", "03A9F4", "F06292"};
    /**
     * Ids above 50 get the light overlay ring in showThemeLayout, and the rest get the dark one.
     */
    String[] themeIds = {"1", "2", "3", "51", "52", "53",
            "4", "5", "6", "54", "55", "56",
            "7", "8", "9", "57", "58", "59",
            "10", "11", "12", "60", "61", "62",
            "13", "14", "15", "63", "64", "65"};
    /**
     * lockedThemeList is built from this array. Empty, it becomes the text "[]", which contains no
     * hex code, so every circle shows as unlocked.
     */
    String[] lockedThemeIds = {};
    String[] bonusThemeIds = {};
    String lockedThemeList;
    int backgroundColor;
    int themeStyle;
    int brightness;

    public Preferences() {
        this.themeColors = this.themeColorHexes;
        this.themeValues = this.themeIds;
        this.lockedThemeList = Arrays.toString(this.lockedThemeIds);
        // Subtracting 0x1000000 from a 24-bit RGB value gives an opaque ARGB int: 0x888888 -
        // 0x1000000 wraps to 0xFF888888. Every colour in this class uses the same idiom.
        this.backgroundColor = Integer.parseInt("888888", 16) - 16777216;
        this.themeStyle = R.style.MyTheme;
        this.brightness = 1;
    }

    /**
     * Applies the style with force set to true and without calling super, so the style chosen in
     * onCreate overrides attributes already in the theme.
     */
    @Override protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        theme.applyStyle(resid, true);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        final myApp shared = (myApp)getApplication();
        themeStyle = shared.getThemeStyle();
        brightness = shared.getThemeMode();

        // setTheme has to run before super.onCreate so the preference views are inflated with the
        // chosen style.
        this.setTheme(themeStyle);
        // The mode value is compared with 50: above it the panels get a light grey background,
        // otherwise a dark one.
        if(brightness > 50) {
            backgroundColor = Integer.parseInt("DDDDDD", 16) - 16777216;
        } else {
            backgroundColor = Integer.parseInt("404040", 16) - 16777216;
        }

        super.onCreate(savedInstanceState);
    }

    public Drawable scaleDrawable(Drawable img, float  scale) {
        // Only bitmap drawables are resized; anything else, or null, comes back unchanged. With
        // scale 0.6 a 100x100 intrinsic image becomes 60x60, without filtering.
        if (img != null && img instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
            Bitmap d = Bitmap.createScaledBitmap(bitmap, Math.round(img.getIntrinsicWidth() * scale), Math.round(img.getIntrinsicHeight() * scale), false);
            return new BitmapDrawable(getResources(), d);
        }
        return img;
    }

    public void hideThemeLayout() {
        // Clearing the children matters because showThemeLayout only builds the grid when the
        // layout is empty.
        final LinearLayout themeLayout = (LinearLayout) this.findViewById(R.id.theme_layout);
        themeLayout.removeAllViews();
        themeLayout.setVisibility(LinearLayout.GONE);
    }

    public void showThemeLayout() {
        final LinearLayout themeLayout = (LinearLayout) this.findViewById(R.id.theme_layout);
        int defaultview = Integer.parseInt("303030", 16) - 16777216;
        int overlayview = Integer.parseInt("EEEEEE", 16) - 16777216;
        // Six circles per row, or four on screens narrower than 360dp. With 30 themes that gives 5
        // full rows, or 7 rows of four and a last row of two.
        int columns = 6;

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;

        if (dpWidth < 360) {
            columns = 4;
        }

        // Guard so that repeated calls do not add a second copy of the grid.
        if (themeLayout.getChildCount() == 0) {
            themeLayout.setVisibility(LinearLayout.VISIBLE);
            LinearLayout row = new LinearLayout(this);
            int c = 0;
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            for (int i = 0; i < themeColors.length; i++) {
                c++;
                int color = Integer.parseInt(themeColors[i], 16) - 16777216;
                LinearLayout column = new LinearLayout(this);
                column.setOrientation(LinearLayout.VERTICAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                final LinearLayout themeClickable = new LinearLayout(this);
                themeClickable.setOrientation(LinearLayout.HORIZONTAL);
                themeClickable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                themeClickable.setPadding(16, 16, 16, 16);
                final int position = i;
                // Read once per circle when the grid is built; a change to this flag while the
                // grid is shown is seen only after a rebuild.
                final boolean bonusUnlocked = PreferenceManager.getDefaultSharedPreferences(Preferences.this).getBoolean("bonusThemesUnlocked", false);
                themeClickable.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A locked theme shakes the panel and closes it when the animation ends,
                        // and nothing is saved.
                        if (lockedThemeList.contains(themeColors[position]) && bonusUnlocked == false) {
                            final Animation shake = AnimationUtils.loadAnimation(Preferences.this, R.anim.squish);
                            LinearLayout themeLayoutWrapper = (LinearLayout) findViewById(R.id.theme_layout_wrapper);
                            themeLayoutWrapper.startAnimation(shake);
                            shake.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    hideThemeLayout();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        } else {
                            SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getBaseContext());
                            SharedPreferences.Editor editor = themePrefs.edit();
                            editor.putString("theme", themeValues[position]);
                            // commit writes synchronously, so the value is stored before the
                            // activity is restarted below.
                            editor.commit();
                            // Restarting with the same intent keeps its extras, such as
                            // lastActivity, for the new instance, whose onCreate applies the theme
                            // again.
                            Intent i = getIntent();
                            finish();
                            startActivity(i);

                        }
                    }
                });

                ImageView background = new ImageView(this);
                background.setImageDrawable(scaleDrawable(getResources().getDrawable(R.drawable.themecircle), 0.6f));
                background.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // mutate gives this view its own drawable state, so the multiply tint does not
                // spread to other circles loaded from the same resource.
                background.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                // Locked circles are drawn at alpha 100 out of 255 so they look faded.
                if (lockedThemeList.contains(themeColors[i]) && bonusUnlocked == false) {
                    background.getDrawable().mutate().setAlpha(100);
                }
                background.setPadding(0, 0, 0, 0);
                themeClickable.addView(background);

                ImageView overlay = new ImageView(this);
                overlay.setImageDrawable(scaleDrawable(getResources().getDrawable(R.drawable.themecircle2), 0.6f));
                overlay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                overlay.setPadding(0, 0, 0, 0);
                if (Integer.parseInt(themeValues[i]) <= 50) {
                    overlay.getDrawable().mutate().setColorFilter(defaultview, PorterDuff.Mode.MULTIPLY);
                } else {
                    overlay.getDrawable().mutate().setColorFilter(overlayview, PorterDuff.Mode.MULTIPLY);
                }
                if (lockedThemeList.contains(themeColors[i]) && bonusUnlocked == false) {
                    overlay.getDrawable().mutate().setAlpha(100);
                }
                themeClickable.addView(overlay);

                themeLayout.setBackgroundColor(backgroundColor);

                row.addView(themeClickable);

                // A row is attached once it holds the column count, or at the last theme so that a
                // short final row is kept; c then restarts for the new row.
                if (c == columns || i == themeColors.length - 1) {
                    themeLayout.addView(row);
                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    c = 0;
                }
            }
        }

    }

    @Override public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("defaultArea")) {
            final LinearLayout areaCodeLayoutWrapper = (LinearLayout) findViewById(R.id.area_code_layout_wrapper);
            final LinearLayout areaCodeLayout = (LinearLayout) findViewById(R.id.area_code_layout);

            // Toggles the area-code panel; collapsing also sets the inner layout's height to 0,
            // not just hides the wrapper.
            if (areaCodeLayoutWrapper.getVisibility() == LinearLayout.VISIBLE) {
                areaCodeLayoutWrapper.setVisibility(LinearLayout.GONE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                areaCodeLayout.setLayoutParams(layoutParams);
            } else {
                areaCodeLayoutWrapper.setBackgroundColor(backgroundColor);
                areaCodeLayoutWrapper.setVisibility(LinearLayout.VISIBLE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                areaCodeLayout.setLayoutParams(layoutParams);

                // The stored value is a string; the field is prefilled only when the value is
                // neither empty nor "0".
                final String areaCode = String.valueOf(getPreferenceValue("defaultArea"));
                if (areaCode != "" && areaCode != "0") {
                    EditText areaCodeET = (EditText) findViewById(R.id.areaCodeET);
                    areaCodeET.setText(areaCode);
                }

                // Cancel button
                Button areaCodeCancelButton = (Button) findViewById(R.id.areaCodeCancelButton);
                // These listeners are attached again each time the panel opens, replacing the old
                // ones. Cancel restores the value captured at opening and closes the panel without
                // saving.
                areaCodeCancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reset edit text
                        EditText areaCodeET = (EditText) findViewById(R.id.areaCodeET);
                        areaCodeET.setText(areaCode);

                        areaCodeLayoutWrapper.setVisibility(LinearLayout.GONE);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                        areaCodeLayout.setLayoutParams(layoutParams);
                    }

                });
                // Done button
                Button areaCodeOKButton = (Button) findViewById(R.id.areaCodeOKButton);
                areaCodeOKButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        EditText areaCodeET = (EditText) findViewById(R.id.areaCodeET);
                        String newAreaCode = areaCodeET.getText().toString();

                        if (newAreaCode.equals("")) {
                            newAreaCode = "";
                        } else if (Integer.parseInt(newAreaCode) < 100) {
                            Toast toast = Toast.makeText(Preferences.this, newAreaCode + " is an invalid US area code. Please check your typing.", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Only an empty value, "0" or a number of at least 100 is stored and closes
                        // the panel.
                        if (newAreaCode.equals("") || newAreaCode.equals("0") || Integer.parseInt(newAreaCode) > 99) {

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
                            SharedPreferences.Editor applyPrefs = prefs.edit();
                            applyPrefs.putString("defaultArea", newAreaCode);
                            applyPrefs.commit();

                            areaCodeLayoutWrapper.setVisibility(LinearLayout.GONE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            areaCodeLayout.setLayoutParams(layoutParams);
                        }
                    }
                });
            }

        }

        // Toggles the theme grid; closing also hides the plus-one wrapper.
        if (preference.getKey().equals("theme1")) {
            final LinearLayout themeLayout = (LinearLayout) this.findViewById(R.id.theme_layout);

            if (themeLayout.getVisibility() == LinearLayout.VISIBLE) {
                themeLayout.removeAllViews();
                themeLayout.setVisibility(LinearLayout.GONE);
                LinearLayout plusOneLayout = (LinearLayout) this.findViewById(R.id.plus_one_wrapper);
                plusOneLayout.setVisibility(LinearLayout.GONE);
            } else {
                showThemeLayout();
            }
        }
        return true;
    }


    /**
     * Reads the same default SharedPreferences the panels write to; a missing key gives an empty
     * string.
     */
    String getPreferenceValue(String preference) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(
                                            this.getApplicationContext());
        String value = myPrefs.getString(preference, "");
        return value;
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The preferences exist only after this call, so the findPreference lookups below depend
        // on this order.
        addPreferencesFromResource(R.layout.preferences);

        Preference defaultArea = findPreference("defaultArea");
        defaultArea.setOnPreferenceClickListener(this);
        Preference theme = findPreference("theme1");
        theme.setOnPreferenceClickListener(this);


        ListView content;
        Toolbar toolbar;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // create toolbar
            LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);
            root.addView(toolbar, 0);
            // On KitKat an extra padding view is also inserted at index 0, so it ends up above the
            // toolbar.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // create extra padding on KitKat
                View v = LayoutInflater.from(this).inflate(R.layout.prefs_padding, root, false);
                root.addView(v, 0);
            }
        } else {
            // Older versions: the list is taken out of the content frame, the toolbar is added,
            // and the list is put back with top padding equal to the theme's action bar size.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            content = (ListView) root.getChildAt(0);
            root.removeAllViews();
            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);
            root.addView(toolbar);
            int height;
            TypedValue styledAttributes = new TypedValue();
            if(getTheme().resolveAttribute(R.attr.actionBarSize, styledAttributes, true)){
                height = TypedValue.complexToDimensionPixelSize(styledAttributes.data, getResources().getDisplayMetrics());
            } else {
                height = toolbar.getHeight();
            }
            content.setPadding(0, height, 0, 0);
            root.addView(content);
        }


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                String lastActivity = "";

                try {
                    lastActivity = getIntent().getStringExtra("lastActivity");
                } catch (Exception e) {
                }


                Intent intent = null;
                // Defaults to the missed-calls screen. Only "callslist" leads to CallsList; a null
                // or unknown extra keeps the default.
                intent = new Intent(Preferences.this, missedcalls.class);
                if(lastActivity != null) {
                    if (lastActivity.equals("callslist")) {
                        intent = new Intent(Preferences.this, CallsList.class);
                    }
                    if (lastActivity.equals("") || lastActivity.equals("missedcalls")) {
                        intent = new Intent(Preferences.this, missedcalls.class);
                    }
                }

                // The launched screen receives the fromPrefs extra set to true.
                intent.putExtra("fromPrefs", true);
                startActivity(intent);
            }


        });

    }

    /**
     * The lifecycle overrides below only call through to the superclass.
     */
    @Override public void onStart() {
        super.onStart();

    }

    @Override public void onResume() {
        super.onResume();

    }

    @Override public void onStop() {
        super.onStop();

    }

}
