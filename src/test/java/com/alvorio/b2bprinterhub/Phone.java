/*
 * An interactive Robolectric run drives MainActivity from standard input, one command per line,
 * and prints the mode, printer and host choices, the latest toast and the status after each. "mode
 * N" and "printer N" pick a spinner index, "host X" fills the host field, and any other non-empty
 * line taps the button with that label. Start and stop intents the screen queues are replayed on
 * one HubService controller, so the hub really runs. The BluetoothPrinter shadow replaces every
 * BluetoothSocket, and each connection appends the bytes it receives to a file under target.
 */
package com.alvorio.b2bprinterhub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/** The phone that hosts the app (README: Start): typed lines tap buttons and fill fields; the screen is printed after each. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.BluetoothPrinter.class)
public class Phone {
    /** Stand-in Bluetooth printer, a device this machine lacks: it accepts each RFCOMM connection and appends what it gets to a file. */
    @Implements(BluetoothSocket.class)
    public static class BluetoothPrinter extends ShadowBluetoothSocket {
        /**
         * Null until connect(), so getOutputStream() before connecting returns null and close()
         * checks for it.
         */
        OutputStream out;
        /**
         * Opened in append mode, so jobs from successive connections accumulate in one file
         * instead of replacing each other.
         */
        @Implementation @Override protected void connect() throws IOException { out = new FileOutputStream("target/bluetooth-printer.bin", true); }
        @Implementation @Override protected OutputStream getOutputStream() { return out; }
        @Implementation @Override protected void close() throws IOException { if (out != null) out.close(); }
    }

    static String choices(Spinner s) {
        String r = "";
        // Marks the selected index with "*"; with items A and B and index 1 selected the result is
        // "   0 A  *1 B".
        for (int i = 0; i < s.getCount(); i++) r += (i == s.getSelectedItemPosition() ? "  *" : "   ") + i + " " + s.getItemAtPosition(i);
        return r;
    }

    static void pick(Spinner s, String n) {
        // A non-numeric index throws NumberFormatException, a RuntimeException that run() catches
        // and prints.
        int i = Integer.parseInt(n.trim());
        if (i < 0 || i >= s.getCount()) throw new IndexOutOfBoundsException("No item " + i);
        s.setSelection(i);
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Stand-in printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<HubService> hub = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int id = 0;
        // Starting from an empty line prints the screen once before any input; the loop ends when
        // standard input closes and readLine() returns null.
        for (String line = ""; line != null; line = in.readLine()) {
            // AssertionError is caught as well because tap() reports an unknown label through
            // fail(), and the run should keep going.
            try {
                if (line.startsWith("mode ")) pick(m.mode, line.substring(5));
                else if (line.startsWith("printer ")) pick(m.printers, line.substring(8));
                else if (line.startsWith("host ")) m.host.setText(line.substring(5).trim());
                else if (!line.isEmpty()) MainActivityTest.tap(m, line.trim());
            } catch (RuntimeException | AssertionError e) { System.out.println(e.getMessage()); }
            // The first queued start intent creates the service with that intent; every start
            // intent, the first included, then gets startCommand with a rising start id.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; hub.withIntent(i).startCommand(0, ++id))
                if (hub == null) hub = Robolectric.buildService(HubService.class, i).create();
            // Every queued stop is consumed, but only the first destroys the hub because hub is
            // null afterwards.
            for (; shadowOf(app).getNextStoppedService() != null; hub = null) if (hub != null) hub.destroy();
            // A real sleep gives work on other threads time to run before the main looper is
            // advanced for posted UI updates.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            System.out.println("Mode:" + choices(m.mode) + "\nPrinter:" + choices(m.printers) + "\nIP: " + m.host.getText()
                    + "\nToast: " + ShadowToast.getTextOfLatestToast() + "\n" + m.status.getText() + "\n----");
        }
        // Destroying the hub on exit stops the service still running when input ends.
        if (hub != null) hub.destroy();
    }
}
