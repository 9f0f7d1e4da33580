/*
 * Checks the WifiStatusPlugin's getWifiStatus action by faking the active network with
 * Robolectric's connectivity and Wi-Fi shadows, while ShadowWifiDevice supplies a fixed 0 to 4
 * signal scale. Each test sets a connection through connect, runs the action through
 * MainActivityTest.execute, and reads either the JSON that comes back or the not-connected error.
 * The field initializer launches a fresh app for every test instance, and JUnit makes a new
 * instance for each test.
 */
package com.microsoft.xcloud.wifistatus;

import static altero.fire.tv.MainActivityTest.execute;
import static altero.fire.tv.MainActivityTest.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.VpnManager;
import android.net.VpnTransportInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDevice.class)
public class WifiStatusPluginTest {
    private final CordovaPlugin wifiStatus = plugin("WifiStatusPlugin");

    /** A Wi-Fi connection at frequency (MHz) and rssi (dBm). */
    private static WifiInfo wifi(int frequency, int rssi) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setFrequency(frequency);
        shadowOf(wifiInfo).setRssi(rssi);
        // The tests read networkId back and expect this same 7.
        shadowOf(wifiInfo).setNetworkId(7);
        // COMPLETED is the supplicant state that Android reports once association and
        // authentication are done.
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        return wifiInfo;
    }

    /** Gives the active network transportInfo, or drops its capabilities when that is null. */
    private static void connect(TransportInfo transportInfo) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = null;
        if (transportInfo != null) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).setTransportInfo(transportInfo);
        }
        // Setting null makes getNetworkCapabilities of the active network return null, as for a
        // network with no capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private JSONObject status() throws Exception {
        PluginResult result = execute(wifiStatus, "getWifiStatus", new JSONArray());
        // The message doubles as the assertion text, so an error result shows its reason.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void getWifiStatusGivesTheBandAndTheSignalOnTheDeviceScale() throws Exception {
        // On ShadowWifiDevice's scale, -67 dBm gives (-67 + 100) * 4 / 45 = 132 / 45 = 2 by
        // integer division, and 2 out of 4 is the expected quality of 0.5; 5180 MHz is a 5 GHz
        // channel.
        connect(wifi(5180, -67));
        JSONObject status = status();
        assertEquals(7, status.getInt("networkId"));
        assertEquals("5GHz", status.getString("frequency"));
        assertEquals(2, status.getInt("signalStrength"));
        assertEquals(ShadowWifiDevice.MAX_SIGNAL_LEVEL, status.getInt("maxSignalStrength"));
        assertEquals(0.5, status.getDouble("signalQuality"), 1e-6);
    }

    @Test
    public void otherFrequenciesGiveTheirBand() throws Exception {
        connect(wifi(2437, -67));
        assertEquals("2.4GHz", status().getString("frequency"));
        // 2437 MHz lies in the 2.4 GHz band, while 3600 MHz is in neither band and falls through
        // to Unknown.
        connect(wifi(3600, -67));
        assertEquals("Unknown", status().getString("frequency"));
    }

    private void assertNotConnected() throws Exception {
        PluginResult result = execute(wifiStatus, "getWifiStatus", new JSONArray());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(WifiStatusPlugin.NOT_CONNECTED_ERROR, result.getStrMessage());
    }

    @Test
    public void noCapabilitiesOrAVpnGiveTheNotConnectedError() throws Exception {
        connect(null);
        assertNotConnected();
        // A VPN transport gives the same error as no capabilities, so capabilities being present
        // is not enough to count as connected.
        connect(new VpnTransportInfo(VpnManager.TYPE_VPN_PLATFORM, null));
        assertNotConnected();
    }

    @Test
    public void belowApi31TheConnectionInfoOfNoNetworkGivesTheNotConnectedError() throws Exception {
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to R (API 30) sends the plugin down its path for releases before 31,
        // through WifiManager's connection info; finally restores the real level even when an
        // assert fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // Before any connection info is set, the shadow reports no network, which gives the
            // not-connected error.
            assertNotConnected();
            shadowOf(wifiManager).setConnectionInfo(wifi(2437, -67));
            assertEquals(7, status().getInt("networkId"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertFalse(wifiStatus.execute("scan", new JSONArray(), null));
    }
}
