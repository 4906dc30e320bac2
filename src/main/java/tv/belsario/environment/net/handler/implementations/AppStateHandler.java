/*
 * Holds network changes back while the app is in the background and releases them in arrival order
 * once it is in the foreground or launching. The constructor registers the handler with the
 * AppStateMonitor singleton, whose onForeground calls flush the queue. doWork either forwards a
 * change at once or queues it, under the handler's monitor lock, so queuing and flushing do not
 * interleave.
 */
package tv.belsario.environment.net.handler.implementations;

import androidx.annotation.NonNull;

import java.util.Iterator;

import tv.belsario.environment.net.handler.base.QueueingNetworkHandler;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Network handler that deals with the state of the application.
 *
 * Network changes are only passed on while the app is in the foreground or launching.
 *
 * When the app is NOT in the foreground, network changes are queued.
 *
 * Once the app goes to the foreground, the queued network changes are re-applied.
 */
public class AppStateHandler extends QueueingNetworkHandler implements AppStateListener {

    public AppStateHandler() {
        super();

        // Registered from the constructor, so each new instance starts receiving app-state events
        // as soon as it is built.
        AppStateMonitor.getInstance().addListener(this);
    }

    @Override
    public void onForeground() {
        log("onForeground");
        synchronized (this) {
            executeQueue();
        }
    }

    @Override
    public void onBackground() {
        log("onBackground");
    }

    @Override
    public synchronized void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
        log("Is app in foreground = " + AppStateMonitor.getInstance().isAppInForeground() + " Is app launching = " + AppStateMonitor.getInstance().isAppLaunching());
        if (AppStateMonitor.getInstance().isAppInForeground() || AppStateMonitor.getInstance().isAppLaunching()) {
            log("App is in foreground");
            synchronized (this) {
                // Queued changes are released before the current one so the next handler sees them
                // in arrival order.
                if (!getNetworkInfoQueue().isEmpty()) {
                    executeQueue();
                }
                callback.onCompletion(true, internalNetworkInfo);
            }
        } else {
            synchronized (this) {
                log("App is in background");
                QueuedNetworkInfo queuedNetworkInfo = new QueuedNetworkInfo(internalNetworkInfo, callback);
                // In the background only one pending change per MATCH_CONNECTION_TYPE match is
                // kept: an earlier queued entry that matches is removed and the new one appended,
                // so two WiFi changes while backgrounded leave just the later one.
                boolean didRemove = removeQueuedNetworkInfoMatches(
                        QueueingNetworkHandler.MatchConnection.MATCH_CONNECTION_TYPE,
                        queuedNetworkInfo);
                if (didRemove) {
                    log(Logger.TYPE.WARNING, "REPLACING queuedNetworkInfo(%s) new=%s",
                            queuedNetworkInfo.internalNetworkInfo.getTransactionId(),
                            queuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo());
                }
                addQueuedNetworkInfo(queuedNetworkInfo);
            }
        }
    }

    private void executeQueue() {
        Iterator<QueuedNetworkInfo> iterator = getNetworkInfoQueue().iterator();
        while (iterator.hasNext()) {
            QueuedNetworkInfo currentQueuedNetworkInfo = iterator.next();
            log("Executing network info(%s) %s",
                    currentQueuedNetworkInfo.internalNetworkInfo.getTransactionId(),
                    currentQueuedNetworkInfo.internalNetworkInfo.getNewNetworkInfo());

            // Each entry is completed with true, letting it continue down the chain, and is
            // removed right after so the queue ends empty.
            currentQueuedNetworkInfo.callback.onCompletion(true, currentQueuedNetworkInfo.internalNetworkInfo);
            iterator.remove();
        }
    }
}
