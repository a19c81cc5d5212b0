/*
 * Builds a settings and status screen in code that chooses Bluetooth or network printing, saves
 * the choice to the "printer" preferences read by HubService, and starts, tests or stops that
 * service. Paired Bluetooth devices fill a spinner whose positions line up with the addresses
 * list. A main-thread handler redraws the local IPv4 address, the port summary and the service's
 * shared log every 1.5 seconds until the activity is destroyed.
 */
package com.alvorio.b2bprinterhub;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends Activity {
    /**
     * addresses holds the MAC for each printers spinner entry at the same index.
     */
    Spinner mode, printers; EditText host; TextView status; ArrayList<String> addresses=new ArrayList<>();
    Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Reposts itself, so the status text keeps refreshing until onDestroy removes it.
     */
    Runnable refresh=new Runnable(){public void run(){ status.setText(localIP()+"\nTCP printing: 9100\nDiscovery listener: UDP 3289\n\n"+HubService.logText()); handler.postDelayed(this,1500);}};
    @Override public void onCreate(Bundle b){
        super.onCreate(b); ScrollView scroll=new ScrollView(this); LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(24,24,24,24); scroll.addView(l);
        TextView title=new TextView(this); title.setText(""); title.setTextSize(28); l.addView(title);
        TextView subtitle=new TextView(this); subtitle.setText("Northwind Devices | V0.4 Diagnostic"); l.addView(subtitle);
        mode=new Spinner(this); mode.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Bluetooth","Wi-Fi / Ethernet"})); l.addView(mode);
        printers=new Spinner(this); l.addView(printers);
        Button find=new Button(this); find.setText("Load Paired Bluetooth Printers"); find.setOnClickListener(v->loadPrinters()); l.addView(find);
        host=new EditText(this); host.setSingleLine(true); host.setHint("Network printer IP address"); l.addView(host);
        // Spinner position 0 is Bluetooth and 1 is network, matching the stored mode values.
        SharedPreferences sp=getSharedPreferences("printer",MODE_PRIVATE); mode.setSelection(sp.getInt("mode",0)); host.setText(sp.getString("host",""));
        Button save=new Button(this); save.setText("Save Printer & Start Hub");save.setOnClickListener(v->{
            // When no paired device is selected (position -1 or an empty list), the previously
            // saved MAC is kept.
            int m=mode.getSelectedItemPosition(); int p=printers.getSelectedItemPosition(); String mac=p>=0&&p<addresses.size()?addresses.get(p):sp.getString("mac","");
            String h=host.getText().toString().trim(); if((m==0&&mac.isEmpty())||(m==1&&h.isEmpty())){Toast.makeText(this,"Select or configure a printer",Toast.LENGTH_LONG).show();return;}
            // All three fields are stored whatever the mode; if the service is already running,
            // only onStartCommand runs again, and without the TEST action it does nothing.
            sp.edit().putInt("mode",m).putString("mac",mac).putString("host",h).apply(); Intent i=new Intent(this,HubService.class); startForegroundService(i);
        }); l.addView(save);
        Button test=new Button(this); test.setText("Test Print"); test.setOnClickListener(v->{Intent i=new Intent(this,HubService.class); i.setAction("TEST"); startForegroundService(i);}); l.addView(test);
        Button stop=new Button(this); stop.setText("Stop Hub");stop.setOnClickListener(v->stopService(new Intent(this,HubService.class))); l.addView(stop);
        status=new TextView(this); status.setTextSize(14); l.addView(status); setContentView(scroll);
        // On API 31 and above, Bluetooth device access needs the BLUETOOTH_CONNECT runtime
        // permission; loadPrinters then runs from onRequestPermissionsResult, whether or not it
        // was granted.
        if(Build.VERSION.SDK_INT>=31&&checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},10); else loadPrinters();
        handler.post(refresh);
    }
    @Override public void onRequestPermissionsResult(int c,String[]p,int[]r){super.onRequestPermissionsResult(c,p,r); if(c==10)loadPrinters();}
    /**
     * Rebuilds both lists from the bonded devices and reselects the saved MAC if it is still
     * paired; errors go to the hub log.
     */
    void loadPrinters(){try{BluetoothAdapter a=BluetoothAdapter.getDefaultAdapter(); addresses.clear(); ArrayList<String> names=new ArrayList<>(); if(a!=null)for(BluetoothDevice d:a.getBondedDevices()){addresses.add(d.getAddress());names.add(d.getName()+" "+d.getAddress());} printers.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names)); String mac=getSharedPreferences("printer",MODE_PRIVATE).getString("mac",""); int i=addresses.indexOf(mac); if(i>=0)printers.setSelection(i);}catch(Exception e){HubService.log(e.toString());}}
    /**
     * Returns the first non-loopback IPv4 address found, or "Unavailable".
     */
    String localIP(){try{for(NetworkInterface nif:Collections.list(NetworkInterface.getNetworkInterfaces()))for(InetAddress a:Collections.list(nif.getInetAddresses()))if(!a.isLoopbackAddress()&&a instanceof Inet4Address)return a.getHostAddress();}catch(Exception ignored){}return "Unavailable";}
    /**
     * Removing the callback stops the handler from refreshing views after the activity is gone.
     */
    @Override protected void onDestroy(){handler.removeCallbacks(refresh); super.onDestroy();}
}
