/*
 * Shows a card of web-search actions for one phone number, and each action opens a search engine's
 * results page through a view intent. newInstance stores the number in the fragment's arguments.
 * onCreateView then reads the theme style and mode from the application, applies them to the
 * activity and inflates the layout. It recolors the layout through tweakTheme and setThemeColors,
 * and wires three click listeners that share the phoneNum field. Each listener reads the
 * "googlePref" flag when it is clicked. When the flag is set, the number goes through
 * SearchFragment.dashedNumber before URL encoding. A null number shows a toast instead of
 * launching anything.
 */
package com.seldera.reverselookupplus;

import android.content.Intent;
import android.graphics.PorterDuff;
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

public class MySearchFragment extends Fragment {
    /**
     * Filled from the arguments in onCreateView and read by the click listeners when they fire, so
     * a click uses the value from the most recent onCreateView.
     */
    public String phoneNum;
    int listBGdrawable = R.drawable.mainlist_background;
    int cardBGdrawable = R.drawable.cardbg_dark;
    /**
     * Default style, replaced by the application's style in onCreateView before it is applied.
     */
    int themeChoice = R.style.MyTheme;
    /**
     * Default mode of 1 falls at or below the threshold of 50 in tweakTheme, so it selects the
     * dark colors; onCreateView overwrites it before tweakTheme runs.
     */
    int themeInt = 1;


    // Creates the fragment and stores the number to search for in its arguments
    public static MySearchFragment newInstance(String incomingPhoneNum) {
        MySearchFragment frag = new MySearchFragment();
        // Kept in the arguments, so each instance keeps its own number, also when recreated.
        Bundle args = new Bundle();
        args.putString("phoneNum", incomingPhoneNum);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Picks one icon tint, one action-row background and one card background from the flag, then
     * applies them to the three icons, the Google and Bing rows and the card, all looked up by id
     * in rootView.
     */
    void setThemeColors(boolean themeLight, View rootView) {

        int themeIconColor;
        int actionListBG;
        int cardBG;
        if (themeLight) {
            // With MULTIPLY, each icon pixel is multiplied by this gray, which darkens the icons
            // for a light background.
            themeIconColor = 0xff666666;
            actionListBG = R.drawable.action_list_background_light;
            cardBG = R.drawable.cardbg_light;
        }
        else {
            // Opaque white is the identity for MULTIPLY, so on the dark theme the icons keep their
            // own colors.
            themeIconColor = 0xffffffff;
            actionListBG = R.drawable.action_list_background;
            cardBG = R.drawable.cardbg_dark;
        }

        // Icons
        ImageView icon1 = (ImageView) rootView.findViewById(R.id.searchFragIcon1);
        icon1.getDrawable().setColorFilter(themeIconColor, PorterDuff.Mode.MULTIPLY);
        ImageView icon2 = (ImageView) rootView.findViewById(R.id.searchFragIcon2);
        icon2.getDrawable().setColorFilter(themeIconColor, PorterDuff.Mode.MULTIPLY);
        ImageView icon3 = (ImageView) rootView.findViewById(R.id.searchFragIcon3);
        icon3.getDrawable().setColorFilter(themeIconColor, PorterDuff.Mode.MULTIPLY);

        // Backgrounds
        LinearLayout googleButtonView = (LinearLayout) rootView.findViewById(R.id.googleButton);
        googleButtonView.setBackgroundResource(actionListBG);
        LinearLayout bingButtonView = (LinearLayout) rootView.findViewById(R.id.bingButton);
        bingButtonView.setBackgroundResource(actionListBG);

        // The card
        LinearLayout cardView = (LinearLayout) rootView.findViewById(R.id.searchFragCard);
        cardView.setBackgroundResource(cardBG);
    }

    /**
     * Turns the numeric theme mode into the light/dark flag: above 50 is light, so 51 gives light
     * while 50 and the default 1 give dark.
     */
    void tweakTheme(View rootView) {

        if (themeInt > 50) {
            setThemeColors(true, rootView);
        }
        else {
            setThemeColors(false, rootView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requires the hosting activity's application to be a myApp instance, otherwise the cast
        // throws.
        myApp app = (myApp) this.getActivity().getApplication();
        themeChoice = app.getThemeStyle();
        themeInt = app.getThemeMode();

        // Set before inflation so the inflated views resolve theme attributes against the chosen
        // style; views inflated earlier would not pick it up.
        getActivity().setTheme(themeChoice);

        super.onCreateView(inflater, container, savedInstanceState);
        // getArguments() is null unless arguments were set, so this line relies on the fragment
        // having been created through newInstance.
        phoneNum = getArguments().getString("phoneNum");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.frag_search, container, false);

        // Runs after inflation because it looks up the views inside rootView by id.
        tweakTheme(rootView);

        LinearLayout googleButton = (LinearLayout) rootView.findViewById(R.id.googleButton);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on every click, so a change to the preference takes effect without
                // recreating the view.
                boolean gPref = callData.getBooleanPref("googlePref");

                if (gPref) {
                    try {
                        if (phoneNum != null) {
                            String gPhoneNum = SearchFragment.dashedNumber(phoneNum);
                            // URLEncoder turns spaces into '+' and escapes reserved characters,
                            // e.g. "+1 555" becomes "%2B1+555", so the number stays a single query
                            // value.
                            String googleLink = "http://www.google.com/search?q=" + URLEncoder.encode(gPhoneNum, "UTF-8");
                            Uri uri = Uri.parse("" + googleLink);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            Toast.makeText(getActivity(), "ERROR - no phone number in request - If this persists, please contact Example Developer for assistance.", Toast.LENGTH_LONG).show();
                        }

                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so this handler is
                        // not expected to run; if it did, the click would only log and open
                        // nothing.
                        e.printStackTrace();
                    }

                } else {
                    // Preference off: the number is encoded exactly as stored, with no call to
                    // dashedNumber.
                    try {
                        if (phoneNum != null) {
                            String googleLink = "http://www.google.com/search?q=" + URLEncoder.encode(phoneNum, "UTF-8");
                            Uri uri = Uri.parse("" + googleLink);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            Toast.makeText(getActivity(), "Sorry, an unexpected error has occured (ERR_EMPTY_REQUEST). Please contact us if this condition persists.", Toast.LENGTH_LONG).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout bingButton = (LinearLayout) rootView.findViewById(R.id.bingButton);
        // Same flow as the Google listener, including both preference branches and both toasts;
        // only the search host differs.
        bingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean gPref = callData.getBooleanPref("googlePref");

                if (gPref) {
                    try {
                        if (phoneNum != null) {
                            String gPhoneNum = SearchFragment.dashedNumber(phoneNum);
                            String googleLink = "http://www.bing.com/search?q=" + URLEncoder.encode(gPhoneNum, "UTF-8");
                            Uri uri = Uri.parse("" + googleLink);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            Toast.makeText(getActivity(), "ERROR - no phone number in request - If this persists, please contact Example Developer for assistance.", Toast.LENGTH_LONG).show();
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (phoneNum != null) {
                            String googleLink = "http://www.bing.com/search?q=" + URLEncoder.encode(phoneNum, "UTF-8");
                            Uri uri = Uri.parse("" + googleLink);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            Toast.makeText(getActivity(), "Sorry, an unexpected error has occured (ERR_EMPTY_REQUEST). Please contact us if this condition persists.", Toast.LENGTH_LONG).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout ddgButton = (LinearLayout) rootView.findViewById(R.id.ddgButton);
        // Same flow again; this engine takes the query on its root path over https.
        ddgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean gPref = callData.getBooleanPref("googlePref");

                if (gPref) {
                    try {
                        if (phoneNum != null) {
                            String gPhoneNum = SearchFragment.dashedNumber(phoneNum);
                            // The dashed form is encoded the same way as in the other listeners
                            // before it is appended after "q=".
                            String googleLink = "https://duckduckgo.com/?q=" + URLEncoder.encode(gPhoneNum, "UTF-8");
                            Uri uri = Uri.parse("" + googleLink);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            Toast.makeText(getActivity(), "ERROR - no phone number in request - If this persists, please contact Example Developer for assistance.", Toast.LENGTH_LONG).show();
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (phoneNum != null) {
                            String googleLink = "https://duckduckgo.com/?q=" + URLEncoder.encode(phoneNum, "UTF-8");
                            Uri uri = Uri.parse("" + googleLink);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            Toast.makeText(getActivity(), "Sorry, an unexpected error has occured (ERR_EMPTY_REQUEST). Please contact us if this condition persists.", Toast.LENGTH_LONG).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The listeners capture this fragment, so phoneNum is read from the field at click time
        // rather than copied when they are wired.
        return rootView;

    }
}
