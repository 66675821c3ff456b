package com.pelledor.lib.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelledor.lib.cmdline.cmd;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class dhcp extends Service {
    /**
     * Shell helper that Sendcmd hands its commands to; do_exec in this class uses its own su
     * process instead.
     */
    cmd cmd = new cmd();
    /**
     * True only while a dhcpset thread is running; onStartCommand reads it to skip launching
     * another.
     */
    boolean dhcpflag = false;
    /**
     * Runs once from onCreate; dhcpset joins it, so dnsmasq only starts after the permission
     * grants and the eth0 address check have finished.
     */
    Thread init = new Thread() {
        public void run() {
            dhcpinit();
            ckip();
        }
    };

    @Override
    public android.os.IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("bgsvc","service onCreate "); 
        init.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("bgsvc","onStartCommand "+intent); 
        // Only an intent whose flags are exactly 1 starts DHCP; a null intent, as a restarted
        // service may get, is ignored.
        if(intent != null && intent.getFlags() == 1 && dhcpflag == false)
        {
            new dhcpset().start();
        }
        return super.onStartCommand(intent,flags,startId);
    }
  
    /**
     * Starts su, writes the command and then exit to its stdin, waits for it to end, and then
     * collects stdout into s and stderr into s1, with a space after each line. Only stdout is
     * returned, so "1234\n" comes back as "1234 ". After any exception, whatever was gathered so
     * far is returned, possibly "".
     */
    public String do_exec(String cmd){
        String s = ""; 
        String s1 = ""; 
        try{
            Process p = Runtime.getRuntime().exec("su"); 
            Log.d("bgsvc","send: su");

            DataOutputStream initos =  new DataOutputStream( p.getOutputStream()); 
            Log.d("bgsvc","send: "+cmd);

            initos.writeBytes(cmd + "\n");
            initos.flush();
            initos.writeBytes("exit\n");
            initos.flush();


            p.waitFor();

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));  
            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream())); 
            String line;  
            while ((line = in.readLine()) != null) {  
                s += line + " ";  
            }  
            while ((line = err.readLine()) != null) {  
                s1 += line + " ";  
            }  
            p.destroy();
           // Pause after every command, so each call takes at least half a second.
           Thread.sleep(500);
         }  
        catch (Exception e) {  
            e.printStackTrace();  
        }  
        Log.d("bgsvc","s "+s);   
        Log.d("bgsvc","s1 "+s1);   
        return s;   
    } 

    /**
     * Reads the pid file, then runs ps on that pid. It returns true only if the pid text is
     * non-empty and the ps output contains both that text and "dnsmasq". The pid text keeps
     * do_exec's trailing space, so "1234 " is both passed to ps and searched for.
     */
    public boolean dhcpup(){ 
        try{
            String s;
            s = do_exec("cat /data/dnsmasq/dnsmasq.pid");
            Log.d("bgsvc", s);
            String s1 = do_exec("ps "+s);
            Log.d("bgsvc", "ps"+s1);

            if (!s.isEmpty() && s1.contains(s) && s1.contains("dnsmasq")){
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    
    }

    /**
     * Runs each grant and setting through Sendcmd in order; the results are not checked.
     */
    public void dhcpinit(){
       Sendcmd("pm grant com.pelledor.lib.chargingpole android.permission.WRITE_EXTERNAL_STORAGE");
       Sendcmd("settings put secure user_setup_complete 0 ");
       Sendcmd("settings put global policy_control immersive.full=*");
       Sendcmd("pm grant com.pelledor.lib.chargingpole android.permission.READ_EXTERNAL_STORAGE");
       Sendcmd("pm grant com.pelledor.lib.chargingpole android.permission.READ_PHONE_STATE");

    }
    public  String Sendcmd(String data){
        return cmd.do_exec(data);
    }

    /**
     * Uses one su session to set the adb TCP port, stop adbd and start it again, waiting 3 s after
     * each step, so the call takes at least 9 s. The output is read but not returned or logged.
     */
    public void setadb(){
        String s = "";
        String s1 = "";
        Runtime runtime = Runtime.getRuntime();
        
        try {
            Process p = runtime.exec("su");
            DataOutputStream initos =  new DataOutputStream( p.getOutputStream()); 
            initos.writeBytes("setprop service.adb.tcp.port 5555\n");
            initos.flush();
            Thread.sleep(3000);
            initos.writeBytes("stop adbd\n");
            initos.flush();
            Thread.sleep(3000);
            initos.writeBytes("start adbd\n");
            initos.flush();
            Thread.sleep(3000);
            initos.writeBytes("exit\n");
            initos.flush();
            initos.close();
            p.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));  
            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream())); 
            String line;  
            while ((line = in.readLine()) != null) {  
                s += line + " ";  
            }  
            while ((line = err.readLine()) != null) {  
                s1 += line + " ";  
            }  
            p.destroy();
         }
  
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean ckip() {
        String ip="";
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName("eth0");
                for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()){
                        ip = inetAddress.toString();
                        break;    
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("bgsvc", "ip " + ip);            

            if (!ip.contains("192.168.5.1"))
            {
                
                // Only the address is given here; ifconfig chooses the rest.
                do_exec("ifconfig eth0 192.168.5.1");
                
                do_exec("sleep 1");
                setadb();
            
            }

            // Reads the address again so the result reflects what the interface holds after the
            // change.
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName("eth0");
                for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()){
                        ip = inetAddress.toString();
                        break;    
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ip.contains("192.168.5.1")){
                return true;    
            }
            else
            {
                return false; 
            }

    }

    /**
     * Runs the DHCP start-up off the main thread and clears dhcpflag when it finishes.
     */
    public class dhcpset extends Thread{
        public void run(){
            super.run(); 
            dhcpflag = true; 
            // Waits for init, so ckip has set eth0 before dnsmasq binds to it.
            try { init.join(); } catch (InterruptedException e) { e.printStackTrace(); }
            // Creates the directory that holds the pid and lease files; if it already exists, the
            // error only goes into the stderr log.
            do_exec("mkdir /data/dnsmasq");
            if (dhcpup() == false){
                // The leading space does not matter to the shell. The range gives out the eleven
                // addresses .100 to .110, and the pid file written here is the one dhcpup reads.
                do_exec(" dnsmasq --dhcp-range=192.168.5.100,192.168.5.110,72 --pid-file=/data/dnsmasq/dnsmasq.pid --dhcp-leasefile=/data/dnsmasq/dnsmasq.leases");

            }
            dhcpflag = false;
        }
    }


}
