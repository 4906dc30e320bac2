// Stand-in for the metrics service's events: those that the library logs.
package tv.belsario.metrics;

public enum MetricsEvent {
    NETWORK_MONITOR_INPUT,
    NETWORK_MONITOR_OUTPUT
}
