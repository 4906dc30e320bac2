/*
 * Probes a single host on a background thread and reports the outcome to the command callback. The
 * callback gets onSuccess(true) when the host answered within the timeout and onFailure with the
 * address otherwise.
 */
package tv.belsario.environment.net.handler.implementations.reachability;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Uses InetAddress#isReachable to decide whether a remote host responds.
 *
 * Intended for testing local reachability.
 */
public class SimplePingCommand extends Command<Boolean> {

    private final String address;
    private final long pingTimeoutInMilliSeconds;

    public SimplePingCommand(@NonNull String address, long pingTimeoutInMilliSeconds) {
        this.address = address;
        this.pingTimeoutInMilliSeconds = pingTimeoutInMilliSeconds;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Starts false so that a lookup or probe that throws an IOException is reported as
                // unreachable rather than propagated.
                boolean isReachable = false;

                try {
                    // Resolves the address first; an unresolvable name raises
                    // UnknownHostException, which is an IOException subtype and lands in the catch
                    // below.
                    InetAddress ip = InetAddress.getByName(address);
                    // The stored long timeout is narrowed to int because isReachable takes its
                    // timeout in milliseconds as an int.
                    isReachable = ip.isReachable((int) pingTimeoutInMilliSeconds);
                } catch (IOException ioException) {
                    Logger.w(LOG_TAG, "Failed to  ping inet address with error=" + ioException.getLocalizedMessage());
                }

                if (isReachable) {
                    Logger.i(LOG_TAG, "Ping to ip= " + address + " succeeded");
                    callback.onSuccess(true);
                } else {
                    Logger.i(LOG_TAG, "Ping to ip=" + address +" failed");
                    callback.onFailure(BelsarioError.newError("Unable to ping inet address: " + address));
                }
            }
        });
    }
}
