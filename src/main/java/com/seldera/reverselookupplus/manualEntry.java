/*
 * Lets the user type a phone number and start a lookup for it in callData. onCreate applies the
 * stored theme and styles the card and the Go button. It also wires the keyboard Done action to
 * the button. The button's listener checks for an active connection and a length of at least 10,
 * then starts callData with the number in the phoneNum extra.
 */
package com.seldera.reverselookupplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class manualEntry extends AppCompatActivity {

	int backgroundRes = R.drawable.mainlist_background;
	int cardRes = R.drawable.cardbg_dark;
	int themeResId = R.style.MyTheme;
	int textColor = Color.WHITE;
	int themeMode = 1;
	/**
	 * Holds the theme's colorPrimary, resolved in onCreate after setTheme, and used as the Go
	 * button's text color while it is pressed.
	 */
	int accentColor;

	void applyLightTheme() {
		backgroundRes = R.drawable.mainlist_background_light;
		cardRes = R.drawable.cardbg_light;
		// The light scheme changes the card drawable and the button text color together.
		textColor = -10066330;
	}

	/**
	 * Only modes above 50 change the defaults; otherwise the dark card and white textColor stay.
	 */
	void applyThemeIfNeeded() {
		if (themeMode > 50) {
			applyLightTheme();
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

	private Button goButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		myApp ap = ((myApp) getApplication());
		themeResId = ap.getThemeStyle();
		themeMode = ap.getThemeMode();
		setTheme(themeResId);
		super.onCreate(savedInstanceState);
		TypedValue typedValue = new TypedValue();
		Theme theme = getTheme();
		// Resolved after setTheme and super.onCreate, so the color comes from the style set just
		// above.
		theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
		accentColor = typedValue.data;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		if (android.os.Build.VERSION.SDK_INT >= 0) {
			setContentView(R.layout.manual);
			// This must follow the theme mode read above, because it decides the cardRes and
			// textColor used on the next lines.
			applyThemeIfNeeded();
			LinearLayout main = (LinearLayout) findViewById(R.id.ll2);
			main.setBackgroundResource(cardRes);
			Button btn = (Button) findViewById(R.id.goButton);
			int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, // pressed
					new int[] { android.R.attr.state_enabled } // enabled
			};

			// The colors pair by position with states: accentColor while pressed, textColor for an
			// enabled button that is not pressed.
			int[] colors = new int[] { accentColor, textColor };
			ColorStateList stateList = new ColorStateList(states, colors);
			btn.setTextColor(stateList);
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
				findViewById(R.id.kitKatPadding).setVisibility(View.VISIBLE);
			}

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_manual);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("Manual Entry");
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		EditText phoneNumberInput = (EditText) findViewById(R.id.phoneNumber);

		phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done goes through the same checks as tapping Go. goButton is assigned
				// further down in onCreate, which finishes before any key event can arrive.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// This is executed if user presses 'Done' button on keyboard
					goButton.performClick();
					return true;
				}
				return false;
			}
		});

		goButton = (Button) findViewById(R.id.goButton);
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts as DISCONNECTED, so a missing ConnectivityManager and no active network
				// both lead to the no-connection toast.
				NetworkInfo.State dataConnected = NetworkInfo.State.DISCONNECTED;
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connMgr != null && connMgr.getActiveNetworkInfo() != null) {
					dataConnected = connMgr.getActiveNetworkInfo().getState();
				}
				if (dataConnected == NetworkInfo.State.CONNECTED) {
					String phoneNumber = ((EditText) findViewById(R.id.phoneNumber)).getText().toString();
					// Only the length is checked: "555-1234" (8 characters) is refused, while any
					// text of 10 or more characters, digits or not, is passed on.
					if (phoneNumber.length() < 10) {
						Toast.makeText(manualEntry.this, "You must enter a 10 digit phone number.", Toast.LENGTH_SHORT).show();
					}
					else {
						Intent launchActivity = new Intent(manualEntry.this, callData.class);
						// callData receives the raw text, without trimming or dashing.
						launchActivity.putExtra("phoneNum", phoneNumber);
						startActivity(launchActivity);
					}
				}
				else {
					Toast.makeText(manualEntry.this, "Sorry, Reverse Lookup requires a data connection", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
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
}
