/*
 * Robolectric tests open MainActivity with two named Bluetooth devices bonded and
 * BLUETOOTH_CONNECT granted, then check what the screen lists and selects and which service
 * intents its buttons send. The "printer" preferences are the ones the activity reads, so a test
 * writes them before open() to control what the screen loads. Buttons are found by their visible
 * label through tap, which Phone also reuses to drive the screen from typed lines.
 */
package com.alvorio.b2bprinterhub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import java.time.Duration;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;
    SharedPreferences sp;

    /**
     * Runs before every test, so each starts with both devices bonded; a test that wants no
     * printers replaces the bonded set before calling open().
     */
    @Before public void pairPrinters() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice a = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), b = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(a).setName("Kitchen"); shadowOf(b).setName("Counter");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(a, b));
        sp = app.getSharedPreferences("printer", 0);
    }

    /**
     * setup() takes the activity through create, start and resume, so preferences and bonded
     * devices are read here and later writes to sp are not shown.
     */
    MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static void tap(MainActivity m, String label) {
        // Only direct children of the layout holding status are searched, and the label must match
        // exactly; a miss fails with the label, which Phone prints as the error.
        ViewGroup l = (ViewGroup) m.status.getParent();
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i) instanceof Button && label.contentEquals(((Button) l.getChildAt(i)).getText())) { l.getChildAt(i).performClick(); return; }
        fail("no button " + label);
    }

    @Test public void mainScreenListsPairedPrintersAndSelectsTheSavedOne() {
        sp.edit().putString("mac", "66:77:88:99:AA:BB").apply();
        MainActivity m = open();
        // Compared as sets because the bonded set has no fixed order; each entry is the device
        // name, a space, then its MAC.
        assertEquals(Set.of("Kitchen 00:11:22:33:44:55", "Counter 66:77:88:99:AA:BB"), Set.of(m.printers.getItemAtPosition(0), m.printers.getItemAtPosition(1)));
        assertEquals("Counter 66:77:88:99:AA:BB", m.printers.getSelectedItem());
        // Advances the main looper clock 1500 ms so work posted to it in that window runs before
        // status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String status = m.status.getText().toString();
        assertTrue(status, status.contains("9100") && status.contains("3289"));
    }

    @Test public void saveNeedsAPrinterThenStoresItAndStartsTheHub() {
        // With nothing bonded and the default mode, the first tap has no printer to save, so only
        // a toast appears and no service is queued.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
        MainActivity m = open();
        tap(m, "Save Printer & Start Hub");
        assertEquals("Select or configure a printer", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        m.mode.setSelection(1); m.host.setText("127.0.0.1");
        tap(m, "Save Printer & Start Hub");
        assertEquals(1, sp.getInt("mode", 0));
        assertEquals("127.0.0.1", sp.getString("host", ""));
        // getNextStartedService removes the intent it returns, so each start is checked once.
        assertEquals(HubService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void testPrintStartsTheHubWithActionTest() {
        tap(open(), "Test Print");
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(HubService.class.getName(), i.getComponent().getClassName());
        assertEquals("TEST", i.getAction());
    }

    @Test public void stopHubStopsTheService() {
        tap(open(), "Stop Hub");
        assertEquals(HubService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
