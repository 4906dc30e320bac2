// Stand-in for the metrics service's interface, which no registry serves.
package tv.belsario.metrics;

import androidx.annotation.NonNull;

public interface IMetrics {

    void log(@NonNull MetricsEvent event, @NonNull MetricsProperties properties);
}
