/*
 * Wraps Android's WifiManager to scan, store and connect to networks, switch Wi-Fi on or off, and
 * report the connection. Connecting flows through addNetWorkAndConnect(ssid, pw, type), then
 * createWifiConfiguration, then addNetWorkAndConnect(config), addNetWork and
 * connetionConfiguration. startScan refreshes scanResultList, wifiConfigurationList and wifissid.
 * addNetWork calls it after adding a network so the new id is in wifiConfigurationList, which
 * configurationNetWorkIdCheck searches before enableNetwork is called. DEBUG controls most of the
 * logging.
 */
package com.pelledor.lib.background;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class wifi {
        /**
         * Null if the system service is unavailable; some methods check for this, while ckwifi,
         * openwifi, closewifi and getssid call it directly.
         */
        private WifiManager mWifiManager;
        /**
         * Filled by startScan; null until the first call.
         */
        public List<ScanResult> scanResultList;
        /**
         * Saved networks as of the last startScan; configurationNetWorkIdCheck returns false while
         * this is null.
         */
        public List<WifiConfiguration> wifiConfigurationList;
        Context mContext;
        /**
         * Non-empty SSIDs from the last scan; duplicates from several access points are kept.
         */
        public List<String> wifissid = new ArrayList<String>();
        public List<String> list = new ArrayList<String>();
        
        public boolean DEBUG = false;

        public wifi(Context _context){
            mContext = _context;
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);  
        }
        /**
         * The SSID and password are wrapped in double quotes, so ssid Home becomes "\"Home\"".
         * NONE allows only open key management. WPA uses TKIP with the WPA protocol and marks the
         * network hidden. WPA2 uses RSN with both TKIP and CCMP. WEP and IEEE8021XEAP return a
         * config with only the SSID set. Any other type returns null, and a null type throws in
         * the switch.
         */
        private WifiConfiguration createWifiConfiguration(String ssid, String _password, String type){
            WifiConfiguration _wifiConfiguration = new WifiConfiguration();
            _wifiConfiguration.allowedAuthAlgorithms.clear();
            _wifiConfiguration.allowedGroupCiphers.clear();
            _wifiConfiguration.allowedKeyManagement.clear();
            _wifiConfiguration.allowedPairwiseCiphers.clear();
            _wifiConfiguration.allowedProtocols.clear();
            _wifiConfiguration.SSID = "\"" + ssid + "\"";
            if (DEBUG){
                Log.d("bgsvc",ssid+" "+_wifiConfiguration.SSID);
            }
            switch(type){
                case "NONE":
                    _wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
                case "WPA":
                    _wifiConfiguration.preSharedKey = "\""+_password+"\"";
                    _wifiConfiguration.hiddenSSID = true;
                    _wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    _wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    _wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    _wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    _wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    _wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                    break;
                case "WPA2":
                    _wifiConfiguration.preSharedKey = "\""+_password+"\"";
                    _wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

                    _wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    _wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                    _wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                    _wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);            
                    _wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

                    _wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    _wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                    break;
                    
                case "WEP":
                    break;
                case "IEEE8021XEAP":
                    break;   
                default:
                    // A null config makes addNetWork return -255, so no connection is tried.
                    return null;                
                   
            }  
            if (DEBUG){
                Log.d("bgsvc","preSharedKey set " + (_wifiConfiguration.preSharedKey != null));
            }

            return _wifiConfiguration;
        }
        
        public void addNetWorkAndConnect(String ssid, String pw, String type){
            // An empty SSID does nothing; a null one throws on equals.
            if (mWifiManager != null && !ssid.equals("")){
                WifiConfiguration _wifiConfiguration = createWifiConfiguration(ssid,pw,type);
                
                addNetWorkAndConnect(_wifiConfiguration);
            }
            
        }
        /**
         * Matches saved networks by their quoted SSID and fills the list first if needed. If the
         * list is still null afterwards, the loop throws.
         */
        private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration _wifiConfiguration){
            if (null == wifiConfigurationList){
               startScan();
            }
            for (WifiConfiguration temp:wifiConfigurationList){
                Log.d("bgsvc","isWifiConfigurationSaved "+temp.SSID);
                if (temp.SSID.equals(_wifiConfiguration.SSID)){
                    if (DEBUG){
                        Log.d("bgsvc","isWifiConfigurationSaved");
                    }    
                    return temp;

                }
            }    
            return null;
        }
        
        /**
         * startScan only asks for a new scan, and getScanResults returns the results cached at
         * that moment, so the lists may come from an earlier scan. synchronized keeps two
         * refreshes from interleaving the clear and the adds on wifissid.
         */
        public synchronized void startScan(){ 
            if(null != mWifiManager){
                mWifiManager.startScan();
                scanResultList = mWifiManager.getScanResults();
                wifiConfigurationList = mWifiManager.getConfiguredNetworks();
                wifissid.clear();
                if (scanResultList!=null && scanResultList.size()>0){
                    for (int i = 0; i < scanResultList.size(); i++) { 
                        if (scanResultList.get(i).SSID.equals("")){
                            continue;
                        }
                        else{
                          
                            wifissid.add(scanResultList.get(i).SSID);
                        }
                    } 

                }
               

            }
        } 
        /**
         * -255 is this class's own "not added" value. A failed WifiManager.addNetwork returns -1
         * instead, which goes on to connetionConfiguration; there the id check finds no match and
         * nothing is enabled.
         */
        public void addNetWorkAndConnect(WifiConfiguration _wifiConfiguration){
            int _id = addNetWork(_wifiConfiguration);  
            if (DEBUG){
                Log.d("bgsvc","addNetWorkAndConnect");
            }
            if (_id != -255){
                connetionConfiguration(_id);
            }  
        }
        
        public int addNetWork(WifiConfiguration _wifiConfiguration){
            int netWorkId = -255;
            if (_wifiConfiguration == null || mWifiManager == null ){
                ;
            }
            else
            {
                netWorkId = mWifiManager.addNetwork(_wifiConfiguration);
                if (DEBUG){
                    Log.d("bgsvc","addNetWork "+netWorkId);
                }
                // Refreshes wifiConfigurationList so the new id can pass
                // configurationNetWorkIdCheck.
                startScan();
            }
            
            return netWorkId;
        }
        
        /**
         * Enables the network only if its id is in the last loaded saved list; true asks
         * WifiManager to disable the other networks while it connects.
         */
        public void connetionConfiguration(int index){
            if (DEBUG){
                Log.d("bgsvc","connetionConfiguration");
            }
            if(!configurationNetWorkIdCheck(index) || mWifiManager == null){
                if (DEBUG){
                    Log.d("bgsvc", "connect error");
                }               
            }
            else{   
                boolean result = mWifiManager.enableNetwork(index, true);  
                if (DEBUG){
                    Log.d("bgsvc", result+"");
                }
            }
            
        } 
        
        /**
         * Searches wifiConfigurationList for a matching networkId; there is no refresh here, so
         * the list from the last startScan is used.
         */
        private boolean configurationNetWorkIdCheck(int index){
            
            if (DEBUG){
                Log.d("bgsvc","configurationNetWorkIdCheck");
            }
            if (null == wifiConfigurationList){
                return false;
            }
            for (WifiConfiguration temp:wifiConfigurationList){
                if (DEBUG){
                    Log.d("bgsvc", temp.networkId+" "+index);
                }
                if (temp.networkId == index){
                    return true;    
                }
            }
            return false;
        }

        public boolean ckwifi(){
            return mWifiManager.isWifiEnabled();
        }

        public void openwifi(){
            Log.d("bgsvc","openwifi ");
            if (!mWifiManager.isWifiEnabled()) {   
               mWifiManager.setWifiEnabled(true);   
            }  
        
        }

        public void closewifi(){
            if (mWifiManager.isWifiEnabled()) {   
               mWifiManager.setWifiEnabled(false);   
            }  
        
        }

        /**
         * Looks up the Wi-Fi NetworkInfo twice and returns true only when its state is CONNECTED;
         * availability is only logged.
         */
        public boolean testNetwork() {
            ConnectivityManager connectivityManager = 
            (ConnectivityManager) mContext.
            getSystemService(Context.CONNECTIVITY_SERVICE);
             
            NetworkInfo wifiInfo = 
            		connectivityManager.getNetworkInfo(
            		        ConnectivityManager.TYPE_WIFI);
            
            if(wifiInfo.isAvailable()){ 
            	if (DEBUG){
            		Log.i("bgsvc", "wifi available");
            	}
            }else{
            	if (DEBUG){
            		Log.i("bgsvc", "wifi not available");
            	}
            }
            if (DEBUG){
            	Log.i("bgsvc", "connected " + wifiInfo.isConnected());
            }
            
            if (NetworkInfo.State.CONNECTED == connectivityManager
            				.getNetworkInfo(
            				        ConnectivityManager.TYPE_WIFI)
            				.getState()) {
            	if (DEBUG){
            		Log.i("bgsvc", "wifi is connected");
            	}
            	return true;			
            } else {
            	return false;		
            }
        }


       public void setDEBUG(boolean d){
            DEBUG=d;
        }

       /**
        * Returns the SSID as WifiInfo reports it, usually in quotes, or "" when testNetwork says
        * Wi-Fi is not connected.
        */
       public String getssid(){
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo(); 
            String ssid = "";
            if (testNetwork()){
                ssid = wifiInfo.getSSID();
            }
            return ssid;
                
        }    

}
