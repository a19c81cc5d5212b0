/*
 * Runs a foreground Android service that accepts raw print jobs over TCP on port 9100, answers UDP
 * discovery probes on port 3289, and forwards each job to a configured Bluetooth or network
 * printer. onCreate starts both listener threads and a single-thread executor; the TCP listener
 * gathers one job per connection and queues it, and send prints queued jobs one at a time after
 * adding a footer. Discovery replies go out only once the TCP socket is bound. A static,
 * size-capped log is shared with the activity, and onDestroy clears the running flag and closes
 * the sockets so the blocked listener loops end.
 */
package com.alvorio.b2bprinterhub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HubService extends Service {
    /**
     * Shared by the listener threads, the print executor and the activity; log and logText both
     * synchronize on the class, so appends and reads never interleave.
     */
    static final StringBuilder logs = new StringBuilder();
    ExecutorService printQueue;
    ServerSocket tcp; DatagramSocket udp; 
    /**
     * Cleared in onDestroy before the sockets are closed, so the exceptions thrown by the
     * interrupted accept or receive calls are not logged.
     */
    volatile boolean running; 
    WifiManager.MulticastLock multicast;

    public static synchronized void log(String s){
        logs.append(new Date()).append(" ").append(s).append("\n");
        // Keeps only the newest 12000 characters: a 12500-character buffer loses its first 500.
        if(logs.length()>12000) logs.delete(0, logs.length()-12000);
    }
    public static synchronized String logText(){return logs.toString();}

    @Override public IBinder onBind(Intent i){return null;}

    @Override public void onCreate(){
        super.onCreate();
        NotificationManager n=getSystemService(NotificationManager.class);
        n.createNotificationChannel(new NotificationChannel("", "Printer Hub", NotificationManager.IMPORTANCE_LOW));
        // Must follow startForegroundService, which is how the activity launches this service.
        startForeground(1,new Notification.Builder(this,"")
            .setContentTitle("").setContentText("Local printer service")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build());
        running=true;
        // A single worker means jobs print in arrival order and never overlap.
        printQueue=Executors.newSingleThreadExecutor();
        try{
            WifiManager w=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The multicast lock lets the Wi-Fi stack deliver multicast packets for discovery; if
            // this fails the error is logged and both listeners still start.
            multicast=w.createMulticastLock("");
            multicast.acquire();
        }catch(Exception e){ log(e.toString()); }
        new Thread(this::listenTCP).start();
        new Thread(this::listenUDP).start();
    }

    @Override public int onStartCommand(Intent i,int f,int id){
        // The test page goes through the same executor, so it waits behind pending jobs;
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        if(i!=null && "TEST".equals(i.getAction())) printQueue.execute(()->send("B2B Printer Hub test page\n\n\n\n".getBytes(StandardCharsets.US_ASCII)));
        return START_NOT_STICKY;
    }

    void listenTCP(){
        try{
            tcp=new ServerSocket(9100); log("TCP 9100 listening");
            while(running){
                try(Socket s=tcp.accept()){
                    // A job ends at end of stream or after 3 seconds with no data, so a client
                    // that leaves the connection open still gets printed.
                    s.setSoTimeout(3000);
                    ByteArrayOutputStream data=new ByteArrayOutputStream(); byte[] b=new byte[4096];
                    InputStream in=s.getInputStream();
                    // Reading stops once 4 MiB (4194304 bytes) or more are buffered; such a job
                    // fails the size check below and is dropped, as is an empty one.
                    while(data.size()<4*1024*1024){
                        try{int n=in.read(b); if(n<0)break; data.write(b,0,n);}
                        catch(SocketTimeoutException ignored){break;}
                    }
                    byte[] job=data.toByteArray(); log("Received "+job.length+" bytes");
                    if(job.length>0 && job.length<4*1024*1024) printQueue.execute(()->send(job));
                    else log("Empty or oversized job discarded");
                }catch(Exception e){ if(running) log(e.toString()); }
            }
        }catch(Exception e){ if(running) log(e.toString()); }
    }

    void listenUDP(){
        try{
            udp=new DatagramSocket(3289); log("UDP 3289 discovery listener active");
            while(running){
                byte[] b=new byte[4096]; DatagramPacket p=new DatagramPacket(b,b.length); udp.receive(p);
                String m=new String(p.getData(),p.getOffset(),p.getLength(),StandardCharsets.UTF_8);
                if("B2B_PRINTER_DISCOVER_V1".equals(m)){
                    // Reads tcp once so the null, closed and bound checks and getLocalPort all see
                    // the same socket, which the TCP thread assigns concurrently.
                    ServerSocket t=tcp;
                    // Only answer once the print listener is ready
                    if(t!=null && !t.isClosed() && t.isBound()){
                        String n=Settings.Global.getString(getContentResolver(),Settings.Global.DEVICE_NAME);
                        // Falls back to the hardware model when no device name is set.
                        if(n==null||n.trim().isEmpty())n=Build.MODEL;
                        JSONObject r=new JSONObject(); r.put("type","B2B_PRINTER_V1"); r.put("name",n); r.put("port",t.getLocalPort());
                        byte[] out=r.toString().getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(out,out.length,p.getAddress(),p.getPort()));
                    }
                }else{
                    // Any other payload is logged as hex of at most its first 256 bytes; a
                    // 300-byte packet logs 256.
                    StringBuilder hex=new StringBuilder(); for(int i=0;i<Math.min(p.getLength(),256);i++)hex.append(String.format("%02X ",b[i]&255)); log("Discovery from "+p.getAddress().getHostAddress()+":"+p.getPort()+" "+hex);
                }
            }
        }catch(Exception e){ if(running) log(e.toString()); }
    }

    // Inserts the footer before a trailing ESC/POS cut command, or at the end if there is none
    byte[] addBrandFooter(byte[] source) {
        final byte[] footer = "Northwind Devices\n".getBytes(StandardCharsets.US_ASCII);

        // Trailing CR and LF bytes are skipped only while looking for the cut; they stay in the
        // output after the footer.
        int end = source.length;

        while (end > 0 && (source[end - 1] == 0x0A || source[end - 1] == 0x0D)) {
            end--;
        }

        int insertAt = -1;

        // Four-byte form 1D 56, then 41 or 42, then one parameter byte; for example …1D 56 42 00
        // 0A puts the footer before the 1D.
        if (end >= 4
                && source[end - 4] == 0x1D
                && source[end - 3] == 0x56
                && (source[end - 2] == 0x41 || source[end - 2] == 0x42)) {
            insertAt = end - 4;
        } else if (end >= 3
                && source[end - 3] == 0x1D
                && source[end - 2] == 0x56
                && (source[end - 1] == 0x00
                || source[end - 1] == 0x01
                || source[end - 1] == 0x30
                || source[end - 1] == 0x31)) {
            // Three-byte form 1D 56 followed by 00, 01, 30 or 31.
            insertAt = end - 3;
        } else if (end >= 2
                && source[end - 2] == 0x1B
                && (source[end - 1] == 0x69 || source[end - 1] == 0x6D)) {
            // Two-byte form 1B followed by 69 or 6D.
            insertAt = end - 2;
        }

        if (insertAt < 0) {
            // With no recognised cut, the footer goes after everything, including trailing
            // newlines.
            insertAt = source.length;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(source, 0, insertAt);
        output.write(footer, 0, footer.length);
        output.write(source, insertAt, source.length - insertAt);

        return output.toByteArray();
    }

    synchronized void send(byte[] dataToPrint){
        byte[] raw=addBrandFooter(dataToPrint); SharedPreferences sp=getSharedPreferences("printer",MODE_PRIVATE);
        try{
            // Mode 0 matches the Bluetooth position of the activity's mode spinner; any other
            // value uses the network host.
            if(sp.getInt("mode",0)==0){
                BluetoothDevice d=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sp.getString("mac",""));
                // Pauses 500 ms before try-with-resources closes the socket, so the close does not
                // follow the write immediately.
                try(BluetoothSocket s=d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))){ s.connect(); s.getOutputStream().write(raw); s.getOutputStream().flush(); Thread.sleep(500);}            }
            else{
                String h=sp.getString("host",""); if(h.isEmpty()) throw new IOException("No printer configured");
                // Port 9100 is fixed, and the connect gives up after 5 seconds.
                try(Socket s=new Socket()){ s.connect(new InetSocketAddress(h,9100),5000); s.getOutputStream().write(raw); s.getOutputStream().flush();}
            }
            log("Sent "+raw.length+" bytes to printer");
        }catch(Exception e){ log("PRINT ERROR: "+e.toString()); }
    }

    /**
     * running is cleared first so the listener threads treat the socket exceptions caused by
     * closing as a normal stop.
     */
    @Override public void onDestroy(){ running=false; try{if(tcp!=null)tcp.close();}catch(Exception ignored){} if(udp!=null)udp.close(); if(multicast!=null&&multicast.isHeld())multicast.release(); if(printQueue!=null)printQueue.shutdownNow(); log("Hub stopped"); super.onDestroy(); }
}
