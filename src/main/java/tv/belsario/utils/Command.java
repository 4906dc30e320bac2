package tv.belsario.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An action that ends in success or failure. execute hands the first outcome to the callback,
 * once; with a timeout set, no answer in time ends it as a failure.
 */
public abstract class Command<T> {

    /**
     * The timeouts fire on their own thread, so they fire while the action's thread is busy.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            Async.daemonThreads("Command-timeout"));

    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * In milliseconds; 0 waits for the action however long it takes.
     */
    private long timeout;

    protected abstract void action(@NonNull ICommandCallback<T> callback);

    public void setTimeout(long milliseconds) {
        this.timeout = milliseconds;
    }

    public void execute(@NonNull final ICommandCallback<T> callback) {
        final AtomicBoolean finished = new AtomicBoolean();
        final ICommandCallback<T> onceCallback = new ICommandCallback<T>() {
            @Override
            public void onSuccess(T value) {
                if (finished.compareAndSet(false, true)) {
                    callback.onSuccess(value);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (finished.compareAndSet(false, true)) {
                    callback.onFailure(error);
                }
            }
        };

        if (timeout > 0) {
            TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    onceCallback.onFailure(BelsarioError.newError("TIMEOUT", LOG_TAG + " timed out after " + timeout + " ms"));
                }
            }, timeout, TimeUnit.MILLISECONDS);
        }
        action(onceCallback);
    }
}
