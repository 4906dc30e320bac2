/*
 * Builds a chain of network handlers from an ordered array of handler ids. create walks the array,
 * and for each id addHandler constructs the matching handler. The first handler becomes the root
 * that is returned, and each later one is passed to root.addNext. Two handlers take static state
 * set beforehand: the WiFi update handler gets the stored application context, and the
 * false-positive handler gets the stored reachability IP provider. So setApplicationContext and
 * setLocalReachabilityIPProvider must be called before create, or those handlers receive null.
 */
package tv.belsario.environment.net.handler.factory;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.environment.net.handler.INetworkHandler;
import tv.belsario.environment.net.handler.implementations.AppStateHandler;
import tv.belsario.environment.net.handler.implementations.ConnectivityUpdateHandler;
import tv.belsario.environment.net.handler.implementations.DeduplicationHandler;
import tv.belsario.environment.net.handler.implementations.IPUpdateHandler;
import tv.belsario.environment.net.handler.implementations.NetworkChangeFilterHandler;
import tv.belsario.environment.net.handler.implementations.SerializationHandler;
import tv.belsario.environment.net.handler.implementations.WifiChangeFalsePositiveHandler;
import tv.belsario.environment.net.handler.implementations.WifiUpdateHandler;
import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityIpProvider;

public class NetworkHandlerFactory {

    /**
     * These are the ids accepted in create's array; the position in the array, not the numeric
     * value, sets where a handler sits in the chain.
     */
    public static final int NETWORK_CHANGE_FILTER = 0;
    public static final int APP_STATE = 1;
    public static final int DEDUPLICATION = 2;
    public static final int SERIALIZATION = 3;
    public static final int CONNECTIVITY_UPDATE = 4;
    public static final int IP_UPDATE = 5;
    public static final int WIFI_UPDATE = 6;
    public static final int WIFI_CHANGE_FALSE_POSITIVE = 7;

    /**
     * Static and shared by every chain built afterwards; it is read only when a handler is
     * created, so a later set does not reach handlers already built.
     */
    private static Context applicationContext;
    private static LocalReachabilityIpProvider localReachabilityIpProvider;

    /**
     * Lint-only constraint (SOURCE retention, nothing kept at runtime) that limits annotated ints
     * to the ids above.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @IntDef({NETWORK_CHANGE_FILTER, APP_STATE, DEDUPLICATION, SERIALIZATION, CONNECTIVITY_UPDATE, IP_UPDATE,
            WIFI_UPDATE, WIFI_CHANGE_FALSE_POSITIVE}) @interface Handler {
    }

    @Nullable
    public static INetworkHandler create(@NonNull @Handler int[] handlerChain) {
        // An empty array leaves this null, so create returns null; for [NETWORK_CHANGE_FILTER,
        // APP_STATE] the filter handler becomes root and the app-state handler is passed to its
        // addNext.
        INetworkHandler root = null;
        for (@Handler int handler : handlerChain) {
            root = addHandler(root, handler);
        }
        return root;
    }

    @NonNull
    private static INetworkHandler addHandler(@Nullable INetworkHandler root, @Handler int handler) {
        INetworkHandler toAdd;
        switch (handler) {
            case NETWORK_CHANGE_FILTER: {
                toAdd = new NetworkChangeFilterHandler();
                break;
            }
            case APP_STATE: {
                toAdd = new AppStateHandler();
                break;
            }
            case DEDUPLICATION: {
                toAdd = new DeduplicationHandler();
                break;
            }
            case SERIALIZATION: {
                toAdd = new SerializationHandler();
                break;
            }
            case CONNECTIVITY_UPDATE: {
                toAdd = new ConnectivityUpdateHandler();
                break;
            }
            case IP_UPDATE: {
                toAdd = new IPUpdateHandler();
                break;
            }
            case WIFI_UPDATE: {
                WifiUpdateHandler wifiUpdateHandler = new WifiUpdateHandler();
                wifiUpdateHandler.setContext(applicationContext);
                toAdd = wifiUpdateHandler;
                break;
            }
            case WIFI_CHANGE_FALSE_POSITIVE: {
                WifiChangeFalsePositiveHandler wifiChangeFalsePositiveHandler = new WifiChangeFalsePositiveHandler();
                wifiChangeFalsePositiveHandler.setLocalReachabilityIPProvider(localReachabilityIpProvider);
                toAdd = wifiChangeFalsePositiveHandler;
                break;
            }
            default: {
                // Any value outside the ids aborts building the whole chain.
                throw new IllegalArgumentException("Unsupported handler value = " + handler);
            }
        }

        if (null == root) {
            root = toAdd;
        } else {
            root.addNext(toAdd);
        }

        return root;
    }

    public static void setApplicationContext(@NonNull Context context) {
        // Keeps the app-wide context from getApplicationContext rather than the passed component,
        // since the static field outlives that component.
        NetworkHandlerFactory.applicationContext = context.getApplicationContext();
    }

    public static void setLocalReachabilityIPProvider(LocalReachabilityIpProvider localReachabilityIpProvider) {
        NetworkHandlerFactory.localReachabilityIpProvider = localReachabilityIpProvider;
    }
}
