package tv.belsario.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Async {

    private Async() {
    }

    public static final class AsyncManager {

        /**
         * One background thread, so work runs in the order it was handed in.
         */
        private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                Thread thread = new Thread(runnable, "AsyncManager");
                thread.setDaemon(true);
                return thread;
            }
        });

        private AsyncManager() {
        }

        public static void runInBackground(@NonNull Runnable runnable) {
            EXECUTOR.execute(runnable);
        }
    }
}
