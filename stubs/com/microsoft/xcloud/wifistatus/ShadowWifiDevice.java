/*
 * Stand-in for the device's Wi-Fi hardware: a Robolectric shadow of WifiManager whose signal scale
 * is fixed, as a device's is, and whose level is worked out from the RSSI. Robolectric's own
 * WifiManager gives 0 for both.
 */
package com.microsoft.xcloud.wifistatus;

import android.net.wifi.WifiManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiDevice extends ShadowWifiManager {
    /** The top of this device's signal scale. */
    public static final int MAX_SIGNAL_LEVEL = 4;
    private static final int WEAKEST_RSSI = -100;
    private static final int STRONGEST_RSSI = -55;

    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected int getMaxSignalLevel() {
        return MAX_SIGNAL_LEVEL;
    }

    /** Spreads the RSSI from the weakest to the strongest evenly over 0 to the top level. */
    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected int calculateSignalLevel(int rssi) {
        // Works the level out on a fixed linear scale here; Android's WifiManager asks the system
        // Wi-Fi service instead.
        int level = (rssi - WEAKEST_RSSI) * MAX_SIGNAL_LEVEL / (STRONGEST_RSSI - WEAKEST_RSSI);
        return Math.max(0, Math.min(MAX_SIGNAL_LEVEL, level));
    }
}
