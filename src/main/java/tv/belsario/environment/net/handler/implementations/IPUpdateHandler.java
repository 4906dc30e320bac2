package tv.belsario.environment.net.handler.implementations;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.environment.net.handler.base.BaseNetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.NetworkUtils;

/**
 * Network handler that calculates whether the internal-ip has changed.
 *
 * The IP is not treated as changed for a cellular update while connected to WiFi,
 * or for a cellular state change.
 */
public class IPUpdateHandler extends BaseNetworkHandler {

    /**
     * The public constructor builds its own instance; the test constructor lets one be injected.
     */
    private final NetworkUtils networkUtils;

    public IPUpdateHandler() {
        networkUtils = new NetworkUtils();
    }

    @VisibleForTesting
    public IPUpdateHandler(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    @Override
    public void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
        String currentInternalIp = internalNetworkInfo.getCurrentNetworkInfo().getInternalIpAddress();
        // The new address is read live from the device, not taken from the new network info.
        String newInternalIp = networkUtils.getIPV4Address();

        int currentType = internalNetworkInfo.getCurrentNetworkInfo().getConnectionType();
        int currentState = internalNetworkInfo.getCurrentNetworkInfo().getConnectionState();
        int newType = internalNetworkInfo.getNewNetworkInfo().getConnectionType();
        int newState = internalNetworkInfo.getNewNetworkInfo().getConnectionState();

        // don't check ip update for a cellular update while connected to WiFi
        boolean isCellularUpdateWhileConnectedToWifi = currentType == NetworkInfo.WIFI
                && currentState == NetworkInfo.CONNECTED && newType == NetworkInfo.CELLULAR;

        // don't check ip update during cellular state change
        boolean isCellularStateChange = currentType == NetworkInfo.CELLULAR && newType == NetworkInfo.CELLULAR;

        // currentInternalIp must not be null. A null newInternalIp counts as a change.
        boolean isInternalIpChange = !currentInternalIp.equals(newInternalIp);

        // Always continues with true. When suppressed, the updated info keeps the current IP.
        if (isCellularUpdateWhileConnectedToWifi || isCellularStateChange || !isInternalIpChange) {
            log("Internal IP did NOT change %s = %s", currentInternalIp, newInternalIp);
            internalNetworkInfo.setIpChanged(false);
            internalNetworkInfo.getUpdatedNetworkInfo().setInternalIpAddress(currentInternalIp);
        } else {
            log("Internal IP changed from %s > to %s", currentInternalIp, newInternalIp);
            internalNetworkInfo.setIpChanged(true);
            internalNetworkInfo.getUpdatedNetworkInfo().setInternalIpAddress(newInternalIp);
        }

        callback.onCompletion(true, internalNetworkInfo);
    }
}
