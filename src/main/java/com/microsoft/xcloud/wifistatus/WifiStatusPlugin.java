package com.microsoft.xcloud.wifistatus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiStatusPlugin extends CordovaPlugin {
    public static final String TAG = "WifiStatusPlugin";
    public static final String TWO_GHZ = "2.4GHz";
    public static final String FIVE_GHZ = "5GHz";
    public static final String SIX_GHZ = "6GHz";
    public static final String UNKNOWN = "Unknown";
    public static final String NOT_CONNECTED_ERROR = "The device is either not connected to a network, or the network is inaccessible.";
    public static final String JSON_FORMAT_ERROR = "Couldn't create the JSON response object: ";

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Fetched only on API 31 (S) and later. Below that it stays null, and getWifiStatus takes
        // the WifiManager path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectivityManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        switch (action) {
            case "getWifiStatus":
                cordova.getThreadPool().execute(() -> getWifiStatus(callbackContext, connectivityManager, wifiManager));
                return true;
            default:
                return false;
        }
    }

    private void getWifiStatus(CallbackContext callbackContext, ConnectivityManager connectivityManager, WifiManager wifiManager) {
        WifiInfo wifiInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // With no active network, null capabilities leave wifiInfo null, and the caller gets
            // NOT_CONNECTED_ERROR. So does an active network that is not Wi-Fi, such as a VPN.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null && capabilities.getTransportInfo() instanceof WifiInfo)
                wifiInfo = (WifiInfo) capabilities.getTransportInfo();
        } else {
            wifiInfo = wifiManager.getConnectionInfo();
            // Without a network the info still comes, with network id -1. The network id can also
            // be hidden as -1 while connected, so the supplicant state tells the two apart.
            if (wifiInfo != null && wifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
                wifiInfo = null;
        }

        if (wifiInfo == null) {
            callbackContext.error(NOT_CONNECTED_ERROR);
            return;
        }

        final int networkId = wifiInfo.getNetworkId();
        final int networkFrequency = wifiInfo.getFrequency();
        final String frequencyBand;
        // getFrequency is in MHz. For example 2437 gives 2.4GHz, 5180 gives 5GHz, and 5955 or
        // anything from 5925 up gives 6GHz. Values below 2400, from 2500 to 4999, or negative give
        // Unknown.
        if (networkFrequency >= 2400 && networkFrequency <= 2499)
            frequencyBand = TWO_GHZ;
        else if (networkFrequency >= 5925)
            frequencyBand = SIX_GHZ;
        else if (networkFrequency >= 5000)
            frequencyBand = FIVE_GHZ;
        else
            frequencyBand = UNKNOWN;

        int rssi = wifiInfo.getRssi();
        int maxLevel = 4;
        float calculatedSignalLevel;
        // From API 30 (R) the device sets the scale: the level runs from 0 to getMaxSignalLevel()
        // inclusive. The older call with 5 buckets returns 0 to 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            calculatedSignalLevel = wifiManager.calculateSignalLevel(rssi);
            maxLevel = wifiManager.getMaxSignalLevel();
        } else {
            calculatedSignalLevel = WifiManager.calculateSignalLevel(rssi, maxLevel + 1);
        }
        // Float division, because calculatedSignalLevel is a float. For example level 3 of max 4
        // gives 0.75.
        float signalQuality = calculatedSignalLevel / maxLevel;

        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("networkId", networkId);
            jsonResult.put("frequency", frequencyBand);
            jsonResult.put("signalQuality", signalQuality);
            // "signalStrength" holds the bucketed level, not the raw RSSI in dBm.
            jsonResult.put("signalStrength", calculatedSignalLevel);
            jsonResult.put("maxSignalStrength", maxLevel);
            callbackContext.success(jsonResult);
        } catch (JSONException ex) {
            callbackContext.error(JSON_FORMAT_ERROR + ex.toString());
        }
    }
}
