/*
 * Test classes extend this base. JUnit runs the inherited @BeforeClass and @AfterClass once for
 * each subclass, so each class gets a new server on a fresh temporary copy of the records, and the
 * app's saved changes stay out of the shipped file. The static fields are shared by one class's
 * tests and replaced for the next class. The helpers drive the Robolectric app directly and pump
 * the main looper so that posted work runs.
 */
package com.seldera.reverselookupplus;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import calldb.CallDbServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The call database stand-in for each test class, and small helpers the tests share. */
public abstract class TestSupport {
    static CallDbServer server;
    static File records;

    @BeforeClass
    public static void startCallDatabase() throws Exception {
        // The server names its side files after this one: for example, records123.csv gives
        // records123.properties and records123-reports.log in the temp folder. No settings file
        // exists there, so status, version and adpos take their fallbacks unless a test writes
        // one.
        records = File.createTempFile("records", ".csv");
        // REPLACE_EXISTING is needed because createTempFile already made an empty file; without it
        // the copy throws FileAlreadyExistsException.
        Files.copy(new File("stubs/calldb/records.csv").toPath(), records.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new CallDbServer(records, 0);
        // These are system-wide and stay set after the class; the next class's hook overwrites the
        // port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @AfterClass
    public static void stopCallDatabase() {
        server.stop();
    }

    /**
     * Throws ClassCastException if the application under test is not a myApp.
     */
    static myApp app() {
        return (myApp) RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        // The cast picks shadowOf's Application overload, whose shadow has grantPermissions.
        shadowOf((Application) app()).grantPermissions(permissions);
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Runs 400 rounds of 50 ms. idle() runs first in each round, so posted tasks land before
        // the check. An exception from the condition ends the wait.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** Turns on this app's notification listener, as the system's settings do. */
    static void listenerOn() {
        // Replaces the whole setting, so any other listener in it is dropped.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "com.seldera.reverselookupplus/com.seldera.reverselookupplus.NotificationListener");
    }

    /** A phone-state broadcast, handed to a new receiver instance as Android does for manifest receivers. */
    static void phoneState(String state, String number) {
        // Runs onReceive at once on the calling thread, not through the looper.
        new CustomBroadcastReceiver().onReceive(app(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    static RoboMenuItem menuItem(String title) {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(title);
        return item;
    }

    static void tap(View view) {
        // Sends down at 0 ms and up at 10 ms, both at (1, 1) in the view's own coordinates, which
        // makes a quick tap. idle() then runs the click that View posts on the up event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown() also needs every ancestor to be visible and the view to be attached. Texts
        // come out depth-first in child order: a group holding "A" and a subgroup with "B" gives
        // [A, B].
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The shown view under the root whose text is the given one. */
    static View withText(View view, String text) {
        // Uses an exact, case-sensitive match; the first view in depth-first order wins.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A phone's call log: rows of number, type, date and cached name; NUMBER LIKE ? filters. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Static, so rows stay across tests and instances until a test clears them. Each row holds
         * number, type, date and name, matching the cursor's columns.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"number", "type", "date", "name"});
            for (Object[] row : rows) {
                // Any non-null selection is treated as NUMBER LIKE ?. The % signs are stripped
                // from args[0], and a row is kept if its number ends with the rest: "%5551234"
                // keeps "+15555551234". A pattern like "555%" also becomes a suffix test.
                if (selection == null || ((String) row[0]).endsWith(args[0].replace("%", ""))) cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone's contacts: raw contacts with a phone number, a name and send-to-voicemail. */
    public static class ContactsProvider extends ContentProvider {
        /** id, name, number, send_to_voicemail */
        static final List<Object[]> contacts = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A raw-contact insert appends a blank row whose id is the new list size, so ids equal
            // list position plus one. The third insert returns the given URI with /3 appended.
            if (uri.getPath().startsWith("/raw_contacts")) {
                contacts.add(new Object[]{(long) contacts.size() + 1, null, null, 0});
                return ContentUris.withAppendedId(uri, contacts.size());
            }
            // Any other insert is a data row: raw_contact_id minus one picks the contact. data1
            // becomes the name if the mimetype ends in /name, and otherwise the number. An unknown
            // id throws IndexOutOfBoundsException, and a missing one throws NullPointerException
            // on unboxing.
            Object[] contact = contacts.get(values.getAsInteger("raw_contact_id") - 1);
            contact[values.getAsString("mimetype").endsWith("/name") ? 1 : 2] = values.getAsString("data1");
            return ContentUris.withAppendedId(uri, contacts.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name"});
            for (Object[] contact : contacts) {
                // A phone_lookup URI matches the stored number exactly, with no normalisation. Any
                // other query compares args[0] with the name and ignores the selection text.
                boolean match = uri.getPath().startsWith("/phone_lookup")
                        ? uri.getLastPathSegment().equals(contact[2]) : args[0].equals(contact[1]);
                if (match) cursor.addRow(new Object[]{contact[0], contact[1]});
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // args[0] is read as the raw contact id and the selection text is ignored; one row is
            // always reported.
            contacts.get(Integer.parseInt(args[0]) - 1)[3] = values.getAsInteger("send_to_voicemail");
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
