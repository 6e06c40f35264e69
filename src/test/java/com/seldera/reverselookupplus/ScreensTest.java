/*
 * Robolectric tests for the secondary screens: history, manual entry, text shared from other apps,
 * settings, about, FAQ and the welcome pages. Most tests build one activity, act on its views or
 * menu items, and then check the next activity it started, a toast, a stored preference or whether
 * it is finishing. assertStartedLookup is the shared check that the started activity is callData
 * and carries the expected phoneNum extra. Settings tests go through settings(), which idles the
 * main looper after setup so that work posted during creation has run, and through click(), which
 * calls a preference's click listener directly.
 */
package com.seldera.reverselookupplus;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, manual entry, shared text, settings, about, FAQ and the welcome pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSupport {

    static void assertStartedLookup(android.app.Activity screen, String number) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(callData.class.getName(), started.getComponent().getClassName());
        // Numbers are passed as bare digit strings, without dashes.
        assertEquals(number, started.getStringExtra("phoneNum"));
    }

    @Test
    public void historyListsLookedUpNumbersOpensThemAndClearsThem() {
        // Each "add" appends to the rl_history file, which the screen reads when it is built.
        app().updateHistory("2125550100", "add");
        app().updateHistory("3125550147", "add");
        History screen = Robolectric.buildActivity(History.class).setup().get();
        LinearLayout rows = screen.findViewById(R.id.incomingText);
        assertEquals(2, rows.getChildCount());
        // The newest entry, 3125550147, is listed first.
        assertEquals("312-555-0147", texts(rows.getChildAt(0)).get(0));

        // A row's id is the digits 111 followed by the entry's position in the history file, so
        // 1110 is the first number added, 2125550100, even though that row is shown second.
        tap(rows.findViewById(1110));
        assertStartedLookup(screen, "2125550100");

        // The context menu acts on contextViewId, which is set by hand here because no long press
        // is made.
        screen.contextViewId = 1110;
        screen.onContextItemSelected(menuItem(screen.getString(R.string.clearNumberContextStr)));
        // Only the chosen number leaves the file; the other entry stays.
        assertFalse(app().readFile("rl_history").contains("2125550100"));
        assertTrue(app().readFile("rl_history").contains("3125550147"));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        // The menu is still handled after home has finished the screen, and delete-all leaves the
        // file empty.
        screen.onOptionsItemSelected(menuItem(screen.getString(R.string.deleteAllMenuText)));
        assertEquals("", app().readFile("rl_history"));
    }

    @Test
    public void historyLinesWithoutADateAndRowsPastIndex110StillList() throws Exception {
        StringBuilder lines = new StringBuilder();
        // The lines hold only a number and no date. 2125550300 plus at most 111 stays below the
        // int limit, so the sums do not overflow.
        for (int i = 0; i < 112; i++) lines.append(2125550300 + i).append("\n");
        // Mode 0 replaces any history left from earlier steps with exactly these 112 lines.
        try (java.io.OutputStream out = app().openFileOutput("rl_history", 0)) {
            out.write(lines.toString().getBytes());
        }
        History screen = Robolectric.buildActivity(History.class).setup().get();
        LinearLayout rows = screen.findViewById(R.id.incomingText);
        assertEquals(112, rows.getChildCount());
        // The row at index 111 has the id 111111.
        tap(rows.findViewById(111111));
        assertStartedLookup(screen, "2125550411");
    }

    @Test
    public void manualEntryNeedsTenDigitsAndDoneActsAsGo() {
        manualEntry screen = Robolectric.buildActivity(manualEntry.class).setup().get();
        EditText number = screen.findViewById(R.id.phoneNumber);
        number.setText("555012");
        // Six digits are rejected, so no activity is started and a toast is shown.
        screen.findViewById(R.id.goButton).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("You must enter a 10 digit phone number.", ShadowToast.getTextOfLatestToast());

        number.setText("2125550100");
        // The Done action on the keyboard starts the lookup just as the Go button does.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertStartedLookup(screen, "2125550100");
    }

    static Incoming share(String text) {
        // The text arrives as an ACTION_SEND intent of type text/plain, the way another app shares
        // it, and setup() runs the screen through resume so it has already handled the text.
        return Robolectric.buildActivity(Incoming.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)).setup().get();
    }

    @Test
    public void sharedTextOpensItsOneNumberListsSeveralAndSaysWhenThereIsNone() {
        Incoming screen = share("Call me at (212) 555-0100 ext. 12 after six");
        // With exactly one number in the text, the screen goes straight to the lookup; the
        // brackets, spaces and "ext. 12" are left out of it.
        assertStartedLookup(screen, "2125550100");

        // This text has two full numbers: the leading 1- is dropped from the first, dots work as
        // separators in the second, and 212-555-01 has too few digits to count.
        screen = share("Office 1-312-555-0147;\nshop 415.555.0123 or 212-555-01");
        // With more than one number, no lookup starts by itself; the user picks a row instead.
        assertNull(shadowOf(screen).getNextStartedActivity());
        LinearLayout rows = screen.findViewById(R.id.incomingText);
        assertEquals(2, rows.getChildCount());
        assertEquals("312-555-0147", texts(rows.getChildAt(0)).get(0));
        assertEquals("415-555-0123", texts(rows.getChildAt(1)).get(0));
        // Id 1111 is the row at index 1, the 415 number.
        tap(rows.findViewById(1111));
        assertStartedLookup(screen, "4155550123");
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // A comma after a number is no part of it.
        rows = share("Call 212-555-0100, or 312-555-0147 later").findViewById(R.id.incomingText);
        assertEquals(2, rows.getChildCount());
        // The comma right after the first number is not taken as part of it, so both numbers are
        // still found.
        assertEquals("212-555-0100", texts(rows.getChildAt(0)).get(0));

        screen = Robolectric.buildActivity(Incoming.class, new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "no number here")).setup().get();
        assertEquals("No phone numbers were found in your imported data. Please try again.",
                ((TextView) screen.findViewById(R.id.incomingTextDialog)).getText().toString());
    }

    static Preferences settings(Intent intent) {
        Preferences screen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        // Idling runs anything the settings screen posted during setup, so its views and listeners
        // are ready before a test touches them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen;
    }

    static void click(Preferences screen, String key) {
        Preference preference = screen.findPreference(key);
        // The listener is called directly instead of simulating a tap on the preference list.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsToolbarReturnsToTheScreenItCameFrom() {
        // With no lastActivity extra, the toolbar goes back to missedcalls; with "callslist" it
        // goes back to CallsList.
        String[][] cases = {{null, missedcalls.class.getName()}, {"callslist", CallsList.class.getName()}};
        for (String[] c : cases) {
            Preferences screen = settings(new Intent().putExtra("lastActivity", c[0]));
            // The toolbar is found as the first child of the list's great-grandparent, so this
            // line depends on how the settings layout is nested.
            Toolbar toolbar = (Toolbar) ((ViewGroup) screen.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                // Clicking every ImageButton in the toolbar reaches its navigation button without
                // needing that button's id.
                if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
            }
            Intent back = shadowOf(screen).getNextStartedActivity();
            assertEquals(c[1], back.getComponent().getClassName());
            // The fromPrefs extra tells the screen being started that it was opened from settings.
            assertTrue(back.getBooleanExtra("fromPrefs", false));
        }
    }

    @Test
    public void areaCodePanelSavesCodesOfAHundredOrMoreAndCancelRestores() {
        Preferences screen = settings(new Intent());
        click(screen, "defaultArea");
        View panel = screen.findViewById(R.id.area_code_layout_wrapper);
        EditText code = screen.findViewById(R.id.areaCodeET);
        assertEquals(View.VISIBLE, panel.getVisibility());

        code.setText("42");
        screen.findViewById(R.id.areaCodeOKButton).performClick();
        // 42 is below 100, so it is rejected with a toast, nothing is saved, and the panel stays
        // open.
        assertEquals("42 is an invalid US area code. Please check your typing.", ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("defaultArea", ""));
        assertEquals(View.VISIBLE, panel.getVisibility());

        code.setText("212");
        screen.findViewById(R.id.areaCodeOKButton).performClick();
        assertEquals("212", PreferenceManager.getDefaultSharedPreferences(app()).getString("defaultArea", ""));
        assertEquals(View.GONE, panel.getVisibility());

        click(screen, "defaultArea");
        code.setText("999");
        screen.findViewById(R.id.areaCodeCancelButton).performClick();
        // Cancel puts the saved code, 212, back into the field in place of the unsaved 999, and
        // closes the panel.
        assertEquals("212", code.getText().toString());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void themeSwatchStoresItsIdAndReopensSettingsInThatColour() {
        Preferences screen = settings(new Intent());
        click(screen, "theme1");
        LinearLayout swatches = screen.findViewById(R.id.theme_layout);
        assertEquals(View.VISIBLE, swatches.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The swatches are laid out in rows of equal length, so swatch i is at row i / perRow and
        // column i % perRow.
        int perRow = ((ViewGroup) swatches.getChildAt(0)).getChildCount();
        // On a phone 360 dp wide each swatch stands whole on the screen and stores its own id.
        View first = ((ViewGroup) swatches.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < screen.themeIds.length; i++) {
            View swatch = ((ViewGroup) swatches.getChildAt(i / perRow)).getChildAt(i % perRow);
            int[] at = new int[2];
            swatch.getLocationOnScreen(at);
            assertEquals(first.getWidth(), swatch.getWidth());
            // at[0] is the swatch's left edge on screen; adding its width must not pass the
            // display width in pixels.
            assertTrue(at[0] + swatch.getWidth() <= screen.getResources().getDisplayMetrics().widthPixels);
            swatch.performClick();
            // Each click stores that swatch's entry in themeIds as the theme preference.
            assertEquals(screen.themeIds[i], PreferenceManager.getDefaultSharedPreferences(app()).getString("theme", ""));
        }
        // The fifth swatch is the light blue theme, id 52.
        ((ViewGroup) swatches.getChildAt(4 / perRow)).getChildAt(4 % perRow).performClick();
        assertEquals("52", PreferenceManager.getDefaultSharedPreferences(app()).getString("theme", ""));
        // Choosing a theme finishes the screen and reopens Preferences, so the new theme applies
        // when it is built again.
        assertTrue(screen.isFinishing());
        Intent reopened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), reopened.getComponent().getClassName());

        // Both the reopened settings screen and a newly built manualEntry must take on the saved
        // theme.
        for (android.app.Activity next : new android.app.Activity[]{settings(reopened), Robolectric.buildActivity(manualEntry.class).setup().get()}) {
            TypedValue value = new TypedValue();
            next.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            // Resolving the theme attributes shows which colours the activity actually got.
            assertEquals(0xFF2196F3, value.data);
            next.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
            // isLightTheme resolves to a nonzero value, so the chosen theme is a light one.
            assertTrue(value.data != 0);
        }
    }

    @Test
    public void aboutShowsTheYearAndItsMenuTogglesTheLicencesAndOpensTheWelcome() {
        about screen = Robolectric.buildActivity(about.class).setup().get();
        // The year is read at run time, so the test does not depend on the current date.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) screen.findViewById(R.id.a4)).getText().toString().contains(year));

        screen.onOptionsItemSelected(menuItem(screen.getString(R.string.licenseTxt)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.licenseWrap).getVisibility());
        assertEquals("file:///android_asset/licenses.html", shadowOf((WebView) screen.findViewById(R.id.licenseWeb)).getLastLoadedUrl());
        // The same menu item toggles the licence panel: the first selection shows it and loads the
        // licence asset, the second hides it.
        screen.onOptionsItemSelected(menuItem(screen.getString(R.string.licenseTxt)));
        assertEquals(View.GONE, screen.findViewById(R.id.licenseWrap).getVisibility());

        screen.onOptionsItemSelected(menuItem(screen.getString(R.string.welcomeScreen)));
        assertEquals(FirstLaunch.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faqAsksForTheLightPageUnderALightTheme() {
        faq screen = Robolectric.buildActivity(faq.class).setup().get();
        assertEquals("https://contoso-apps.example/rl_faq.asp", shadowOf((WebView) screen.findViewById(R.id.faqcontainer)).getLastLoadedUrl());
        // Theme "55" is a light theme, so a new FAQ screen adds the query parameter theme=light to
        // the page it loads.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", "55").commit();
        screen = Robolectric.buildActivity(faq.class).setup().get();
        assertEquals("https://contoso-apps.example/rl_faq.asp?theme=light", shadowOf((WebView) screen.findViewById(R.id.faqcontainer)).getLastLoadedUrl());
    }

    @Test
    public void welcomePagesShowTheirAssetAndTheButtonCloses() {
        FirstLaunch welcome = Robolectric.buildActivity(FirstLaunch.class).setup().get();
        assertEquals("file:///android_asset/welcome.html", shadowOf((WebView) welcome.findViewById(R.id.firstLaunch1)).getLastLoadedUrl());
        welcome.findViewById(R.id.firstLaunchButton).performClick();
        assertTrue(welcome.isFinishing());

        webViewActivity page = Robolectric.buildActivity(webViewActivity.class,
                new Intent().putExtra("fileName", "march19update.html")).setup().get();
        assertEquals("file:///android_asset/march19update.html", shadowOf((WebView) page.findViewById(R.id.firstLaunch1)).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        page.findViewById(R.id.firstLaunchButton).performClick();
        assertTrue(page.isFinishing());

        // Without a fileName extra the page finishes at once.
        assertTrue(Robolectric.buildActivity(webViewActivity.class).setup().get().isFinishing());
    }
}
