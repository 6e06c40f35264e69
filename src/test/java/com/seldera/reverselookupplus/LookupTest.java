/*
 * Opens the callData results screen for sample numbers and checks the lookup result, the history
 * line, the tab titles and each page: actions, location, discussion web view and expanded search.
 * It also covers sharing, recreation and the status page. lookup treats a set pager adapter as the
 * lookup being done. page selects a position and drains the main looper so the fragment's view
 * exists. Numbers with a placed address get four tabs and others get three, so the pages after
 * ACTIONS shift by one.
 */
package com.seldera.reverselookupplus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lookup against the call database stand-in, the results screen and its pages. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest extends TestSupport {

    static callData lookup(String number) throws Exception {
        callData screen = Robolectric.buildActivity(callData.class,
                new Intent(app(), callData.class).putExtra("phoneNum", number)).setup().get();
        // The test treats a pager that has an adapter as a finished lookup.
        waitUntil(() -> ((ViewPager) screen.findViewById(R.id.pager)).getAdapter() != null);
        return screen;
    }

    static List<String> tabTitles(callData screen) {
        // Collects the texts of the tab strip, whose TextViews carry the adapter's page titles.
        return texts(screen.findViewById(R.id.tabs));
    }

    static View page(callData screen, int position) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // Selecting the page and then idling the main looper runs the pending layout and fragment
        // work before the view is read.
        pager.setCurrentItem(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Every page is loaded at once, in order.
        return screen.getSupportFragmentManager().getFragments().get(position).getView();
    }

    @Test
    public void storedNumberShowsItsRecordAndGoesToHistoryAndBackToTheDatabase() throws Exception {
        callData screen = lookup("4155550123");
        // The action bar shows the number dashed into groups of 3, 3 and 4 digits.
        assertEquals("415-555-0123", screen.getSupportActionBar().getTitle());
        // allData holds the name, the city and state, and a carrier line.
        assertEquals("Bay Plumbing\nSan Francisco, CA \nCarrier: T-Mobile", ((TextView) screen.findViewById(R.id.allData)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.PHmsg).getVisibility());
        // The lookup writes this number as the first history line.
        assertTrue(app().readFile("rl_history").startsWith("4155550123,"));
        // This number has no LOCATION tab, so there are only three titles.
        assertEquals(Arrays.asList("ACTIONS", "DISCUSSION", "EXPANDED SEARCH"), tabTitles(screen));
        // The record goes back through add.asp with the state the area code gave.
        waitUntil(() -> "California".equals(server.getRecord("4155550123")[4]));
    }

    @Test
    public void addressThatTheGeocoderCannotPlaceGetsNoLocationPageAndNoStoredPosition() throws Exception {
        // Keeps the old record array so that a stored-back record shows up as a different
        // reference.
        String[] before = server.getRecord("3125550147");
        callData screen = lookup("3125550147");
        assertEquals(Arrays.asList("ACTIONS", "DISCUSSION", "EXPANDED SEARCH"), tabTitles(screen));
        // add.asp stores the record back as a new one.
        waitUntil(() -> server.getRecord("3125550147") != before);
        // Field 7 stays empty when the address cannot be placed.
        assertEquals("", server.getRecord("3125550147")[7]);
    }

    @Test
    public void unknownNumberEndsUnlisted() throws Exception {
        callData screen = lookup("9175550199");
        // An unknown number ends with allData starting "Unlisted", the PHmsg message visible and
        // the spinner hidden.
        waitUntil(() -> ((TextView) screen.findViewById(R.id.allData)).getText().toString().startsWith("Unlisted"));
        TextView message = screen.findViewById(R.id.PHmsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains("unlisted"));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void tabStripSelectsPagesAndFollowsSwipes() throws Exception {
        callData screen = lookup("2125550100");
        assertEquals(Arrays.asList("ACTIONS", "LOCATION", "DISCUSSION", "EXPANDED SEARCH"), tabTitles(screen));
        ViewPager pager = screen.findViewById(R.id.pager);
        // Child 0 of the strip is its LinearLayout, whose children are the tabs in page order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0);
        // A tab click sets the pager item, and the strip's listener then marks that tab as
        // selected.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        // Changing the page from the pager side moves the selection off tab 2 and onto tab 1.
        pager.setCurrentItem(1);
        assertTrue(tabs.getChildAt(1).isSelected());
        assertTrue(!tabs.getChildAt(2).isSelected());
    }

    @Test
    public void locationPageShowsTheRecordOnTheMap() throws Exception {
        callData screen = lookup("2125550100");
        // Page 1 is the location page for this number, and its view is a TextView.
        String map = ((TextView) page(screen, 1)).getText().toString();
        // Geo is stored as longitude,latitude.
        assertTrue(map, map.startsWith("Joe's Pizza\n7 Carmine St New York, NY 10014\n40.73"));
        // Latitude 40.73 comes first and longitude -74.00 after it, the reverse of the stored
        // order.
        assertTrue(map, map.contains(", -74.00"));
    }

    @Test
    public void actionsPageAddsCallsBlocksAndJumpsToTheExpandedSearch() throws Exception {
        // Contact writes go through ContactsProvider, whose static list is cleared so the counts
        // start at zero.
        grant(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        ContactsProvider.contacts.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        callData screen = lookup("2125550100");
        View actions = page(screen, 0);

        actions.findViewById(R.id.contactButton).performClick();
        Intent contact = shadowOf(screen).getNextStartedActivity();
        // The contact button asks to show or create a contact with the number as tel: data, plus
        // the name and the address split over two lines.
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        assertEquals("tel:2125550100", contact.getDataString());
        assertEquals("Joe's Pizza", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("7 Carmine St\nNew York, NY 10014", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // Calling asks for CALL_PHONE first, and dials once it is granted.
        actions.findViewById(R.id.dialButton).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        // The dial button first requests CALL_PHONE and nothing else.
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(ask.requestedPermissions));
        grant(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call;
        // Robolectric records the permission request as a started activity, so those intents are
        // skipped until the call intent appears.
        do {
            call = shadowOf(screen).getNextStartedActivity();
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(call.getAction()));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2125550100", call.getDataString());

        actions.findViewById(R.id.toVoicemail).performClick();
        // Sending to voicemail inserts one contact named zzBLOCKED_ + name + _ + number, with the
        // number in field 2 and 1 in field 3.
        assertEquals(1, ContactsProvider.contacts.size());
        assertEquals("zzBLOCKED_Joe's Pizza_2125550100", ContactsProvider.contacts.get(0)[1]);
        assertEquals("2125550100", ContactsProvider.contacts.get(0)[2]);
        assertEquals(1, ContactsProvider.contacts.get(0)[3]);
        // Advancing the main looper by one second lets the delayed status text be set.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitUntil(() -> ((TextView) actions.findViewById(R.id.toVoicemailText)).getText().toString().equals("This number has been blocked."));
        assertTrue(((TextView) actions.findViewById(R.id.toVoicemailText2)).getText().toString().contains("zzBLOCKED_Joe's Pizza_2125550100"));

        actions.findViewById(R.id.expandedSearchButton).performClick();
        // The expanded search button jumps to page 3, the last of the four.
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());

        // A number shorter than ten digits is blocked too: its contact goes to voicemail.
        page(lookup("212555010"), 0).findViewById(R.id.toVoicemail).performClick();
        // The nine-digit number also gets a blocked contact, with its digits unchanged and flag 1.
        assertEquals(2, ContactsProvider.contacts.size());
        assertEquals("212555010", ContactsProvider.contacts.get(1)[2]);
        assertEquals(1, ContactsProvider.contacts.get(1)[3]);
    }

    @Test
    public void discussionPageLoadsTheCommentsAndPostsOne() throws Exception {
        callData screen = lookup("2125550100");
        View discussion = page(screen, 2);
        WebView comments = discussion.findViewById(R.id.webcomments);
        // The comments page loads with the number and F44336, the default theme's primary colour.
        assertEquals("https://appmaker.example/rl_comments.asp?p=2125550100&themeColor=F44336", shadowOf(comments).getLastLoadedUrl());

        discussion.findViewById(R.id.commentInput).requestFocus();
        ((TextView) discussion.findViewById(R.id.commentInputName)).setText("Sam");
        ((TextView) discussion.findViewById(R.id.commentInput)).setText("Great pizza");
        discussion.findViewById(R.id.okCommentButton).performClick();
        // Spaces in the comment become &nbsp;, which is then URL-encoded as %26nbsp%3B. The
        // poster's name goes in userID.
        assertEquals("https://www.appmaker.example/rl_comments.asp?mode=submitComment&phone=2125550100&userID=Sam"
                + "&comment=Great%26nbsp%3Bpizza&themeColor=F44336", shadowOf(comments).getLastLoadedUrl());
    }

    @Test
    public void expandedSearchOpensEachEngineForTheNumberDashedWhenAsked() throws Exception {
        callData screen = lookup("2125550100");
        View search = page(screen, 3);
        String[][] engines = {{"googleButton", "http://www.google.com/search?q="}, {"bingButton", "http://www.bing.com/search?q="},
                {"ddgButton", "https://duckduckgo.com/?q="}};
        for (String[] engine : engines) {
            // Button ids are looked up by name from the resources.
            int id = screen.getResources().getIdentifier(engine[0], "id", screen.getPackageName());
            search.findViewById(id).performClick();
            Intent plain = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, plain.getAction());
            assertEquals(engine[1] + "2125550100", plain.getDataString());
            // googlePref makes each engine search for the dashed number. It is turned off again
            // after each engine.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("googlePref", true).commit();
            search.findViewById(id).performClick();
            assertEquals(engine[1] + "212-555-0100", shadowOf(screen).getNextStartedActivity().getDataString());
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("googlePref", false).commit();
        }
        // A number shorter than ten digits is searched as it is.
        callData shortScreen = lookup("212555010");
        // With no location page for this number, expanded search sits at position 2.
        View shortSearch = page(shortScreen, 2);
        // Even with googlePref set, a nine-digit number is searched undashed.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("googlePref", true).commit();
        for (String[] engine : engines) {
            shortSearch.findViewById(screen.getResources().getIdentifier(engine[0], "id", screen.getPackageName())).performClick();
            assertEquals(engine[1] + "212555010", shadowOf(shortScreen).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void recreatedResultsScreenStillLoadsTheDiscussionAndShowsTheRecordOnTheMap() throws Exception {
        ActivityController<callData> controller = Robolectric.buildActivity(callData.class,
                new Intent(app(), callData.class).putExtra("phoneNum", "2125550100")).setup();
        // Waits for the first lookup before switching pages.
        waitUntil(() -> ((ViewPager) controller.get().findViewById(R.id.pager)).getAdapter() != null);
        // Recreated (as on rotation) while on its discussion page.
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        // Recreation runs the full lifecycle while page 2 is current.
        controller.recreate();
        callData screen = controller.get();
        waitUntil(() -> ((ViewPager) screen.findViewById(R.id.pager)).getAdapter() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No toast may appear after recreation.
        assertNull(ShadowToast.getTextOfLatestToast());
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            // Only a comments fragment that is marked visible is checked for its loaded page.
            if (page instanceof CommentsFragment && page.getUserVisibleHint()) {
                assertEquals("https://appmaker.example/rl_comments.asp?p=2125550100&themeColor=F44336",
                        shadowOf((WebView) page.getView().findViewById(R.id.webcomments)).getLastLoadedUrl());
            }
            if (page instanceof LocationMapFragment) {
                assertTrue(((TextView) page.getView()).getText().toString().startsWith("Joe's Pizza\n7 Carmine St"));
            }
        }
    }

    @Test
    public void carrierHotspotPageIsFetchedOnceMoreAndThenReturned() throws Exception {
        // Writes a properties file next to the records file, with the same name but a .properties
        // extension.
        File settings = new File(records.getPath().replace(".csv", ".properties"));
        Files.write(settings.toPath(), "status=T-Mobile Smartphone Mobile HotSpot\n".getBytes());
        try {
            // downloadPage is expected to return the status text given in that file.
            assertEquals("T-Mobile Smartphone Mobile HotSpot", callData.downloadPage("http://www.app-vendor.example/rl_serverStatus.asp"));
        } finally {
            settings.delete();
            // carrierTethered is static, so the file is deleted and the field reset to 0 to keep
            // later tests unaffected.
            callData.carrierTethered = 0;
        }
    }

    @Test
    public void shareSendsTheResultThroughAChooser() throws Exception {
        callData screen = lookup("2125550100");
        // The share item is passed by id through a Robolectric fake menu item.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text holds the name, the address on two lines and the carrier.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Joe's Pizza\n7 Carmine St\nNew York, NY 10014\nCarrier: Verizon"));
    }
}
