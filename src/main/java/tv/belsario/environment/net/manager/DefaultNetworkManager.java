/*
 * Stands in as an INetworkManager that observes nothing: each query returns a fixed empty answer
 * (a fresh NetworkInfo, "UNKNOWN", zero, false), and callbacks are neither stored nor called, so
 * listeners added here never fire.
 */
package tv.belsario.environment.net.manager;

import androidx.annotation.NonNull;

import tv.belsario.environment.net.info.NetworkInfo;

/**
 * No-op implementation that reports an empty network state and ignores callbacks.
 */
public class DefaultNetworkManager implements INetworkManager {

    @NonNull
    @Override
    public NetworkInfo getNetworkInfo() {
        // A new instance is made per call, so a caller that mutates it affects no other caller.
        return new NetworkInfo();
    }

    @NonNull
    @Override
    public String getDefaultNetworkId() {
        return "UNKNOWN";
    }

    @Override
    public int getWifiOnCount() {
        return 0;
    }

    @Override
    public boolean isConnectedToLocalNetwork() {
        return false;
    }

    @Override
    public boolean isConnectedToCellularNetwork() {
        return false;
    }

    @Override
    public void addNetworkChangeCallback(@NonNull NetworkChangeCallback callback) {

    }

    @Override
    public void removeNetworkChangeCallback(@NonNull NetworkChangeCallback callback) {

    }
}
