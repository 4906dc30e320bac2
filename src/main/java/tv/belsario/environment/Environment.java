/*
 * Holds process-wide network state in static fields and exposes it through static methods. Until
 * init runs, the application context is null and every network call goes to a
 * DefaultNetworkManager. init stores the context, registers the AppStateMonitor singleton for
 * activity lifecycle callbacks, hands the context to NetworkHandlerFactory and then swaps in the
 * manager that NetworkManagerFactory builds from the options. The getters and callback methods
 * delegate to whichever manager is current at the moment of the call.
 */
package tv.belsario.environment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.DefaultNetworkManager;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.environment.net.manager.NetworkManagerFactory;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public final class Environment {
    private static Application context = null;

    @NonNull
    private static INetworkManager networkManager = new DefaultNetworkManager();

    /**
     * Initialize the Environment with the default options
     *
     * @param context - Application context
     */
    public static void init(@NonNull Application context) {
        // The builder's defaults supply the seven-entry handler chain set up in the
        // EnvironmentOptions constructor.
        EnvironmentOptions options = new EnvironmentOptions.Builder().build();
        init(context, options);
    }

    /**
     * Initialize the Environment with supplied options
     *
     * @param context - Application context
     * @param environmentOptions - options used to create the network manager
     */
    public static void init(@NonNull Application context, @NonNull EnvironmentOptions environmentOptions) {
        Environment.context = context;
        context.registerActivityLifecycleCallbacks(AppStateMonitor.getInstance());
        NetworkHandlerFactory.setApplicationContext(context);
        // Callbacks added before this line were registered on the previous manager instance, not
        // on this one.
        Environment.networkManager = NetworkManagerFactory.create(context, environmentOptions);
    }

    @Nullable
    public static Application getApplicationContext() {
        // Null until init has been called.
        return context;
    }

    @NonNull
    public static NetworkInfo getNetworkInfo() {
        return networkManager.getNetworkInfo();
    }

    @NonNull
    public static INetworkManager getNetworkManager() {
        return networkManager;
    }

    public static boolean isConnectedToLocalNetwork() {
        return networkManager.isConnectedToLocalNetwork();
    }

    public static boolean isConnectedToCellularNetwork() {
        return networkManager.isConnectedToCellularNetwork();
    }

    public static void addNetworkChangeCallback(@NonNull INetworkManager.NetworkChangeCallback callback) {
        networkManager.addNetworkChangeCallback(callback);
    }

    public static void removeNetworkChangeCallback(@NonNull INetworkManager.NetworkChangeCallback callback) {
        networkManager.removeNetworkChangeCallback(callback);
    }

    @VisibleForTesting
    static void inject(INetworkManager networkManager) {
        // Replaces the manager directly, skipping the context, lifecycle and handler-factory setup
        // that init performs.
        Environment.networkManager = networkManager;
    }
}
