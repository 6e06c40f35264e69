/*
 * Checks three myApp behaviours under Robolectric. Phone-state broadcasts must become rows of the
 * calls list, and a delete must remove them. Each stored theme id must pick its style with the
 * matching primary colour and light flag. getRegionForNumber must read the area code only from
 * 10-digit numbers, or from 11-digit ones that start with 1.
 */
package com.seldera.reverselookupplus;

import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** myApp's rules: the calls file that the receiver fills, the theme id and the region table. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends TestSupport {

    @Test
    public void callsLoggedByTheReceiverAreRowsInTheCallsListUntilDeleted() {
        listenerOn();
        // lastCallState is static and outlives earlier tests, so it is cleared before any states
        // are sent.
        CustomBroadcastReceiver.lastCallState = "";
        // Ring then idle logs one call for this number. The off-hook without a ring logs a second
        // call for an 11-digit number, which is shown with its leading 1 dropped.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5551234567");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "13125550147");

        ActivityController<CallsList> controller = Robolectric.buildActivity(CallsList.class).setup();
        LinearLayout rows = controller.get().findViewById(R.id.incomingText);
        assertEquals(2, rows.getChildCount());
        // The newest number is on top, each with its call type's icon.
        assertEquals("312-555-0147", texts(rows.getChildAt(0)).get(0));
        assertEquals("555-123-4567", texts(rows.getChildAt(1)).get(0));

        // Delete mode rewrites rl_calls without the lines that start with this number and a comma.
        // The type and count arguments play no part in a delete.
        app().updateCallList("5551234567", "", 0, "delete");
        // The rows are expected to be rebuilt on resume, so pausing and resuming shows the file's
        // new content.
        controller.pause().resume();
        assertEquals(1, rows.getChildCount());
        assertEquals("312-555-0147", texts(rows.getChildAt(0)).get(0));
        assertFalse(app().readFile("rl_calls").contains("5551234567"));
    }

    @Test
    public void themeIdGivesItsStyleAndAboveFiftyIsLight() {
        // With no stored theme, the default "1" gives the style MyTheme.
        assertEquals(1, app().getThemeMode());
        assertEquals(R.style.MyTheme, app().getThemeStyle());
        // Each case holds a stored id, the expected style entry name and the expected primary
        // colour in hex. "51" maps to index 51 - 36 = 15 of THEME_STYLES, which is MyTheme51. "20"
        // is outside both ranges, and "x" fails to parse and becomes 1, so both fall back to
        // MyTheme.
        String[][] cases = {{"8", "MyTheme8", "FF9800"}, {"15", "MyTheme15", "F06292"}, {"51", "MyTheme51", "F44336"},
                {"65", "MyTheme65", "F06292"}, {"20", "MyTheme", "F44336"}, {"x", "MyTheme", "F44336"}};
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", c[0]).commit();
            int style = app().getThemeStyle();
            assertEquals(c[0], c[1], app().getResources().getResourceEntryName(style));
            android.content.res.Resources.Theme theme = app().getResources().newTheme();
            theme.applyStyle(style, true);
            TypedValue primary = new TypedValue();
            theme.resolveAttribute(R.attr.colorPrimary, primary, true);
            // The resolved colour includes an opaque alpha byte, so the hex value is ORed with
            // 0xFF000000 before the comparison.
            assertEquals(c[0], 0xFF000000 | Integer.parseInt(c[2], 16), primary.data);
            TypedValue light = new TypedValue();
            theme.resolveAttribute(R.attr.isLightTheme, light, true);
            // The light flag must follow the stored id and be true only above 50. "x" reads back
            // as mode 1, so it expects a dark theme.
            assertEquals(c[0], app().getThemeMode() > 50, light.data != 0);
        }
    }

    @Test
    public void regionComesFromTheAreaCodeOfTenOrElevenDigits() {
        assertEquals("New York", app().getRegionForNumber("2125550100", 1));
        assertEquals("NY", app().getRegionForNumber("2125550100", 2));
        assertEquals("Ontario", app().getRegionForNumber("14165550100", 1));
        assertEquals("ON", app().getRegionForNumber("14165550100", 2));
        // Eleven digits not starting with 1 match neither pattern, and neither do seven digits, so
        // both give an empty result. Area code 999 is expected to be absent from the areacodes
        // table.
        assertEquals("", app().getRegionForNumber("24165550100", 1));
        assertEquals("", app().getRegionForNumber("9995550100", 1));
        assertEquals("", app().getRegionForNumber("5550100", 2));
    }
}
