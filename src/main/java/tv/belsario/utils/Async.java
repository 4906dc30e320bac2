package tv.belsario.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Async {

    private Async() {
    }

    /**
     * Daemon threads, so that pending work never keeps the process alive.
     */
    @NonNull
    static ThreadFactory daemonThreads(@NonNull final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public static final class AsyncManager {

        /**
         * One background thread, so work runs in the order it was handed in.
         */
        private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(daemonThreads("AsyncManager"));

        private AsyncManager() {
        }

        public static void runInBackground(@NonNull Runnable runnable) {
            EXECUTOR.execute(runnable);
        }
    }
}
