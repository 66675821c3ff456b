/*
 * Checks wifi against Robolectric's WifiManager and ConnectivityManager. The tests cover scanning
 * into its SSID, scan and configured lists, and building WifiConfiguration entries for the NONE,
 * WPA, WPA2 and WEP types and enabling them. They also cover refusing unknown types and
 * unconfigured ids, switching the radio, and reporting the SSID only when connected. Each test
 * gets a fresh application and wifi, and RadioOff replaces WifiManager where adding must fail.
 */
package com.pelledor.lib.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Scan, networks, Wi-Fi on and off and the connection through {@link wifi}, with Robolectric's WifiManager
 * and ConnectivityManager as the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private Context context;
    private WifiManager wifiManager;
    /**
     * A fresh wifi is built on the application context in setUp, so the lists it fills do not
     * carry over between tests.
     */
    private wifi w;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        w = new wifi(context);
    }

    /**
     * Builds a ScanResult that has only an SSID set, which is enough for the SSID list.
     */
    private static ScanResult scanResult(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        return r;
    }

    private List<WifiConfiguration> configured() {
        return wifiManager.getConfiguredNetworks();
    }

    @Test
    public void scanListsSsidsLeavingOutEmptyOnesAndRefreshesLists() {
        // Three results, one with an empty SSID, plus one configured network: the empty SSID must
        // be dropped from wifissid while scanResultList keeps all three.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("home"), scanResult(""), scanResult("office")));
        wifiManager.addNetwork(new WifiConfiguration());

        w.startScan();

        assertEquals(Arrays.asList("home", "office"), w.wifissid);
        assertEquals(3, w.scanResultList.size());
        assertEquals(1, w.wifiConfigurationList.size());

        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("cafe")));
        // A second scan replaces wifissid rather than appending to it, so only "cafe" remains.
        w.startScan();
        assertEquals(Arrays.asList("cafe"), w.wifissid);
    }

    @Test
    public void wpa2AddsQuotedNetworkAndEnablesIt() {
        w.addNetWorkAndConnect("home", "secret", "WPA2");

        assertEquals(1, configured().size());
        WifiConfiguration c = configured().get(0);
        // SSID and key are stored wrapped in double quotes, as WifiConfiguration expects for ASCII
        // values.
        assertEquals("\"home\"", c.SSID);
        assertEquals("\"secret\"", c.preSharedKey);
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(c.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
        // The network is enabled by its new id, with the second argument true.
        assertEquals(Pair.create(c.networkId, true), shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void noneAndWpaGiveTheirKeysAndWepIsBare() {
        w.addNetWorkAndConnect("open", "", "NONE");
        w.addNetWorkAndConnect("old", "pw", "WPA");
        w.addNetWorkAndConnect("wep", "pw", "WEP");

        // The list is read in the order the networks were added: open, then WPA, then WEP.
        List<WifiConfiguration> c = configured();
        assertEquals(3, c.size());
        assertTrue(c.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"pw\"", c.get(1).preSharedKey);
        assertTrue(c.get(1).allowedProtocols.get(WifiConfiguration.Protocol.WPA));
        assertEquals("\"wep\"", c.get(2).SSID);
        // WEP gets only its quoted SSID, with no key and no key management bits.
        assertNull(c.get(2).preSharedKey);
        assertTrue(c.get(2).allowedKeyManagement.isEmpty());
    }

    @Test
    public void emptySsidOrUnknownTypeAddsNothing() {
        // An empty SSID and the unknown type "WPA3" both add nothing and enable nothing.
        w.addNetWorkAndConnect("", "secret", "WPA2");
        w.addNetWorkAndConnect("home", "secret", "WPA3");

        assertTrue(configured().isEmpty());
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void idThatIsNotConfiguredIsNotEnabled() {
        int id = w.addNetWork(new WifiConfiguration());

        // id + 1 is not among the configured networks, so nothing is enabled; the real id then is.
        w.connetionConfiguration(id + 1);
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());

        w.connetionConfiguration(id);
        assertEquals(Pair.create(id, true), shadowOf(wifiManager).getLastEnabledNetwork());
    }

    /** WifiManager with the radio off: it adds no network and has no list of configured ones. */
    @Implements(WifiManager.class)
    public static class RadioOff extends ShadowWifiManager {
        @Implementation
        protected int addNetwork(WifiConfiguration config) {
            // -1 is the failure result WifiManager.addNetwork gives.
            return -1;
        }

        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return null;
        }
    }

    @Test
    @Config(shadows = RadioOff.class)
    public void addingWhileWifiIsOffEnablesNothing() {
        // With addNetwork failing and a null configured list, the add must enable nothing and must
        // not throw.
        w.addNetWorkAndConnect("home", "secret", "WPA2");

        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void wifiSwitchesOnAndOff() {
        // ckwifi must agree with WifiManager.isWifiEnabled after each switch.
        w.closewifi();
        assertFalse(w.ckwifi());
        assertFalse(wifiManager.isWifiEnabled());

        w.openwifi();
        assertTrue(w.ckwifi());
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void ssidIsEmptyUntilWifiIsConnected() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifiManager).setConnectionInfo(info);
        // WifiInfo alone is not enough: until ConnectivityManager reports the Wi-Fi network
        // connected, testNetwork is false and getssid gives an empty string.
        assertFalse(w.testNetwork());
        assertEquals("", w.getssid());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(w.testNetwork());
        // Once connected, getssid returns the SSID in double quotes.
        assertEquals("\"home\"", w.getssid());
    }
}
