/*
 * Robolectric tests for the launcher screen, which fills its list from a fake call-log provider
 * and either looks up a tapped number or opens other screens. Each test first fills
 * CallLogProvider.rows through call() and sets any permissions or preferences, and only then calls
 * launch(), because the screen reads the log while it starts. waitForRows polls until the row
 * count and the screen's listStatus both match. The last two tests write a settings file next to
 * the records file and delete it in a finally block.
 */
package com.seldera.reverselookupplus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen, missedcalls. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {

    @Before
    public void callLog() {
        // The rows are static, so clearing them here keeps one test's calls out of the next; the
        // provider is then registered under the real call-log authority so the screen's queries
        // reach it.
        CallLogProvider.rows.clear();
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    static void call(String number, int type, long date, String name) {
        // The type is stored as a string and the date as a long, in the column order the fake
        // provider serves.
        CallLogProvider.rows.add(new Object[]{number, String.valueOf(type), date, name});
    }

    static missedcalls launch() {
        // setup() runs the activity through create, start and resume, so the screen has already
        // begun loading the log when this returns.
        return Robolectric.buildActivity(missedcalls.class).setup().get();
    }

    static LinearLayout waitForRows(missedcalls screen, int count) throws Exception {
        LinearLayout rows = screen.findViewById(R.id.scrollmain);
        // The row count alone is not enough: listStatus must also be 1 before the rows are read,
        // or the list may still be changing.
        waitUntil(() -> rows.getChildCount() == count && screen.listStatus == 1);
        return rows;
    }

    /** The clickable part of a call-log row. */
    static View row(LinearLayout rows, int index) {
        // Each row is a ViewGroup whose first child takes the tap.
        return ((ViewGroup) rows.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void callLogGivesARowPerUnknownCallerAndATapLooksItUp() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        call("+13125550147", CallLog.Calls.MISSED_TYPE, 3000, null);
        call("+12125550100", CallLog.Calls.INCOMING_TYPE, 2000, "Joe");
        call("3125550147", CallLog.Calls.INCOMING_TYPE, 1000, null);
        call("5550123", CallLog.Calls.OUTGOING_TYPE, 500, null);
        missedcalls screen = launch();

        // Four calls give two rows: the two 312 calls share one row, the named caller Joe is left
        // out, and the short outgoing number gets its own row.
        LinearLayout rows = waitForRows(screen, 2);
        // No empty no-calls card stays above the rows.
        assertEquals(View.GONE, screen.findViewById(R.id.nocallwarningcontainer).getVisibility());
        assertEquals("312-555-0147", texts(rows.getChildAt(0)).get(0));
        // The merged row for +13125550147 and 3125550147 ends its second line with the call count,
        // " (2)".
        assertTrue(texts(rows.getChildAt(0)).get(1).endsWith(" (2)"));
        assertEquals("5550123", texts(rows.getChildAt(1)).get(0));

        tap(row(rows, 0));
        Intent lookup = shadowOf(screen).getNextStartedActivity();
        assertEquals(callData.class.getName(), lookup.getComponent().getClassName());
        // The leading +1 is dropped, so the lookup gets the bare ten digits.
        assertEquals("3125550147", lookup.getStringExtra("phoneNum"));
        // A short number needs the default area code.
        tap(row(rows, 1));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Please set your local area code on the preference screen.", ShadowToast.getTextOfLatestToast());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("defaultArea", "212").commit();
        // onResume is called by hand so that the screen reads the newly saved area code before the
        // second tap.
        screen.onResume();
        tap(row(rows, 1));
        // The saved code 212 is put in front of 5550123, giving 2125550123.
        assertEquals("2125550123", shadowOf(screen).getNextStartedActivity().getStringExtra("phoneNum"));
    }

    @Test
    public void contactsAreListedWhenAskedAndAutoModeLooksUpTheNewestCaller() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG);
        // listContacts keeps named callers in the list, and automode starts a lookup without a
        // tap.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("listContacts", true).putBoolean("automode", true).commit();
        call("+12125550100", CallLog.Calls.INCOMING_TYPE, 2000, "Joe");
        call("+13125550147", CallLog.Calls.MISSED_TYPE, 1000, null);
        missedcalls screen = launch();

        LinearLayout rows = waitForRows(screen, 2);
        assertEquals("Joe", texts(rows.getChildAt(0)).get(0));
        // For a named caller the name is the first line, and the formatted number followed by " -
        // " begins the second.
        assertTrue(texts(rows.getChildAt(0)).get(1).startsWith("212-555-0100 - "));
        assertEquals("312-555-0147", texts(rows.getChildAt(1)).get(0));
        Intent lookup = shadowOf(screen).getNextStartedActivity();
        // The automatic lookup picks Joe's call, dated 2000, over the missed call dated 1000.
        assertEquals("2125550100", lookup.getStringExtra("phoneNum"));
    }

    @Test
    public void withoutTheCallLogTheListenerPromptShowsUntilTheListenerIsOn() {
        // No call-log permission is granted here, so the screen shows its warning card and the
        // button that leads to notification-listener settings.
        missedcalls screen = launch();
        assertEquals(screen.getString(R.string.piePlayStoreWarning), ((TextView) screen.findViewById(R.id.nocallwarning)).getText().toString());
        View enable = screen.findViewById(R.id.btnEnableNotificationListener);
        assertEquals(View.VISIBLE, enable.getVisibility());
        enable.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        listenerOn();
        // With the listener on, a fresh launch sends the user on to CallsList and finishes itself.
        screen = launch();
        assertEquals(CallsList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        missedcalls screen = launch();
        // rows[i] and screens[i] are matched by position, so the two arrays must stay the same
        // length and in the same order.
        int[] rows = {R.id.drawerRow0, R.id.drawerRow1, R.id.drawerRow2, R.id.drawerRow5, R.id.drawerRow6};
        Class<?>[] screens = {History.class, manualEntry.class, faq.class, Preferences.class, about.class};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cardsShowTheServerStatusTheCallerIdWarningAndTheWelcome() throws Exception {
        // The settings file sits next to the records file and has the same name with .properties
        // in place of .csv.
        File settings = new File(records.getPath().replace(".csv", ".properties"));
        Files.write(settings.toPath(), "status=Lookups are slow tonight\nversion=99\n".getBytes());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("callerID", true).commit();
        try {
            missedcalls screen = launch();
            // The status card and the update snackbar are both filled from background work, so the
            // test polls until both have appeared.
            waitUntil(() -> screen.findViewById(R.id.serverDownWarning).getVisibility() == View.VISIBLE && screen.updateSnackbar != null);
            assertEquals("Lookups are slow tonight", ((TextView) screen.findViewById(R.id.txtserverWarning)).getText().toString());
            assertTrue(screen.updateSnackbar.isShownOrQueued());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.callerIDWarningContainer).getVisibility());

            View readMore = withText(screen.findViewById(R.id.nocallwarningcontainer3), "READ MORE");
            readMore.performClick();
            assertEquals(FirstLaunch.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Deleting the file keeps its status and version lines from reaching later tests.
            settings.delete();
        }
    }

    @Test
    public void answerToTheCombinedPermissionRequestReloadsOnlyWhenTheCallLogIsGranted() {
        missedcalls screen = launch();
        screen.requestPermissionsFor("all");
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // The combined request asks for several permissions, and the call log is the second one,
        // at index 1.
        assertEquals(Manifest.permission.READ_CALL_LOG, asked[1]);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Request code 4 is the one used for the combined request. A grant of any other permission
        // while the call log is denied leaves the screen open.
        screen.onRequestPermissionsResult(4, asked, new int[]{granted, denied, denied});
        assertFalse(screen.isFinishing());
        screen.onRequestPermissionsResult(4, asked, new int[]{denied, granted, denied});
        // Once the call log is granted, the screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void versionCheckThatGetsNoNumberOffersNoUpdate() throws Exception {
        File settings = new File(records.getPath().replace(".csv", ".properties"));
        // The version line holds text that is not a number.
        Files.write(settings.toPath(), "version=Down for maintenance\n".getBytes());
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads are collected here instead of ending the test run, so
        // the assertion below can list them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            missedcalls screen = launch();
            // The screen's background threads end without crashing.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads whose class is nested in missedcalls are waited on, each for at
                // most 20 seconds.
                if (thread.getClass().getName().startsWith(missedcalls.class.getName() + "$")) thread.join(20000);
            }
            assertEquals(new ArrayList<Throwable>(), crashes);
            // Idling the main looper runs any results the background threads posted, so a snackbar
            // they might create would exist before the check.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(screen.updateSnackbar);
        } finally {
            // The earlier handler is restored even if an assertion failed, so later tests keep the
            // default crash handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
            settings.delete();
        }
    }

    @Test
    public void manualModeOpensManualEntry() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("manualmode", true).commit();
        missedcalls screen = launch();
        Intent started;
        do {
            started = shadowOf(screen).getNextStartedActivity();
        } while (started != null && !manualEntry.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(manualEntry.class.getName(), started.getComponent().getClassName());
    }
}
