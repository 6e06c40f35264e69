/*
 * Offers buttons that open a web search for one phone number in Google, Bing or DuckDuckGo.
 * newInstance stores the number in the arguments, and onCreateView reads it, applies the app's
 * theme, inflates the layout and attaches one click listener per engine. Each listener builds a
 * query URL from the URL-encoded number and hands it to the system in an ACTION_VIEW intent. The
 * single googlePref setting decides, for all three buttons, whether the number is first turned
 * into dashed groups by dashedNumber.
 */
package com.seldera.reverselookupplus;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchFragment extends Fragment {

/**
 * Keeps the number in the arguments, so each SearchFragment searches its own number, also when
 * recreated.
 */
public static SearchFragment newInstance(String phone){
    SearchFragment sf = new SearchFragment();
    Bundle args = new Bundle();
    args.putString("phoneNumber", phone);
    sf.setArguments(args);
    return sf;
}

/**
 * A number of at least 10 characters as dashed groups, e.g. "5551234567" becomes "555-123-4567";
 * anything after the tenth character is dropped. A shorter number is returned as it is.
 */
static String dashedNumber(String number) {
    // For example "15551234567" gives "155-512-3456" and drops the final 7. A null number would
    // throw here, so each caller checks for null first.
    return number.length() < 10 ? number : number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6, 10);
}

/**
 * Read from the arguments in onCreateView.
 */
public String phoneNumber;
int listBackground = R.drawable.mainlist_background;
int cardBackground = R.drawable.cardbg_dark;
/**
 * themeResource and themeMode keep these defaults until onCreateView replaces them with the app's
 * stored values.
 */
int themeResource = R.style.MyTheme;
int themeMode = 1;

/**
 * Tints the three icons and sets the button and card backgrounds. Only the light scheme changes
 * iconColor from white and swaps to the light drawables.
 */
void applyColorScheme(boolean light, View container) {
    // These are the dark-scheme defaults; the light branch replaces all three values together.
    int iconColor = Color.WHITE;
    int linBg = R.drawable.action_list_background;
    int cardBg = R.drawable.cardbg_dark;
    if (light) {
        iconColor = -10066330;
        linBg = R.drawable.action_list_background_light;
        cardBg = R.drawable.cardbg_light;
    }
    // Each findViewById result is cast and used directly. The view passed in must therefore
    // contain all three icons, both buttons and the card, or this method throws.
    ImageView icon1 = ((ImageView) container.findViewById(R.id.searchFragIcon1));
    Drawable iconDrawable1 = icon1.getDrawable();
    // MULTIPLY with white leaves the icon colors as drawn, so only the light scheme visibly tints
    // them.
    iconDrawable1.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

    ImageView icon2 = ((ImageView) container.findViewById(R.id.searchFragIcon2));
    Drawable iconDrawable2 = icon2.getDrawable();
    iconDrawable2.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

    ImageView icon3 = ((ImageView) container.findViewById(R.id.searchFragIcon3));
    Drawable iconDrawable3 = icon3.getDrawable();
    iconDrawable3.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

    // Only the Google and Bing buttons get the list background; the DuckDuckGo button keeps
    // whatever its layout sets.
    LinearLayout googleButton = ((LinearLayout) container.findViewById(R.id.googleButton));
    googleButton.setBackgroundResource(linBg);

    LinearLayout bingButton = ((LinearLayout) container.findViewById(R.id.bingButton));
    bingButton.setBackgroundResource(linBg);

    LinearLayout card = ((LinearLayout) container.findViewById(R.id.searchFragCard));
    card.setBackgroundResource(cardBg);
}

void applyThemeFromSettings(View container) {
    // A theme mode above 50 selects the light scheme; 50 and below, including the default 1, keep
    // the dark one.
    if (themeMode > 50) {
        applyColorScheme(true, container);
    } else {
        applyColorScheme(false, container);
    }
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    myApp ap = ((myApp) getActivity().getApplication());
    // The theme style and mode are read again on each view creation, so a changed setting shows
    // the next time the view is created.
    themeResource = ap.getThemeStyle();
    themeMode = ap.getThemeMode();
    getActivity().setTheme(themeResource);
    super.onCreateView(inflater, container, savedInstanceState);
    // phoneNumber is null if the argument was never set; each click listener checks for this and
    // shows a toast instead of searching.
    phoneNumber = getArguments().getString("phoneNumber");
    View v = inflater.inflate(R.layout.frag_search, container, false);
    // Colors go onto the freshly inflated view before it is returned, because applyColorScheme
    // looks up views inside v, not the fragment's own view.
    applyThemeFromSettings(v);
    ((LinearLayout) v.findViewById(R.id.googleButton)).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View mainView) {

            // With googlePref on, a number of ten or more characters is sent as dashed groups;
            // otherwise it is sent exactly as stored.
            if (callData.getBooleanPref("googlePref")) {

                // UTF-8 is a charset every Java platform must support, so the
                // UnsupportedEncodingException catch is not expected to run.
                try {
                    if (phoneNumber != null) {
                        String url = "http://www.google.com/search?q=";
                        String pn = dashedNumber(phoneNumber);
                        // For example "5551234567" becomes "555-123-4567", which URLEncoder leaves
                        // unchanged because it keeps dashes, so the query is 555-123-4567.
                        url += URLEncoder.encode(pn, "UTF-8");
                        Uri goo = Uri.parse("" + url);
                        // ACTION_VIEW on an http URI lets the system choose a browser;
                        // startActivity throws ActivityNotFoundException if no app can handle it.
                        Intent launchGoogle = new Intent(Intent.ACTION_VIEW, goo);
                        startActivity(launchGoogle);
                    } else {
                        Toast.makeText(getActivity(), "ERROR - no phone number in request - If this persists, please contact Contoso Apps for assistance.", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else {

                String url = "http://www.google.com/search?q=";
                try {
                    if (phoneNumber != null) {
                        // Without googlePref the stored text is encoded as it is, so "+1 555 123
                        // 4567" becomes "%2B1+555+123+4567".
                        url += URLEncoder.encode(phoneNumber, "UTF-8");
                        Uri goo = Uri.parse("" + url);
                        Intent launchGoogle = new Intent(Intent.ACTION_VIEW, goo);
                        startActivity(launchGoogle);
                    } else {
                        Toast.makeText(getActivity(), "Sorry, an unexpected error has occured (ERR_EMPTY_REQUEST). Please contact us if this condition persists.", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    });


    ((LinearLayout) v.findViewById(R.id.bingButton)).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The Bing button also reads the googlePref key, so one setting controls dashing for
            // all three engines.
            if (callData.getBooleanPref("googlePref")) {

                try {
                    if (phoneNumber != null) {
                        String url = "http://www.bing.com/search?q=";
                        String pn = dashedNumber(phoneNumber);
                        url += URLEncoder.encode(pn, "UTF-8");
                        Uri bing = Uri.parse("" + url);
                        Intent launchBing = new Intent(Intent.ACTION_VIEW, bing);
                        startActivity(launchBing);
                    } else {
                        Toast.makeText(getActivity(), "ERROR - no phone number in request - If this persists, please contact Contoso Apps for assistance.", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else {

                String url = "http://www.bing.com/search?q=";
                try {
                    if (phoneNumber != null) {
                        // The raw number is encoded and appended exactly as in the Google button's
                        // plain path.
                        url += URLEncoder.encode(phoneNumber, "UTF-8");
                        Uri bing = Uri.parse("" + url);
                        Intent launchBing = new Intent(Intent.ACTION_VIEW, bing);
                        startActivity(launchBing);
                    } else {
                        Toast.makeText(getActivity(), "Sorry, an unexpected error has occured (ERR_EMPTY_REQUEST). Please contact us if this condition persists.", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    ((LinearLayout) v.findViewById(R.id.ddgButton)).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Same googlePref switch and dashing of 10-character numbers as the other buttons,
            // using the DuckDuckGo query URL.
            if (callData.getBooleanPref("googlePref")) {

                try {
                    if (phoneNumber != null) {
                        // The DuckDuckGo URL uses https, while the Google and Bing URLs use http;
                        // the encoded number is appended after q= in the same way.
                        String url = "https://duckduckgo.com/?q=";
                        String pn = dashedNumber(phoneNumber);
                        url += URLEncoder.encode(pn, "UTF-8");
                        Uri duckDuckGo = Uri.parse("" + url);
                        Intent launchDuckDuckGo = new Intent(Intent.ACTION_VIEW, duckDuckGo);
                        startActivity(launchDuckDuckGo);
                    } else {
                        Toast.makeText(getActivity(), "ERROR - no phone number in request - If this persists, please contact Contoso Apps for assistance.", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else {

                String url = "https://duckduckgo.com/?q=";
                try {
                    if (phoneNumber != null) {
                        url += URLEncoder.encode(phoneNumber, "UTF-8");
                        Uri duckDuckGo = Uri.parse("" + url);
                        Intent launchDuckDuckGo = new Intent(Intent.ACTION_VIEW, duckDuckGo);
                        startActivity(launchDuckDuckGo);
                    } else {
                        Toast.makeText(getActivity(), "Sorry, an unexpected error has occured (ERR_EMPTY_REQUEST). Please contact us if this condition persists.", Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    });
    // Each listener reads phoneNumber when it is clicked, not when it is attached.
    return v;
}


}
