/*
 * Runs network changes one at a time through the rest of the chain. doWork queues each change with
 * its callback and starts a command if none is running. Each command refreshes the current network
 * info and hands the item to the next handler; when that finishes, the item's own callback is
 * completed and the next queued item is polled. The networkHandlerCommand field doubles as the
 * busy flag: it is non-null while items are being processed and reset to null once the queue is
 * drained.
 */
package tv.belsario.environment.net.handler.implementations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.environment.net.handler.base.QueueingNetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Network handler that serializes the network-info when it comes through,
 * and passes each change one by one to the next handler in the chain.
 */
public class SerializationHandler extends QueueingNetworkHandler {

    /**
     * Passed to each command's setTimeout, bounding one downstream pass to 4000 ms.
     */
    private static final int NETWORK_HANDLER_TIMEOUT = 4000; /* 4 seconds */

    private NetworkHandlerCommand networkHandlerCommand;

    private void setNetworkHandlerCommand(@Nullable NetworkHandlerCommand networkHandlerCommand) {
        synchronized (this) {
            this.networkHandlerCommand = networkHandlerCommand;
        }
    }

    @Nullable
    private NetworkHandlerCommand getNetworkHandlerCommand() {
        synchronized (this) {
            return networkHandlerCommand;
        }

    }

    @Override
    public synchronized void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
        QueuedNetworkInfo queuedNetworkInfo = new QueuedNetworkInfo(internalNetworkInfo, callback);
        addQueuedNetworkInfo(queuedNetworkInfo);

        // Example: A arrives while idle and starts a command; B and C arrive during it and are
        // only queued, then run in turn as each command completes.
        if (null == getNetworkHandlerCommand()) {
            // If the command is currently not executing, execute it now.
            // If the command is executing, nothing to do; queued network-infos are
            // picked up one after another once it completes.
            executeNextNetworkInfoAsCommand(internalNetworkInfo);
        }
    }

    private synchronized void executeNextNetworkInfoAsCommand(@NonNull final InternalNetworkInfo internalNetworkInfo) {
        QueuedNetworkInfo nextQueuedNetworkInfo = pollQueuedNetworkInfo();
        if (null != nextQueuedNetworkInfo) {
            log("Executing executeNextNetworkInfoAsCommand(%s) %s",
                    nextQueuedNetworkInfo.internalNetworkInfo.getTransactionId(),
                    nextQueuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo());

            NetworkHandlerCommand networkHandlerCommand = new NetworkHandlerCommand(nextQueuedNetworkInfo);
            networkHandlerCommand.setTimeout(NETWORK_HANDLER_TIMEOUT);
            setNetworkHandlerCommand(networkHandlerCommand);
            this.networkHandlerCommand.execute(new ICommandCallback<QueuedNetworkInfo>() {
                @Override
                public void onSuccess(QueuedNetworkInfo queuedNetworkInfo) {
                    if (null != queuedNetworkInfo.callback) {
                        // Completed with false because the downstream handlers have already run
                        // inside the command, so the outer chain must not forward the item again.
                        queuedNetworkInfo.callback.onCompletion(false, queuedNetworkInfo.internalNetworkInfo);
                    }
                    executeNextNetworkInfoAsCommand(internalNetworkInfo);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    // On failure, the item in the current command is completed with false and
                    // null, so its caller gets no info back, and the queue moves on.
                    if (null != getNetworkHandlerCommand() && null != getNetworkHandlerCommand().queuedNetworkInfo.callback) {
                        getNetworkHandlerCommand().queuedNetworkInfo.callback.onCompletion(false, null);
                    }
                    executeNextNetworkInfoAsCommand(internalNetworkInfo);
                }
            });
        } else {
            // The queue is empty, so clearing the command marks the handler idle and the next
            // doWork starts a new run.
            setNetworkHandlerCommand(null);
        }
    }

    private class NetworkHandlerCommand extends Command<QueuedNetworkInfo> {

        final QueuedNetworkInfo queuedNetworkInfo;

        NetworkHandlerCommand(QueuedNetworkInfo networkInfo) {
            queuedNetworkInfo = networkInfo;
        }

        @Override
        protected void action(@NonNull final ICommandCallback<QueuedNetworkInfo> callback) {
            // Refreshed right before handing off rather than when queued, since earlier items may
            // have moved the state while this one waited.
            queuedNetworkInfo.internalNetworkInfo.refreshCurrentNetworkInfo();
            if (null != nextHandler) {
                nextHandler.handle(queuedNetworkInfo.internalNetworkInfo, new Callback() {
                    @Override
                    public void onCompletion(boolean shouldGoToNextHandler, @Nullable InternalNetworkInfo internalNetworkInfo) {
                        callback.onSuccess(queuedNetworkInfo);
                    }
                });
            }
        }
    }
}
