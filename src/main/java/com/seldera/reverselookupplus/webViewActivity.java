/*
 * Displays an HTML page from the app's assets, named by the fileName intent extra, in a WebView
 * with a Back button that closes the activity. With no fileName, or an empty one, the activity
 * finishes right after setting its layout.
 */
package com.seldera.reverselookupplus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class webViewActivity extends AppCompatActivity {

    int themeResId = R.style.MyTheme;
    int themeMode = 1;

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myApp ap = ((myApp) getApplication());
        themeResId = ap.getThemeStyle();
        themeMode = ap.getThemeMode();
        setTheme(themeResId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstlaunch);
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.kitKatPadding).setVisibility(View.VISIBLE);
        }
        Intent intent = getIntent();
        String fileName = intent.getStringExtra("fileName");
        // finish() does not end onCreate, so the else branch is what keeps the WebView setup from
        // running.
        if (fileName == null || fileName.isEmpty()) {
            finish();
        } else {
            // The name is appended to the asset root, so "help.html" loads the file help.html from
            // the app's assets folder.
            String url = "file:///android_asset/" + fileName;
            WebView browser = (WebView) findViewById(R.id.firstLaunch1);
            WebSettings settings = browser.getSettings();
            settings.setJavaScriptEnabled(true);
            browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            browser.loadDataWithBaseURL("file:///android_asset/", fileName, "text/html", "utf-8",
                    null);
            browser.setBackgroundColor(Color.TRANSPARENT);
            // This later load replaces what the call above loaded, so the page shown is the asset
            // file itself.
            browser.loadUrl(url);
            Button backButton = (Button) findViewById(R.id.firstLaunchButton);
            // The layout's button is relabelled BACK and only closes this activity.
            backButton.setText("BACK");
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}
