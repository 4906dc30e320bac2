/*
 * Feeds the shared NetworkManager pipeline from ConnectivityManager callbacks on API 24 and above.
 * Three callbacks are registered. One watches the default network, and its onAvailable produces a
 * CONNECTED state. The other two watch the Wi-Fi and cellular transports, and their onLost
 * produces a DISCONNECTED state of that transport. Every other callback only logs. The constructor
 * also seeds the state from the active network. Each path builds a NetworkInfo inside a task
 * handed to AsyncManager.runInBackground and passes it to the inherited onNetworkInfoChange.
 */
package tv.belsario.environment.net.manager;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import org.jetbrains.annotations.NotNull;

import tv.belsario.environment.EnvironmentOptions;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * A class for registering and "saving" any changes in the network connectivity on Android devices
 * running API 24 and above.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
class NewNetworkManager extends NetworkManager {

    /**
     * Tracks the system default network; only onAvailable leads to an update, and a lost default
     * network is left to the transport callbacks.
     */
    private class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(@NotNull Network network) {
            super.onAvailable(network);
            // The capability query and conversion happen in the background task, not in this
            // callback.
            Logger.v(LOG_TAG,"DefaultNetworkCallback: onAvailable " + network);
            handleOnAvailableCallback(network);
        }

        /**
         * Blocked-status, capability, link-property, losing and unavailable events only log, so
         * none of them changes the stored state.
         */
        @Override
        public void onBlockedStatusChanged(@NotNull Network network, boolean blocked) {
            Logger.v(LOG_TAG,"DefaultNetworkCallback: onBlockedStatusChanged " + network + "blocked" + blocked);
        }

        @Override
        public void onCapabilitiesChanged(@NotNull Network network, @NotNull NetworkCapabilities networkCapabilities) {
            Logger.v(LOG_TAG,"DefaultNetworkCallback: onCapabilitiesChanged " + network + "networkCapabilities" + networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(@NotNull Network network, @NotNull LinkProperties linkProperties) {
            Logger.v(LOG_TAG,"DefaultNetworkCallback: onLinkPropertiesChanged " + network + "linkProperties" + linkProperties);
        }

        @Override
        public void onLosing(@NotNull Network network, int maxMsToLive) {
            Logger.v(LOG_TAG,"DefaultNetworkCallback: onLosing " + network + "maxMsToLive" + maxMsToLive);
        }

        @Override
        public void onLost(@NotNull Network network) {
            // Only logged; the matching DISCONNECTED update comes from the Wi-Fi or cellular
            // transport callback.
            super.onLost(network);
            Logger.v(LOG_TAG,"DefaultNetworkCallback: onLost " + network);
        }

        @Override
        public void onUnavailable() {
            Logger.v(LOG_TAG,"DefaultNetworkCallback: onUnavailable");
        }
    }

    /**
     * Kept so background tasks can read capabilities after construction. When it is null, nothing
     * is registered and the state stays the base constructor's empty NetworkInfo.
     */
    private final ConnectivityManager connectivityManager;

    NewNetworkManager(@NonNull Application application,
                      @NonNull EnvironmentOptions environmentOptions) {

        super(application, environmentOptions);

        this.connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null != connectivityManager) {

            // Register default network level callback
            connectivityManager.registerDefaultNetworkCallback(new DefaultNetworkCallback());

            // Register WIFI level network callback
            NetworkRequest networkRequestWifi = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            // Each transport callback carries its transport constant, so onLost can report which
            // kind of link went away without querying the lost network.
            connectivityManager.registerNetworkCallback(networkRequestWifi, new NetworkCallback(NetworkCapabilities.TRANSPORT_WIFI));

            // Register CELLULAR level network callback
            NetworkRequest networkRequestCellular = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            connectivityManager.registerNetworkCallback(networkRequestCellular, new NetworkCallback(NetworkCapabilities.TRANSPORT_CELLULAR));

            // Handle active network
            Network activeNetwork = connectivityManager.getActiveNetwork();
            // No active network means no seed, leaving the initial empty state until a callback
            // fires.
            if (null != activeNetwork) {
                handleActiveNetwork(activeNetwork);
            }
        }
    }

    private class NetworkCallback extends ConnectivityManager.NetworkCallback {

        /**
         * The NetworkCapabilities transport constant this instance was registered for, used as the
         * connection type on loss.
         */
        private final int transport;

        NetworkCallback(int transport) {
            super();
            this.transport = transport;
        }

        @Override
        public void onAvailable(@NotNull Network network) {
            super.onAvailable(network);
            // Availability per transport is only logged; the default-network callback drives the
            // connected state.
            Logger.v(LOG_TAG,"NetworkCallback: onAvailable(" + transport + ")" + network);
        }

        @Override
        public void onBlockedStatusChanged(@NotNull Network network, boolean blocked) {
            Logger.v(LOG_TAG,"NetworkCallback: onBlockedStatusChanged(" + transport + ")" + network + "blocked" + blocked);
        }

        @Override
        public void onCapabilitiesChanged(@NotNull Network network, @NotNull NetworkCapabilities networkCapabilities) {
            Logger.v(LOG_TAG,"NetworkCallback: onCapabilitiesChanged(" + transport + ")" + network + "networkCapabilities" + networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(@NotNull Network network, @NotNull LinkProperties linkProperties) {
            Logger.v(LOG_TAG,"NetworkCallback: onLinkPropertiesChanged(" + transport + ")" + network + "linkProperties" + linkProperties);
        }

        @Override
        public void onLosing(@NotNull Network network, int maxMsToLive) {
            Logger.v(LOG_TAG,"NetworkCallback: onLosing(" + transport + ")" + network + "maxMsToLive" + maxMsToLive);
        }

        @Override
        public void onLost(@NotNull Network network) {
            super.onLost(network);
            Logger.v(LOG_TAG,"NetworkCallback: onLost("+ transport + ")" + network);
            // A loss is reported for the registered transport even when that network was not the
            // default. For example, losing a Wi-Fi network while cellular is the default still
            // produces a Wi-Fi DISCONNECTED update.
            handleOnLostCallback(network, transport);
        }
    }

    /**
     * Create a new NetworkInfo entity based on the network that is active at startup.
     * @param network Currently active network that should be processed
     */
    private void handleActiveNetwork(final Network network) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Capabilities are read when the task runs, and the state comes from them
                // unchanged, unlike the forced CONNECTED of onAvailable.
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                NetworkInfo networkInfo = createNetworkInfo(networkCapabilities);
                Logger.i(LOG_TAG, "Created networkInfo (from activeNetwork): " + networkInfo);
                // Enters the same pipeline as later events, so it gets a transaction id and is
                // compared against whatever state is current when it runs.
                onNetworkInfoChange(networkInfo);
            }
        });
    }

    /**
     * Create a new NetworkInfo entity based on a newly emitted onAvailable callback of the
     * default network.
     * @param network New network that became "available" and should be processed
     */
    private void handleOnAvailableCallback(final Network network) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Read inside the task, so the type reflects the network's capabilities at that
                // moment.
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                NetworkInfo networkInfo = createNetworkInfo(networkCapabilities);
                // Forced to CONNECTED regardless of what the capabilities yield.
                networkInfo.setConnectionState(NetworkInfo.CONNECTED);
                Logger.i(LOG_TAG, "Created networkInfo (from onAvailableCallback): " + networkInfo);
                onNetworkInfoChange(networkInfo);
            }
        });
    }

    /**
     * Create a new NetworkInfo entity based on a newly emitted onLost callback for certain network
     * transport type.
     * @param network Network that 'was lost' and should be processed
     * @param transport Transport type (i.e. WIFI, Cellular) to be used for creating ConnectionType
     */
    private void handleOnLostCallback(final Network network, final int transport) {

        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Capabilities are not queried for a lost network; a fresh instance gets only type
                // and state, with everything else left at its defaults.
                NetworkInfo networkInfo = new NetworkInfo();
                // The connection type is derived from the transport constant alone, e.g.
                // TRANSPORT_WIFI from the Wi-Fi callback.
                networkInfo.setConnectionType(NetworkInfo.toConnectionType(transport));
                // Forced to DISCONNECTED for the lost transport; the type comes from the registration.
                networkInfo.setConnectionState(NetworkInfo.DISCONNECTED);
                Logger.i(LOG_TAG, "Created networkInfo (from onLostCallback): " + networkInfo);
                onNetworkInfoChange(networkInfo);
            }
        });
    }

    /**
     * Fills only connection type and state from the capabilities; IP and Wi-Fi fields stay at
     * their defaults here.
     */
    private NetworkInfo createNetworkInfo(NetworkCapabilities networkCapabilities) {
        NetworkInfo networkInfo = new NetworkInfo();
        networkInfo.setConnectionType(NetworkInfo.toConnectionType(networkCapabilities));
        networkInfo.setConnectionState(NetworkInfo.toConnectionState(networkCapabilities));
        return networkInfo;
    }

}
