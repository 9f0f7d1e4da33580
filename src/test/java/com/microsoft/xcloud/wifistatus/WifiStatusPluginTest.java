package com.microsoft.xcloud.wifistatus;

import static altero.fire.tv.MainActivityTest.execute;
import static altero.fire.tv.MainActivityTest.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDevice.class)
public class WifiStatusPluginTest {
    private final CordovaPlugin wifiStatus = plugin("WifiStatusPlugin");

    /** Connects the active network to Wi-Fi at frequency (MHz) and rssi (dBm), or drops its capabilities. */
    private static void connect(Integer frequency, int rssi) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = null;
        if (frequency != null) {
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setFrequency(frequency);
            shadowOf(wifiInfo).setRssi(rssi);
            shadowOf(wifiInfo).setNetworkId(7);
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).setTransportInfo(wifiInfo);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private JSONObject status() throws Exception {
        PluginResult result = execute(wifiStatus, "getWifiStatus", new JSONArray());
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void getWifiStatusGivesTheBandAndTheSignalOnTheDeviceScale() throws Exception {
        connect(5180, -67);
        JSONObject status = status();
        assertEquals(7, status.getInt("networkId"));
        assertEquals("5GHz", status.getString("frequency"));
        assertEquals(2, status.getInt("signalStrength"));
        assertEquals(ShadowWifiDevice.MAX_SIGNAL_LEVEL, status.getInt("maxSignalStrength"));
        assertEquals(0.5, status.getDouble("signalQuality"), 1e-6);
    }

    @Test
    public void otherFrequenciesGiveTheirBand() throws Exception {
        connect(2437, -67);
        assertEquals("2.4GHz", status().getString("frequency"));
        connect(3600, -67);
        assertEquals("Unknown", status().getString("frequency"));
    }

    @Test
    public void noCapabilitiesGiveTheNotConnectedError() throws Exception {
        connect(null, 0);
        PluginResult result = execute(wifiStatus, "getWifiStatus", new JSONArray());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(WifiStatusPlugin.NOT_CONNECTED_ERROR, result.getStrMessage());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertFalse(wifiStatus.execute("scan", new JSONArray(), null));
    }
}
