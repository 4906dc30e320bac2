/*
 * Picks the implementation by platform level: API 24 (N) and above get the callback-based
 * NewNetworkManager, and older devices get the broadcast-based LegacyNetworkManager. Both start
 * listening in their constructors, so each call registers its own system listeners.
 */
package tv.belsario.environment.net.manager;

import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;

import tv.belsario.environment.EnvironmentOptions;

public class NetworkManagerFactory {

    public NetworkManagerFactory() {
    }

    @NonNull
    public static INetworkManager create(@NonNull Application application,
                                         @NonNull EnvironmentOptions environmentOptions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NewNetworkManager(application, environmentOptions);
        } else {
            return new LegacyNetworkManager(application, environmentOptions);
        }

    }
}
