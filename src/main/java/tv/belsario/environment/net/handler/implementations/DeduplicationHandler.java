package tv.belsario.environment.net.handler.implementations;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedList;

import tv.belsario.environment.net.handler.base.QueueingNetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.utils.Logger;

/**
 * Network handler that deals with network changes that come too soon.
 * If a network change matches a queued one of the same connection type and state within 2 seconds,
 * it is ignored as a duplicate; otherwise older matching changes are replaced by the new one.
 */
public class DeduplicationHandler extends QueueingNetworkHandler {

    @Override
    public void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
        // The callback is null because this queue is only a history to compare against; this
        // handler never drains or runs it.
        QueuedNetworkInfo newQueuedNetworkInfo = new QueuedNetworkInfo(internalNetworkInfo, null);

        // A duplicate ends the chain with (false, null).
        if (isDuplicateQueuedNetworkInfo(newQueuedNetworkInfo)) {
            // Duplicates are not passed down the chain.
            callback.onCompletion(false, null);
        } else {
            // Older entries with the same type and state are replaced, so the check compares
            // against the most recent change of that kind.
            removeQueuedNetworkInfoMatches(
                    QueueingNetworkHandler.MatchConnection.MATCH_CONNECTION_TYPE_AND_STATE,
                    newQueuedNetworkInfo);
            addQueuedNetworkInfo(newQueuedNetworkInfo);
            callback.onCompletion(true, internalNetworkInfo);
        }
    }

    private boolean isDuplicateQueuedNetworkInfo(@NonNull QueuedNetworkInfo newQueuedNetworkInfo) {
        boolean duplicate = false;

        LinkedList<QueuedNetworkInfo> queuedNetworkInfoList = getNetworkInfoQueue();
        if (!queuedNetworkInfoList.isEmpty()) {
            Iterator<QueuedNetworkInfo> iterator = queuedNetworkInfoList.iterator();
            while (iterator.hasNext()) {
                QueuedNetworkInfo queuedNetworkInfo = iterator.next();
                if (!queuedNetworkInfo.matches(
                        QueueingNetworkHandler.MatchConnection.MATCH_CONNECTION_TYPE_AND_STATE,
                        newQueuedNetworkInfo)) {
                    continue;
                }

                // With the same type and state, a change 1500 after the queued one is a duplicate,
                // and so is one exactly 2000 after. One 2500 after is not, and it replaces the
                // queued entry.
                long networkInfoChangeDelta = newQueuedNetworkInfo.createdAtTime - queuedNetworkInfo.createdAtTime;
                if (networkInfoChangeDelta <= 2000L) {
                    log(Logger.TYPE.WARNING, "IGNORING DUPLICATE network info(%s), duplicate=%s, original=%s",
                            newQueuedNetworkInfo.internalNetworkInfo.getTransactionId(),
                            newQueuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo(),
                            queuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo());
                    duplicate = true;
                    break;
                }
            }
        }

        return duplicate;
    }
}
