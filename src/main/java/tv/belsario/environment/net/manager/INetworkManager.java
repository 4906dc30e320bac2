package tv.belsario.environment.net.manager;

import androidx.annotation.NonNull;

import tv.belsario.environment.net.info.NetworkInfo;

/**
 * Interface defining the model of the network state that
 * includes:
 * - connectivity availability and type (i.e. LAN, WAN)
 * - connectivity info (WIFI, Cellular)
 * - ip address
 */
public interface INetworkManager {

    /**
     * NetworkManager invokes this only after an update it has flagged as a change.
     */
    interface NetworkChangeCallback {
        void onNetworkInfoChange(@NonNull NetworkInfo networkInfo);
    }

    /**
     * Never null; implementations return at least an empty NetworkInfo.
     */
    @NonNull
    NetworkInfo getNetworkInfo();

    // Default Network ID
    @NonNull
    String getDefaultNetworkId();

    // Impression counters - wifi
    int getWifiOnCount();

    boolean isConnectedToLocalNetwork();

    boolean isConnectedToCellularNetwork();

    /**
     * Implementations may ignore registrations entirely, as DefaultNetworkManager does.
     */
    void addNetworkChangeCallback(@NonNull NetworkChangeCallback callback);
    void removeNetworkChangeCallback(@NonNull NetworkChangeCallback callback);
}
