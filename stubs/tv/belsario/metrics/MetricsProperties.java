// Stand-in for the metrics service's event properties: the keys that the library sets.
package tv.belsario.metrics;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricsProperties {

    public enum Key {
        ACTIVE_NETWORK_INFO_BSSID,
        ACTIVE_NETWORK_INFO_SSID,
        ACTIVE_NETWORK_INFO_INTERNAL_IP,
        ACTIVE_NETWORK_INFO_CONNECTION_STATE,
        ACTIVE_NETWORK_INFO_CONNECTION_TYPE,
        INTENT_NETWORK_INFO_BSSID,
        INTENT_NETWORK_INFO_SSID,
        INTENT_NETWORK_INFO_INTERNAL_IP,
        INTENT_NETWORK_INFO_CONNECTION_STATE,
        INTENT_NETWORK_INFO_CONNECTION_TYPE,
        CALLBACK_NETWORK_INFO_BSSID,
        CALLBACK_NETWORK_INFO_SSID,
        CALLBACK_NETWORK_INFO_INTERNAL_IP,
        CALLBACK_NETWORK_INFO_CONNECTION_STATE,
        CALLBACK_NETWORK_INFO_CONNECTION_TYPE,
        APP_STATE,
        WIFI_ON_COUNT
    }

    private final Map<Key, Object> properties = new LinkedHashMap<>();

    public void put(@NonNull Key key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
