/*
 * Shows the FAQ web page in a WebView under a toolbar with an up button. onCreate reads the app's
 * theme style and mode and applies the style before super.onCreate. It then picks the page URL by
 * mode through updateFaqUrl and hides the loading view once the page finishes.
 */
package com.seldera.reverselookupplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class faq extends AppCompatActivity {

	int themeResId = R.style.MyTheme;
	int themeMode = 1;
	String faqUrl = "https://contoso-apps.example/rl_faq.asp";

	void updateFaqUrl() {
		// Modes above 50 add the light theme query parameter so the page matches the app. The URL
		// must be worked out after onCreate has read themeMode, because before that it holds the
		// default 1.
		if (themeMode > 50) {
			faqUrl = "https://contoso-apps.example/rl_faq.asp?theme=light";
		} else {
			faqUrl = "https://contoso-apps.example/rl_faq.asp";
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's up arrow acts like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		myApp ap = ((myApp) getApplication());
		themeResId = ap.getThemeStyle();
		themeMode = ap.getThemeMode();
		// setTheme runs before super.onCreate and setContentView so the chosen style applies to
		// the inflated views.
		setTheme(themeResId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		updateFaqUrl();
		// An extra padding view is shown only on KitKat.
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
			findViewById(R.id.kitKatPadding).setVisibility(View.VISIBLE);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("Frequently Asked Questions");
		getSupportActionBar().setHomeButtonEnabled(true);

		@SuppressWarnings("deprecation")
		WebView faqWebView = (WebView) findViewById(R.id.faqcontainer);
		WebSettings settings = faqWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		faqWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		faqWebView.loadUrl(faqUrl);
		// onPageFinished hides the loading indicator. It can fire for each page loaded in this
		// WebView, including followed links, and hiding an already hidden view changes nothing.
		faqWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.faqLoading).setVisibility(View.GONE);
			}
		});
	}

}
