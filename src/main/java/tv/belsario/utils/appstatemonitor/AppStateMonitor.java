/*
 * One shared instance counts started activities under its own lock. It notifies listeners only
 * when the count goes from 0 to 1 or from 1 to 0, and it does so after releasing the lock. It
 * learns of activities only through the lifecycle callbacks an Application delivers to it.
 */
package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the Application it is registered with: launching until the first
 * activity starts, in the foreground while any activity is started, in the background once the
 * last one stops.
 */
public final class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private static final AppStateMonitor INSTANCE = new AppStateMonitor();

    /**
     * A copy-on-write list lets a listener be added while a notification loop is running; that
     * loop keeps iterating over the list as it stood when the loop began.
     */
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;
    /**
     * Starts true and is cleared by the first onActivityStarted; nothing sets it back.
     */
    private boolean launching = true;

    private AppStateMonitor() {
    }

    @NonNull
    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isAppInForeground() {
        return startedActivities > 0;
    }

    public synchronized boolean isAppLaunching() {
        return launching;
    }

    public void addListener(@NonNull AppStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        synchronized (this) {
            launching = false;
            // Example: A starts (count 1, onForeground); B starts (count 2, no call); A stops
            // (count 1, no call); B stops (count 0, onBackground).
            if (1 != ++startedActivities) {
                return;
            }
        }
        // Listeners run without holding the lock, so a slow listener does not block other threads
        // that query the state.
        for (AppStateListener listener : listeners) {
            listener.onForeground();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        synchronized (this) {
            // Only the stop that brings the count to zero notifies the listeners.
            if (0 != --startedActivities) {
                return;
            }
        }
        for (AppStateListener listener : listeners) {
            listener.onBackground();
        }
    }

    /**
     * The remaining lifecycle events change neither the count nor the launching flag.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
