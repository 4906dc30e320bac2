/*
 * Static pass-throughs to the platform log, each taking a tag and a message; the private
 * constructor stops instances from being made.
 */
package tv.belsario.utils;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes to android.util.Log at the level that matches the call.
 */
public final class Logger {

    public enum TYPE {
        VERBOSE,
        WARNING
    }

    private Logger() {
    }

    public static void v(@NonNull String tag, @NonNull String message) {
        Log.v(tag, message);
    }

    public static void d(@NonNull String tag, @NonNull String message) {
        Log.d(tag, message);
    }

    public static void i(@NonNull String tag, @NonNull String message) {
        Log.i(tag, message);
    }

    public static void w(@NonNull String tag, @NonNull String message) {
        Log.w(tag, message);
    }

    /**
     * Only WARNING goes to w; anything else, null included, goes to v. TYPE has no debug or info
     * value, so those levels are reachable only by calling d or i directly.
     */
    public static void log(@NonNull String tag, @NonNull String message, @NonNull TYPE type) {
        if (TYPE.WARNING == type) {
            w(tag, message);
        } else {
            v(tag, message);
        }
    }
}
