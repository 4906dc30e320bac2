/*
 * Stops any change whose new connection type is NONE; all others pass on unchanged.
 */
package tv.belsario.environment.net.handler.implementations;

import androidx.annotation.NonNull;

import tv.belsario.environment.net.handler.base.BaseNetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.Logger;

/**
 * Network handler that filters out the types of network change that are not supported.
 *
 * Unknown network change - not supported
 */
public class NetworkChangeFilterHandler extends BaseNetworkHandler {

    @Override
    public void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
        if (filterNetworkChange(internalNetworkInfo)) {
            // Completing with false and null ends the chain here, so no later handler sees this
            // change.
            callback.onCompletion(false, null);
        } else {
            // Everything else is forwarded with the same info object, untouched.
            callback.onCompletion(true, internalNetworkInfo);
        }
    }

    private boolean filterNetworkChange(@NonNull InternalNetworkInfo internalNetworkInfo) {
        // connection type NONE is unknown
        if (internalNetworkInfo.getNewNetworkInfo().getConnectionType() == NetworkInfo.NONE) {
            log(Logger.TYPE.WARNING, "Unsupported connection type, can't handle networkInfo(%s) %s",
                    internalNetworkInfo.getTransactionId(),
                    internalNetworkInfo.getNewNetworkInfo());
            return true;
        } else {
            return false;
        }
    }
}
