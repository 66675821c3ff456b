/*
 * Runs one command through a root shell started with su and returns its standard output joined
 * into one string; on any exception it returns whatever it had read, possibly empty.
 */
package com.pelledor.lib.cmdline;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class cmd {

    public String do_exec(String cmd){
        String s = "";
        try{
            Process p = Runtime.getRuntime().exec("su");
            Log.d("bgsvc","send: "+cmd);
            DataOutputStream initos = new DataOutputStream(p.getOutputStream());
            initos.writeBytes(cmd + "\n");
            // Without exit the su shell stays open and waitFor blocks.
            initos.writeBytes("exit\n");
            initos.flush();
            p.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Each line ends in a space, so output "a" then "b" gives "a b ".
                s += line + " ";
            }
            p.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("bgsvc","s "+s);
        return s;
    }
}
