/*
 * Checks whether the device's own internal IP answers a reachability probe and reports the result
 * through the callback. The IP comes from the provider; an empty or null address fails at once
 * with BAD_ARGS. Otherwise a ping command with a 2000 ms timeout runs, and its result goes
 * straight to the caller's callback.
 */
package tv.belsario.environment.net.handler.implementations.reachability;

import android.text.TextUtils;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LocalReachability {

    private final String LOG_TAG = getClass().getSimpleName();

    private SimplePingCommand simplePingCommand;
    private final LocalReachabilityIpProvider ipProvider;

    private static final int PING_TIMEOUT = 2000;  // 2 seconds

    public LocalReachability(LocalReachabilityIpProvider ipProvider) {
        this.ipProvider = ipProvider;
    }

    public void localReachabilityChange(final ICommandCallback<Boolean> callback) {
        String ip = ipProvider.getInternalIp();

        Logger.v(LOG_TAG, "Verifying local reachability change with device ip=" + ip);

        if (TextUtils.isEmpty(ip)) {
            BelsarioError error = BelsarioError.newError("BAD_ARGS", "Device IP invalid");
            callback.onFailure(error);
            return;
        }

        simplePingCommand = new SimplePingCommand(ip, PING_TIMEOUT);
        simplePingCommand.setTimeout(PING_TIMEOUT);
        simplePingCommand.execute(callback);
    }

}
