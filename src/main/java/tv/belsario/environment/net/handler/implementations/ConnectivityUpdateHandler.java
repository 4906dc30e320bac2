/*
 * Decides whether connection type or state moved between the current and new network info. It
 * records the result as the connectivity-changed flag and writes the chosen type and state into
 * the updated network info; every change is then passed on with true.
 */
package tv.belsario.environment.net.handler.implementations;

import androidx.annotation.NonNull;

import tv.belsario.environment.net.handler.base.BaseNetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.environment.net.info.NetworkInfo;

/**
 * Network handler that calculates whether connectivity has changed by comparing both the
 * connection-type and connection-state.
 *
 * A new cellular type while connected to WiFi is not treated as a connectivity change.
 */
public class ConnectivityUpdateHandler extends BaseNetworkHandler {

    @Override
    public void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
        int currentType = internalNetworkInfo.getCurrentNetworkInfo().getConnectionType();
        int currentState = internalNetworkInfo.getCurrentNetworkInfo().getConnectionState();
        int newType = internalNetworkInfo.getNewNetworkInfo().getConnectionType();
        int newState = internalNetworkInfo.getNewNetworkInfo().getConnectionState();

        // current WiFi connected, new type cellular
        boolean isCellularUpdateWhileConnectedToWifi = currentType == NetworkInfo.WIFI
                && currentState == NetworkInfo.CONNECTED && newType == NetworkInfo.CELLULAR;
        boolean connectivityChangeCondition = currentType != newType || currentState != newState;

        // Example: current WIFI/CONNECTED with new CELLULAR/CONNECTED is treated as unchanged, and
        // the updated info keeps WIFI/CONNECTED; current CELLULAR/CONNECTED with new
        // WIFI/CONNECTED differs in type and counts as a change.
        if (isCellularUpdateWhileConnectedToWifi || !connectivityChangeCondition) {
            log("Connectivity type/state did not change");
            internalNetworkInfo.setConnectivityChanged(false);
            // The updated info is always filled in, here with the current values, so later
            // handlers can read it without checking the flag.
            internalNetworkInfo.getUpdatedNetworkInfo().setConnectionType(currentType);
            internalNetworkInfo.getUpdatedNetworkInfo().setConnectionState(currentState);
        } else {
            log("Connectivity type/state changed %s/%s -> %s/%s",
                    internalNetworkInfo.getCurrentNetworkInfo().getConnectionTypeString(),
                    internalNetworkInfo.getCurrentNetworkInfo().getConnectionStateString(),
                    NetworkInfo.toConnectionTypeString(newType),
                    NetworkInfo.toConnectionStateString(newState));
            internalNetworkInfo.setConnectivityChanged(true);
            internalNetworkInfo.getUpdatedNetworkInfo().setConnectionType(newType);
            internalNetworkInfo.getUpdatedNetworkInfo().setConnectionState(newState);
        }

        // Whether flagged as changed or not, the change still continues; only the flag and the
        // updated info differ.
        callback.onCompletion(true, internalNetworkInfo);
    }
}
