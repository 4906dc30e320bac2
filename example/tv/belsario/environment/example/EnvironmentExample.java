/*
 * Runs the library end to end under Robolectric, the way an app would. It puts the emulated system
 * on Wi-Fi, starts Environment with a custom handler chain, and prints the starting network info
 * and counters. It then attaches a printing callback and drives a Wi-Fi loss followed by a
 * cellular arrival. Last, it writes two metrics events and echoes the log lines they produced.
 * Each AndroidSystem step ends in settle, so every print sees the effects of the step before it.
 */
package tv.belsario.environment.example;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.belsario.environment.AndroidSystem;
import tv.belsario.environment.Environment;
import tv.belsario.environment.EnvironmentOptions;
import tv.belsario.environment.net.MetricsHelper;
import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.metrics.BelsarioMetrics;

/**
 * The library's example, run under Robolectric by: mvn -B -q -Pexample test
 * It plays the app; AndroidSystem, from the tests, plays the system through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Wi-Fi is made active before init so that the state init reads is already Wi-Fi; the
        // callbacks init registers only hear of the network from the second wifiConnected further
        // down.
        AndroidSystem.wifiConnected(application, "home", "aa:bb:cc:dd:ee:ff");

        // The app's own address for the Wi-Fi false-positive check: this machine.
        NetworkHandlerFactory.setLocalReachabilityIPProvider(() -> "127.0.0.1");
        // The ids give the order in which each change passes through the handlers, as
        // NetworkHandlerChainTest checks; the Wi-Fi false-positive handler is the one that
        // consults the provider set just above.
        Environment.init(application, new EnvironmentOptions.Builder()
                .setNetworkHandlerChain(new int[]{
                        NetworkHandlerFactory.NETWORK_CHANGE_FILTER,
                        NetworkHandlerFactory.APP_STATE,
                        NetworkHandlerFactory.DEDUPLICATION,
                        NetworkHandlerFactory.SERIALIZATION,
                        NetworkHandlerFactory.CONNECTIVITY_UPDATE,
                        NetworkHandlerFactory.IP_UPDATE,
                        NetworkHandlerFactory.WIFI_UPDATE,
                        NetworkHandlerFactory.WIFI_CHANGE_FALSE_POSITIVE})
                .build());
        // Drains the main looper and waits for the background executor, so the print below sees
        // what init produced.
        AndroidSystem.settle();
        System.out.println("At start: " + Environment.getNetworkInfo());
        report();

        // Added only after the first report, so it prints just the changes that follow.
        INetworkManager.NetworkChangeCallback printer = networkInfo -> System.out.println("Changed: " + networkInfo);
        Environment.addNetworkChangeCallback(printer);
        // The system announces the Wi-Fi network to the library's callbacks, then loses it.
        AndroidSystem.wifiConnected(application, "home", "aa:bb:cc:dd:ee:ff");
        AndroidSystem.wifiLost(application);
        AndroidSystem.cellularAvailable(application);
        report();

        // ShadowLog is not cleared here, so the loop below prints every line logged under the
        // metrics tag in this run, the two capture lines included.
        MetricsHelper metricsHelper = new MetricsHelper(application, Environment.getNetworkManager());
        metricsHelper.captureInputEvent(Environment.getNetworkInfo());
        metricsHelper.captureOutputEvent(Environment.getNetworkInfo());
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(BelsarioMetrics.LOG_TAG)) {
            System.out.println("Metrics: " + line.msg);
        }
    }

    /**
     * Reads both values from the live manager on each call, so the two calls show the state before
     * and after the changes.
     */
    private static void report() {
        System.out.println("Default network id: " + Environment.getNetworkManager().getDefaultNetworkId()
                + ", Wi-Fi on count: " + Environment.getNetworkManager().getWifiOnCount());
    }
}
