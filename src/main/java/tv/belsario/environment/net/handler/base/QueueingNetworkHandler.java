/*
 * Adds to the handler base a FIFO queue of pending updates, each stored with its callback and its
 * creation time in milliseconds, for subclasses that hold updates back instead of passing them on
 * at once. Adding, polling and single removal lock on the queue object itself.
 * removeQueuedNetworkInfoMatches drops the oldest queued entry whose new NetworkInfo matches a
 * given entry by connection type, by state, or by both.
 */
package tv.belsario.environment.net.handler.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedList;

import tv.belsario.environment.net.handler.INetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;

public abstract class QueueingNetworkHandler extends BaseNetworkHandler {

    protected enum MatchConnection {
        MATCH_CONNECTION_TYPE,
        MATCH_CONNECTION_STATE,
        MATCH_CONNECTION_TYPE_AND_STATE
    }

    protected class QueuedNetworkInfo {
        public final InternalNetworkInfo internalNetworkInfo;
        public final INetworkHandler.Callback callback;
        /**
         * Wall-clock time at construction, available to subclasses for ageing queued entries.
         */
        public final long createdAtTime;

        public QueuedNetworkInfo(@NonNull InternalNetworkInfo internalNetworkInfo,
                                 @Nullable INetworkHandler.Callback callback) {
            this.internalNetworkInfo = internalNetworkInfo;
            this.callback = callback;
            createdAtTime = System.currentTimeMillis();
        }

        /**
         * Compares only the new NetworkInfo of both entries, never the updated one, and a null
         * other entry never matches. Two entries with the same connection type but different
         * states match under MATCH_CONNECTION_TYPE and fail under the other two modes.
         */
        public boolean matches(MatchConnection matchConnection, @Nullable QueuedNetworkInfo queuedNetworkInfo) {
            if (null == queuedNetworkInfo) {
                return false;
            }

            switch (matchConnection) {
                case MATCH_CONNECTION_TYPE:
                    return internalNetworkInfo.getNewNetworkInfo().getConnectionType() == queuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo().getConnectionType();
                case MATCH_CONNECTION_STATE:
                    return internalNetworkInfo.getNewNetworkInfo().getConnectionState() == queuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo().getConnectionState();
                case MATCH_CONNECTION_TYPE_AND_STATE:
                    return internalNetworkInfo.getNewNetworkInfo().getConnectionType() == queuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo().getConnectionType()
                    &&
                    internalNetworkInfo.getNewNetworkInfo().getConnectionState() == queuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo().getConnectionState();
            }
            return false;
        }
    }

    private final LinkedList<QueuedNetworkInfo> networkInfoQueue = new LinkedList<>();

    protected QueueingNetworkHandler() {}

    @NonNull
    protected LinkedList<QueuedNetworkInfo> getNetworkInfoQueue() {
        synchronized (networkInfoQueue) {
            // Returns the live list, not a copy, so changes made through it affect the shared
            // queue directly.
            return networkInfoQueue;
        }
    }

    protected void addQueuedNetworkInfo(@NonNull QueuedNetworkInfo queuedNetworkInfo) {
        synchronized (networkInfoQueue) {
            log("[TX=%s] Adding queuedNetworkInfo %s", queuedNetworkInfo.internalNetworkInfo.getTransactionId(), queuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo());
            networkInfoQueue.add(queuedNetworkInfo);
        }
    }

    @Nullable
    protected QueuedNetworkInfo pollQueuedNetworkInfo() {
        synchronized (networkInfoQueue) {
            // Takes the oldest entry, or null when the queue is empty.
            return networkInfoQueue.poll();
        }
    }

    protected void removeQueuedNetworkInfo(@NonNull QueuedNetworkInfo queuedNetworkInfo) {
        synchronized (networkInfoQueue) {
            // Removes by equals, which QueuedNetworkInfo does not override, so only the same
            // instance is removed.
            networkInfoQueue.remove(queuedNetworkInfo);
        }
    }

    protected boolean removeQueuedNetworkInfoMatches(MatchConnection matchConnection, @Nullable QueuedNetworkInfo otherQueuedNetworkInfo) {
        if (null == otherQueuedNetworkInfo) {
            return false;
        }
        LinkedList<QueuedNetworkInfo> queue = getNetworkInfoQueue();
        if (queue.isEmpty()) {
            return false;
        }
        Iterator<QueuedNetworkInfo> it = queue.iterator();
        while (it.hasNext()) {
            QueuedNetworkInfo next = it.next();
            if (next.matches(matchConnection, otherQueuedNetworkInfo)) {
                log("[TX=%s] REMOVING queuedNetworkInfo old=%s, new=%s", next.internalNetworkInfo.getTransactionId(), next.internalNetworkInfo.getNewNetworkInfo(), otherQueuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo());
                it.remove();
                // Returns after the first match, so at most one entry is removed per call even if
                // several match.
                return true;
            }
        }
        return false;
    }

}
