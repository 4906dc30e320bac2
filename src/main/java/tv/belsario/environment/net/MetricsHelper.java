/*
 * Turns network snapshots into metrics events. Each capture method copies the BSSID, SSID,
 * internal IP, connection state and connection type of one or two NetworkInfo objects into a fresh
 * MetricsProperties. It then adds the app's foreground or background state from the
 * AppStateMonitor singleton and the manager's Wi-Fi-on count, and logs the result through a
 * BelsarioMetrics instance. Input readings are logged as NETWORK_MONITOR_INPUT, whether taken
 * alone, next to an intent's NetworkInfo or next to a callback's. An output reading is logged as
 * NETWORK_MONITOR_OUTPUT. The helper keeps no state of its own beyond its two references.
 */
package tv.belsario.environment.net;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.BelsarioMetrics;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class MetricsHelper {

    /**
     * Target of every log call; the constructor is the only place it is assigned.
     */
    private IMetrics metrics;
    /**
     * Read only for getWifiOnCount at the end of each capture, so the logged count is the
     * manager's value when the event is logged, not when the NetworkInfo was produced.
     */
    private INetworkManager networkManager;

    public MetricsHelper(Context context, INetworkManager networkManager) {
        // Each helper builds its own BelsarioMetrics from the given context and the ConfigManager
        // singleton.
        this.metrics = new BelsarioMetrics(context, ConfigManager.getInstance());
        this.networkManager = networkManager;
    }

    public void captureInputEvent(@NonNull NetworkInfo activeNetworkInfo) {
        MetricsProperties metricsProperties = new MetricsProperties();
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_BSSID, activeNetworkInfo.getBssid());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_SSID, activeNetworkInfo.getSsid());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_INTERNAL_IP, activeNetworkInfo.getInternalIpAddress());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_STATE, activeNetworkInfo.getConnectionStateString());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_TYPE, activeNetworkInfo.getConnectionTypeString());
        // A launch in progress counts as foreground here, so an event raised during app start is
        // tagged FOREGROUND even before isAppInForeground turns true.
        boolean appInForeground = AppStateMonitor.getInstance().isAppInForeground() || AppStateMonitor.getInstance().isAppLaunching();
        metricsProperties.put(MetricsProperties.Key.APP_STATE, appInForeground ? "FOREGROUND" : "BACKGROUND");
        metricsProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, networkManager.getWifiOnCount());
        metrics.log(MetricsEvent.NETWORK_MONITOR_INPUT, metricsProperties);
    }

    /**
     * Records the intent snapshot under the INTENT_ keys next to the active one. A null intent
     * snapshot writes the literal UNKNOWN into all five INTENT_ fields, while the active snapshot
     * must be non-null because it is read without a check.
     */
    void captureInputEvent(@Nullable NetworkInfo intentNetworkInfo, @NonNull NetworkInfo activeNetworkInfo) {
        MetricsProperties metricsProperties = new MetricsProperties();
        metricsProperties.put(MetricsProperties.Key.INTENT_NETWORK_INFO_BSSID, null != intentNetworkInfo ? intentNetworkInfo.getBssid() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.INTENT_NETWORK_INFO_SSID, null != intentNetworkInfo ? intentNetworkInfo.getSsid() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.INTENT_NETWORK_INFO_INTERNAL_IP, null != intentNetworkInfo ? intentNetworkInfo.getInternalIpAddress() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.INTENT_NETWORK_INFO_CONNECTION_STATE, null != intentNetworkInfo ? intentNetworkInfo.getConnectionStateString() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.INTENT_NETWORK_INFO_CONNECTION_TYPE, null != intentNetworkInfo ? intentNetworkInfo.getConnectionTypeString() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_BSSID, activeNetworkInfo.getBssid());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_SSID, activeNetworkInfo.getSsid());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_INTERNAL_IP, activeNetworkInfo.getInternalIpAddress());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_STATE, activeNetworkInfo.getConnectionStateString());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_TYPE, activeNetworkInfo.getConnectionTypeString());
        // Unlike the single-argument capture methods, this checks foreground state only, so an app
        // that is still launching is tagged BACKGROUND.
        boolean appInForeground = AppStateMonitor.getInstance().isAppInForeground();
        metricsProperties.put(MetricsProperties.Key.APP_STATE, appInForeground ? "FOREGROUND" : "BACKGROUND");
        metricsProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, networkManager.getWifiOnCount());
        metrics.log(MetricsEvent.NETWORK_MONITOR_INPUT, metricsProperties);
    }

    /**
     * Both snapshots may be null, and each missing one is replaced field by field with UNKNOWN.
     * For example, a null callbackNetworkInfo with a valid activeNetworkInfo gives five CALLBACK_
     * fields equal to UNKNOWN and five real ACTIVE_ fields. The event name is still
     * NETWORK_MONITOR_INPUT, so callback input is told apart from intent input only by which key
     * prefix is present.
     */
    void captureCallbackInputEvent(@Nullable NetworkInfo callbackNetworkInfo, @Nullable NetworkInfo activeNetworkInfo) {
        MetricsProperties metricsProperties = new MetricsProperties();
        metricsProperties.put(MetricsProperties.Key.CALLBACK_NETWORK_INFO_BSSID,
                null != callbackNetworkInfo ? callbackNetworkInfo.getBssid() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.CALLBACK_NETWORK_INFO_SSID,
                null != callbackNetworkInfo ? callbackNetworkInfo.getSsid() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.CALLBACK_NETWORK_INFO_INTERNAL_IP,
                null != callbackNetworkInfo ? callbackNetworkInfo.getInternalIpAddress() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.CALLBACK_NETWORK_INFO_CONNECTION_STATE,
                null != callbackNetworkInfo ? callbackNetworkInfo.getConnectionStateString() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.CALLBACK_NETWORK_INFO_CONNECTION_TYPE,
                null != callbackNetworkInfo ? callbackNetworkInfo.getConnectionTypeString() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_BSSID,
                null != activeNetworkInfo ? activeNetworkInfo.getBssid() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_SSID,
                null != activeNetworkInfo ? activeNetworkInfo.getSsid() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_INTERNAL_IP,
                null != activeNetworkInfo ? activeNetworkInfo.getInternalIpAddress() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_STATE,
                null != activeNetworkInfo ? activeNetworkInfo.getConnectionStateString() : "UNKNOWN");
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_TYPE,
                null != activeNetworkInfo ? activeNetworkInfo.getConnectionTypeString() : "UNKNOWN");
        boolean appInForeground = AppStateMonitor.getInstance().isAppInForeground();
        metricsProperties.put(MetricsProperties.Key.APP_STATE, appInForeground ? "FOREGROUND" : "BACKGROUND");
        metricsProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, networkManager.getWifiOnCount());
        metrics.log(MetricsEvent.NETWORK_MONITOR_INPUT, metricsProperties);
    }

    /**
     * Same fields and the same rule that launching counts as foreground as the single-argument
     * input capture. Only the event name differs, marking an output reading rather than an input
     * one.
     */
    public void captureOutputEvent(@NonNull NetworkInfo activeNetworkInfo) {
        MetricsProperties metricsProperties = new MetricsProperties();
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_BSSID, activeNetworkInfo.getBssid());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_SSID, activeNetworkInfo.getSsid());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_INTERNAL_IP, activeNetworkInfo.getInternalIpAddress());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_STATE, activeNetworkInfo.getConnectionStateString());
        metricsProperties.put(MetricsProperties.Key.ACTIVE_NETWORK_INFO_CONNECTION_TYPE, activeNetworkInfo.getConnectionTypeString());
        boolean appInForeground = AppStateMonitor.getInstance().isAppInForeground() || AppStateMonitor.getInstance().isAppLaunching();
        metricsProperties.put(MetricsProperties.Key.APP_STATE, appInForeground ? "FOREGROUND" : "BACKGROUND");
        metricsProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, networkManager.getWifiOnCount());
        metrics.log(MetricsEvent.NETWORK_MONITOR_OUTPUT, metricsProperties);
    }

    /**
     * Returns whatever ConfigManager reports, or UNKNOWN when it throws ConfigDBException.
     */
    private String getExternalIpAddress() {
        String ipAddress= "UNKNOWN";
        try {
            ipAddress = ConfigManager.getInstance().getExternalIPV4Address();
        } catch (ConfigDBException e) {
        }
        return ipAddress;
    }

}
