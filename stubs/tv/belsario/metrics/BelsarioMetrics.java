// Stand-in for the metrics service, which no registry serves: each event and all its properties
// are written in one line to the Android log under LOG_TAG, and nothing is sent.
package tv.belsario.metrics;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import tv.belsario.config.api.ConfigManager;

public class BelsarioMetrics implements IMetrics {

    public static final String LOG_TAG = "BelsarioMetrics";

    public BelsarioMetrics(Context context, ConfigManager configManager) {
    }

    @Override
    public void log(@NonNull MetricsEvent event, @NonNull MetricsProperties properties) {
        Log.i(LOG_TAG, event + " " + properties);
    }
}
