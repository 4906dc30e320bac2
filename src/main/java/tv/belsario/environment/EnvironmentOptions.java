package tv.belsario.environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;

/**
 * Holds the ordered list of network handler ids. The default chain is 0 through 6, in that order.
 */
public final class EnvironmentOptions {
    private int[] networkHandlerChain;

    private EnvironmentOptions() {
        // These are the default set of network handlers.
        // You will not have to set them unless you want to
        // create/remove handlers or change the order of existing handlers
        networkHandlerChain = new int[]{
                NetworkHandlerFactory.NETWORK_CHANGE_FILTER,
                NetworkHandlerFactory.APP_STATE,
                NetworkHandlerFactory.DEDUPLICATION,
                NetworkHandlerFactory.SERIALIZATION,
                NetworkHandlerFactory.CONNECTIVITY_UPDATE,
                NetworkHandlerFactory.IP_UPDATE,
                NetworkHandlerFactory.WIFI_UPDATE};
    }

    public static final class Builder {
        /**
         * Every setter edits this one instance, and build returns it as is, so setter calls made
         * after build also change options already handed out.
         */
        final EnvironmentOptions options = new EnvironmentOptions();

        /**
         * You will not have to set this explicitly unless you want to create new network handlers
         * or override default handlers.
         */
        public Builder setNetworkHandlerChain(@NonNull int[] networkHandlerChain) {
            assertNotNull(networkHandlerChain, "Network Handler chain cannot be null");
            // The array is stored by reference and returned by the getter, so later changes to it
            // by the caller show up here.
            options.networkHandlerChain = networkHandlerChain;
            return this;
        }

        public EnvironmentOptions build() {
            return options;
        }

    }

    @NonNull
    public int[] getNetworkHandlerChain() {
        return networkHandlerChain;
    }

    private static void assertNotNull(@Nullable int[] obj, @NonNull String message) {
        if (null == obj) {
            throw new IllegalArgumentException(message);
        }
    }


}
