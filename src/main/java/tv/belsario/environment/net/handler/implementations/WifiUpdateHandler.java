/*
 * Fills in the SSID and BSSID of a network transition when the new network is Wi-Fi, then flags
 * whether the Wi-Fi details changed. doWork reads the type and state of the new network and
 * queries the system Wi-Fi service only when that network is connected. It writes the result into
 * the updated network info and always completes the callback with true. setContext must be called
 * before doWork; without a context the lookup yields empty strings.
 */
package tv.belsario.environment.net.handler.implementations;

import android.content.Context;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import java.util.UUID;

import tv.belsario.environment.net.handler.INetworkHandler;
import tv.belsario.environment.net.handler.base.BaseNetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.environment.net.info.NetworkInfo;

public class WifiUpdateHandler extends BaseNetworkHandler {

    /**
     * Source of the Wi-Fi system service; it stays null until setContext is called, and while null
     * getWifiInfo returns an empty SSID/BSSID pair.
     */
    private Context context;

    public void setContext(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void doWork(@NonNull final InternalNetworkInfo networkInfo, @NonNull final INetworkHandler.Callback callback) {
        int newConnectionType = networkInfo.getNewNetworkInfo().getConnectionType();
        int newConnectionState = networkInfo.getNewNetworkInfo().getConnectionState();

        // Any Wi-Fi transition counts as a Wi-Fi change, even one that is not connected; in that
        // case the empty pair is logged and the SSID/BSSID of the updated info are left untouched.
        if (NetworkInfo.WIFI == newConnectionType) {
            WifiInfo wifiInfo = new WifiInfo("", "");
            if (NetworkInfo.CONNECTED == newConnectionState) {
                wifiInfo = getWifiInfo();
                networkInfo.getUpdatedNetworkInfo().setSsid(wifiInfo.ssid);
                networkInfo.getUpdatedNetworkInfo().setBssid(wifiInfo.bssid);
            }
            log("SSID/BSSID changed %s/%s -> %s/%s",
                    networkInfo.getNewNetworkInfo().getSsid(),
                    networkInfo.getNewNetworkInfo().getBssid(),
                    wifiInfo.ssid,
                    wifiInfo.bssid);
            networkInfo.setWifiChanged(true);
        } else {
            log("SSID/BSSID did not update");
            networkInfo.setWifiChanged(false);
        }

        callback.onCompletion(true, networkInfo);
    }

    @NonNull
    private WifiInfo getWifiInfo() {
        final String UNKNOWN_PREFIX = "TMP";

        WifiManager wifiManager = null != context ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
        android.net.wifi.WifiInfo info = null != wifiManager ? wifiManager.getConnectionInfo() : null;
        if (null == info) {
            return new WifiInfo("", "");
        }

        final String bssid = info.getBSSID();
        /*
         * A missing BSSID or the placeholder 02:00:00:00:00:00 does not identify
         * the network, so temporary random values are used instead.
         */
        if (null == bssid || "02:00:00:00:00:00".equals(bssid)) {
            // Each call draws two independent UUIDs, so the SSID and BSSID differ from each other
            // and from every earlier lookup, each in the form "TMP-" followed by a random UUID.
            return new WifiInfo(String.format("%s-%s", UNKNOWN_PREFIX, UUID.randomUUID()),
                    String.format("%s-%s", UNKNOWN_PREFIX, UUID.randomUUID()));
        }

        return new WifiInfo(info.getSSID(), bssid);
    }

    private static class WifiInfo {
        @NonNull
        final String ssid;
        @NonNull
        final String bssid;

       WifiInfo(@NonNull String ssid, @NonNull String bssid) {
            this.ssid = ssid;
            this.bssid = bssid;
        }
    }
}
