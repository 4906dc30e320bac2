// Stand-in for the configuration database that the library reads, which no registry serves.
// The external IPv4 address comes from the Java system property EXTERNAL_IPV4_ADDRESS_PROPERTY.
package tv.belsario.config.api;

import androidx.annotation.NonNull;

public final class ConfigManager {

    public static final String EXTERNAL_IPV4_ADDRESS_PROPERTY = "tv.belsario.config.externalIPV4Address";

    private static final ConfigManager INSTANCE = new ConfigManager();

    private ConfigManager() {
    }

    @NonNull
    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    @NonNull
    public String getExternalIPV4Address() throws ConfigDBException {
        String address = System.getProperty(EXTERNAL_IPV4_ADDRESS_PROPERTY);
        if (null == address) {
            throw new ConfigDBException("No external IPv4 address is set in " + EXTERNAL_IPV4_ADDRESS_PROPERTY);
        }
        return address;
    }
}
