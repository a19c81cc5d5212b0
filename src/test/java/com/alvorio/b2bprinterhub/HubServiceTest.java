package com.alvorio.b2bprinterhub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class HubServiceTest {
    static final String FOOTER = "Northwind Devices\n", CUT = "\u001dVB\u0000";
    ServiceController<HubService> hub;
    SharedPreferences sp;

    @Before public void clearLog() {
        HubService.logs.setLength(0);
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("printer", 0);
    }

    @After public void stopHub() throws Exception {
        if (hub != null) hub.destroy();
        portsFree();
    }

    // A socket closed while its listener thread is blocked on it is released when that thread wakes
    static void portsFree() throws Exception {
        for (int i = 0; ; i++)
            try (ServerSocket t = new ServerSocket(9100); DatagramSocket u = new DatagramSocket(3289)) { return; }
            catch (BindException e) { if (i == 50) throw e; Thread.sleep(100); }
    }

    void startHub() throws Exception {
        hub = Robolectric.buildService(HubService.class).create();
        waitFor("TCP 9100 listening"); waitFor("UDP 3289 discovery listener active");
    }

    static String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !HubService.logText().contains(text); i++) Thread.sleep(100);
        assertTrue(HubService.logText(), HubService.logText().contains(text));
        return HubService.logText();
    }

    static void sendJob(String job) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 9100)) { s.getOutputStream().write(job.getBytes(ISO_8859_1)); }
    }

    @Test public void jobOnPort9100ReachesTheBluetoothPrinterWithTheFooterBeforeTheCut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        sp.edit().putInt("mode", 0).putString("mac", "00:11:22:33:44:55").apply();
        InputStream printer = shadowOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        startHub();
        sendJob("Receipt 42\n" + CUT);
        waitFor("Sent ");
        assertEquals("Receipt 42\n" + FOOTER + CUT, new String(printer.readNBytes(printer.available()), ISO_8859_1));
        sendJob("");
        waitFor("Empty or oversized job discarded");
    }

    @Test public void testPrintOverWifiReachesTheNetworkPrinterOrLogsTheMissingHost() throws Exception {
        try (ServerSocket printer = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"))) {
            printer.setSoTimeout(10000);
            sp.edit().putInt("mode", 1).putString("host", "127.0.0.1").apply();
            hub = Robolectric.buildService(HubService.class, new Intent().setAction("TEST")).create().startCommand(0, 1);
            try (Socket s = printer.accept()) {
                String page = new String(s.getInputStream().readAllBytes(), ISO_8859_1);
                assertTrue(page, page.length() > FOOTER.length() && page.endsWith(FOOTER));
            }
        }
        sp.edit().putString("host", "").apply();
        hub.startCommand(0, 2);
        assertTrue(waitFor("PRINT ERROR").contains("No printer configured"));
    }

    @Test public void discoveryIsAnsweredAndOtherPacketsAreLoggedInHex() throws Exception {
        startHub();
        try (DatagramSocket c = new DatagramSocket()) {
            c.setSoTimeout(10000);
            byte[] ask = "B2B_PRINTER_DISCOVER_V1".getBytes(ISO_8859_1), in = new byte[1024];
            c.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.0.0.1"), 3289));
            DatagramPacket p = new DatagramPacket(in, in.length); c.receive(p);
            JSONObject r = new JSONObject(new String(in, 0, p.getLength(), ISO_8859_1));
            assertEquals("B2B_PRINTER_V1", r.getString("type"));
            assertFalse(r.getString("name").isEmpty());
            assertEquals(9100, r.getInt("port"));
            c.send(new DatagramPacket(new byte[]{'h', 'i', 10}, 3, InetAddress.getByName("127.0.0.1"), 3289));
        }
        waitFor("68 69 0A");
    }

    @Test public void footerGoesBeforeATrailingCutOrAtTheEnd() {
        HubService h = new HubService();
        for (String[] c : new String[][]{{"A", "\u001dVA\u0003"}, {"A", CUT}, {"A", "\u001dV\u0000"}, {"A", "\u001dV\u0001"},
                {"A", "\u001dV0"}, {"A", "\u001dV1"}, {"A", "\u001bi"}, {"A", "\u001bm"}, {"A", "\u001dV0\r\n"}, {"A\n", ""}})
            assertEquals(c[0] + FOOTER + c[1], new String(h.addBrandFooter((c[0] + c[1]).getBytes(ISO_8859_1)), ISO_8859_1));
    }

    @Test public void destroyFreesBothPortsAndLogsHubStopped() throws Exception {
        startHub();
        hub.destroy(); hub = null;
        waitFor("Hub stopped");
        portsFree();
    }
}
