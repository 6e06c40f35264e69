package com.seldera.reverselookupplus;

import android.content.Intent;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class about extends android.support.v7.app.AppCompatActivity {
    int themeResId = R.style.MyTheme;
    int themeBrightness = 1;

    /**
     * Sets a popup theme only in the light case; otherwise the toolbar keeps the popup theme from
     * its layout. The method must run after setContentView, because it looks the toolbar up.
     */
    void applyPopupTheme(boolean isLightTheme) {
        if (isLightTheme) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_about);
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        }
    }

    void applyToolbarTheme() {
        boolean lightTheme = false;
        if (themeBrightness > 50) lightTheme = true;
        applyPopupTheme(lightTheme);
    }

    /**
     * Up navigation is matched by id. The other items are matched by comparing their title with a
     * string resource, so the menu entries must use exactly those strings.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        if (item.getTitle().equals(getString(R.string.licenseTxt))) {
            // The asset is reloaded with JavaScript off and a transparent background each time the
            // item is chosen, including when the panel is being hidden.
            final WebView webView = (WebView) findViewById(R.id.licenseWeb);
            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(false);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundResource(R.color.transparent);
            webView.loadUrl("file:///android_asset/licenses.html");
            final LinearLayout licenseWrap = (LinearLayout) findViewById(R.id.licenseWrap);
            // Toggle the license panel
            if ( licenseWrap.getVisibility() == View.GONE) {
                webView.setVisibility(View.VISIBLE);
                licenseWrap.setVisibility(View.VISIBLE);
            } else {
                webView.setVisibility(View.GONE);
                licenseWrap.setVisibility(View.GONE);
            }
            return true;
        }
        if (item.getTitle().equals(getString(R.string.welcomeScreen))) {
            Intent firstLaunchIntent;
            // Starts FirstLaunch on top of this screen, so returning from it lands back here.
            firstLaunchIntent = new Intent(this, FirstLaunch.class);
            startActivity(firstLaunchIntent);
            return true;
        }
        // Returning false leaves unmatched items to the default handling.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        myApp MA = (myApp) getApplication();
        themeResId = MA.getThemeStyle();
        themeBrightness = MA.getThemeMode();
        // setTheme has to come before super.onCreate and setContentView to affect the inflated
        // views.
        setTheme(themeResId);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 0) {

            setContentView(R.layout.about);
            applyToolbarTheme();
            // The extra padding view is shown only on API 19; every other version leaves it as the
            // layout defines.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                final View padding = findViewById(R.id.kitKatPadding);
                padding.setVisibility(View.VISIBLE);
            }
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_about);
            // The toolbar must be installed as the action bar before getSupportActionBar() returns
            // it, so the calls below depend on this order.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("About");
            getSupportActionBar().setHomeButtonEnabled(true);

        }
        final Calendar c = Calendar.getInstance();
        final int cy = c.get(Calendar.YEAR);
        TypedValue typedValue = new TypedValue();
        Theme theme = getTheme();
        // The link colour is resolved from colorPrimary of the theme applied above, so links
        // follow the user's chosen style.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        final int color = typedValue.data;
        final TextView ccNotice = (TextView) findViewById(R.id.a4);
        ccNotice.setLinkTextColor(color);
        ccNotice.setText(Html.fromHtml("\u00A9 " + cy + " <a href=\"http://www.appmaker.example\">Example Studio</a>"));
        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
        ccNotice.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView emailNotice = (TextView) findViewById(R.id.a5);
        emailNotice.setLinkTextColor(color);
        emailNotice.setText(Html.fromHtml("<a href=\"mailto:contact@appmaker.example\">contact@appmaker.example</a>"));
        emailNotice.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView vLicense = (TextView) findViewById(R.id.a6);
        vLicense.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        final ImageView gPlusIcon = (ImageView) findViewById(R.id.social1);
        gPlusIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each icon fires an ACTION_VIEW intent for its web address. startActivity throws
                // ActivityNotFoundException if no installed app handles the URI.
                Uri gPlusUri = Uri.parse("https://plus.google.com/+ExampleStudio");
                Intent gPlusIntent = new Intent(Intent.ACTION_VIEW, gPlusUri);
                startActivity(gPlusIntent);
            }
        });
        final ImageView fbIcon = (ImageView) findViewById(R.id.social2);
        fbIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri fbUri = Uri.parse("https://www.facebook.com/ExampleStudio");
                Intent fbIntent = new Intent(Intent.ACTION_VIEW, fbUri);
                startActivity(fbIntent);

            }
        });
        final ImageView twIcon = (ImageView) findViewById(R.id.social3);
        twIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri twUri = Uri.parse("http://twitter.com/ExampleStudio");
                Intent twIntent = new Intent(Intent.ACTION_VIEW, twUri);
                startActivity(twIntent);

            }
        });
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
     * If inflation fails, the error is only logged, and the method still returns true so the menu
     * is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_about, menu);
        } catch (Exception ex) {
            Log.d("Missed Calls", Log.getStackTraceString(ex.getCause().getCause()));
        }
        return true;
    }

}
