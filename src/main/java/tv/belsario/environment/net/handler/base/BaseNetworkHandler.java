/*
 * Forms the base link of a chain of responsibility for network updates. Handlers are appended to
 * the tail with addNext. handle logs the input, runs the subclass's doWork and, once doWork
 * completes, either passes the updated info to the next handler or reports back to the original
 * callback. That original callback travels unchanged down the chain, so it is invoked by whichever
 * handler stops the chain or is last in it.
 */
package tv.belsario.environment.net.handler.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.environment.net.handler.INetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.utils.Logger;

public abstract class BaseNetworkHandler implements INetworkHandler {

    private static final String LOG_TAG = "NetworkHandler";
    private final String CHILD_LOG_TAG = getClass().getSimpleName();

    @Nullable
    protected INetworkHandler nextHandler;

    @Override
    public void addNext(@NonNull INetworkHandler networkHandler) {
        // Appending walks recursively to the tail, so the order of addNext calls is the order of
        // handling. For example, a.addNext(b) then a.addNext(c) yields a, b, c.
        if (null == nextHandler) {
            nextHandler = networkHandler;
        } else {
            nextHandler.addNext(networkHandler);
        }
    }

    @Override
    public void handle(@NonNull final InternalNetworkInfo internalNetworkInfo,
                       @NonNull final Callback callback) {

        log("[TX=%s] Handling input %s, intermediary output %s",
                internalNetworkInfo.getTransactionId(),
                internalNetworkInfo.getNewNetworkInfo(),
                internalNetworkInfo.getUpdatedNetworkInfo());

        doWork(internalNetworkInfo, new Callback() {
            @Override
            public void onCompletion(boolean shouldGoToNextHandler, @Nullable InternalNetworkInfo updatedInternalNetworkInfo) {

                BaseNetworkHandler.this.log("[TX=%s] Finished handling input %s, intermediary output %s, shouldGoToNextHandler %s",
                        null != updatedInternalNetworkInfo ? updatedInternalNetworkInfo.getTransactionId() : "",
                        null != updatedInternalNetworkInfo ? updatedInternalNetworkInfo.getNewNetworkInfo() : null,
                        null != updatedInternalNetworkInfo ? updatedInternalNetworkInfo.getUpdatedNetworkInfo() : null,
                        shouldGoToNextHandler);

                boolean shouldTriggerCallback = true;

                // The chain continues only when the handler asks for it and supplies a non-null
                // result. A null result or a false flag ends processing here, and a handler with
                // no successor always reports to the callback.
                if (shouldGoToNextHandler && null != updatedInternalNetworkInfo) {
                    if (null != nextHandler) {
                        nextHandler.handle(updatedInternalNetworkInfo, callback);
                        shouldTriggerCallback = false;
                    }
                }
                if (shouldTriggerCallback) {
                    // Return to calling SDK to give information about the network
                    callback.onCompletion(shouldGoToNextHandler, updatedInternalNetworkInfo);
                }

            }
        });

    }

    public abstract void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback);

    protected void log(@NonNull String logMessage, @Nullable Object... args) {
        log(Logger.TYPE.VERBOSE, logMessage, args);
    }

    protected void log(Logger.TYPE type, @NonNull String logMessage, @Nullable Object... args) {
        // limit length of "CHILD_LOG_TAG" so that log messages are nicely aligned
        String logTagStr = String.format("%-26s: ", CHILD_LOG_TAG.substring(0, Math.min(CHILD_LOG_TAG.length(), 26)));
        Logger.log(LOG_TAG, logTagStr + String.format(logMessage, args) +  " Thread Id: " + Thread.currentThread().getId(), type);
    }

}
