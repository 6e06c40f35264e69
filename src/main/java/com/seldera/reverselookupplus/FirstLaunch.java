/*
 * Shows the welcome page from the app's assets in a transparent WebView, using the app's chosen
 * theme, and closes itself when its button is pressed.
 */
package com.seldera.reverselookupplus;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class FirstLaunch extends AppCompatActivity {
    int themeId = R.style.MyTheme;
    int themeVariant = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final myApp app = ((myApp) getApplication());
        themeId = app.getThemeStyle();
        themeVariant = app.getThemeMode();
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstlaunch);
        final int sdk = Build.VERSION.SDK_INT;
        // The spacer view is shown only on KitKat.
        if(sdk == Build.VERSION_CODES.KITKAT)
        {
            View kitKatPadding = findViewById(R.id.kitKatPadding);
            kitKatPadding.setVisibility(View.VISIBLE);
        }
        WebView wv = (WebView) findViewById(R.id.firstLaunch1);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // This loads the literal text "welcome.html" as HTML. The loadUrl call below then replaces
        // it with the asset file of that name.
        wv.loadDataWithBaseURL("file:///android_asset/","welcome.html", "text/html", "utf-8", null);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.loadUrl("file:///android_asset/welcome.html");
        Button firstLaunchButton = (Button) findViewById(R.id.firstLaunchButton);
        firstLaunchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
