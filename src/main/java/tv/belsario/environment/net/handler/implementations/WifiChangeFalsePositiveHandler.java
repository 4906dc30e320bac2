/*
 * Double-checks a WiFi change when the device stays WiFi-connected on a network whose SSID starts
 * with "TMP" and the internal IP did not change. In that case it runs a LocalReachability check
 * with the configured IP provider. A success clears the wifi-changed flag as a false positive, and
 * a failure leaves it alone. In both cases, as in every skip, the change continues with true.
 */
package tv.belsario.environment.net.handler.implementations;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.environment.net.handler.base.BaseNetworkHandler;
import tv.belsario.environment.net.handler.implementations.reachability.LocalReachability;
import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityIpProvider;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Network handler that detects through local-reachability whether a WIFI network change is a false positive.
 */
public class WifiChangeFalsePositiveHandler extends BaseNetworkHandler {

    /**
     * Replaced with a new instance on every validation; the field keeps the latest one referenced
     * while its check runs.
     */
    private LocalReachability localReachability;

    private LocalReachabilityIpProvider localReachabilityIpProvider;

    public void setLocalReachabilityIPProvider(LocalReachabilityIpProvider localReachabilityIpProvider) {
        this.localReachabilityIpProvider = localReachabilityIpProvider;
    }

    @Override
    public void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
        // Reads the updated info and the IP-changed flag, which earlier handlers such as
        // ConnectivityUpdateHandler and IPUpdateHandler fill in, so this handler belongs after
        // them in the chain.
        boolean currentNetworkInfoCondition = internalNetworkInfo.getCurrentNetworkInfo().getConnectionType() == NetworkInfo.WIFI
                && internalNetworkInfo.getCurrentNetworkInfo().getConnectionState() == NetworkInfo.CONNECTED;
        boolean updatedNetworkInfoCondition = internalNetworkInfo.getUpdatedNetworkInfo().getConnectionType() == NetworkInfo.WIFI
                && internalNetworkInfo.getUpdatedNetworkInfo().getConnectionState() == NetworkInfo.CONNECTED;
        boolean tmpWiFiCondition = internalNetworkInfo.getUpdatedNetworkInfo().getSsid().startsWith("TMP");
        boolean noInternalIPChangeCondition = !internalNetworkInfo.isIpChanged();

        if (currentNetworkInfoCondition && updatedNetworkInfoCondition && tmpWiFiCondition && noInternalIPChangeCondition) {
            doFalsePositiveValidation(internalNetworkInfo, callback);
        } else {
            log("Skipping WiFi change validation");
            callback.onCompletion(true, internalNetworkInfo);
        }
    }

    @VisibleForTesting
    void doFalsePositiveValidation(@NonNull final InternalNetworkInfo internalNetworkInfo, @NonNull final Callback callback) {
        // Without a provider, which is set through the factory before the chain is built,
        // validation is skipped and the change passes on unaltered.
        if (null == localReachabilityIpProvider) {
            log("Skipping WiFi change validation because localReachabilityIPProvider is not set!");
            callback.onCompletion(true, internalNetworkInfo);
            return;
        }

        localReachability = new LocalReachability(localReachabilityIpProvider);
        localReachability.localReachabilityChange(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                log("Wifi change false positive detected");
                // Only this flag is cleared; type, state and IP in the updated info stay as
                // earlier handlers set them.
                internalNetworkInfo.setWifiChanged(false);
                callback.onCompletion(true, internalNetworkInfo);
            }

            @Override
            public void onFailure(BelsarioError error) {
                log("Wifi change seems to true positive");
                callback.onCompletion(true, internalNetworkInfo);
            }
        });
    }
}
