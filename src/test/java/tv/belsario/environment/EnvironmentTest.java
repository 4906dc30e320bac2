/*
 * Each test puts the emulated system on Wi-Fi, calls Environment.init, and then drives events:
 * Wi-Fi loss, cellular arrival, and activity stop and start. It checks the network info, the
 * callbacks, the Wi-Fi on count and the metrics log lines that result. The tests share
 * Environment's static state, so each one after the first begins from whatever the earlier ones
 * left. Each therefore goes through startOnWifi to put the system back on Wi-Fi.
 */
package tv.belsario.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.environment.net.MetricsHelper;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.metrics.BelsarioMetrics;

/**
 * The app's start through Environment.init, with Robolectric's shadows playing the system.
 * Environment is static, and the tests run in name order, so the one named beforeInit runs first
 * to see the state before any init.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnvironmentTest {

    /**
     * The same Application that AndroidSystem drives through the shadows.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<NetworkInfo> dispatched = new ArrayList<>();
    private final INetworkManager.NetworkChangeCallback recorder = new INetworkManager.NetworkChangeCallback() {
        @Override
        public void onNetworkInfoChange(NetworkInfo networkInfo) {
            // Records a new NetworkInfo built from the delivered one, rather than the delivered
            // object itself.
            dispatched.add(new NetworkInfo(networkInfo));
        }
    };

    @Test
    public void beforeInitTheStateIsEmptyAndInitReadsTheActiveWifiNetwork() throws Exception {
        // Before any init, the info equals a default NetworkInfo and the default network id is the
        // literal "UNKNOWN".
        assertEquals(new NetworkInfo(), Environment.getNetworkInfo());
        assertEquals("UNKNOWN", Environment.getNetworkManager().getDefaultNetworkId());

        startOnWifi("home", "aa:bb:cc:dd:ee:ff");

        NetworkInfo info = Environment.getNetworkInfo();
        assertEquals("NewNetworkManager", Environment.getNetworkManager().getClass().getSimpleName());
        assertEquals(NetworkInfo.WIFI, info.getConnectionType());
        assertEquals(NetworkInfo.CONNECTED, info.getConnectionState());
        // The SSID comes back wrapped in quotes, while the BSSID comes back as given.
        assertEquals("\"home\"", info.getSsid());
        assertEquals("aa:bb:cc:dd:ee:ff", info.getBssid());
        // A Wi-Fi connection counts as a local network and not as a cellular one.
        assertTrue(Environment.isConnectedToLocalNetwork());
        assertFalse(Environment.isConnectedToCellularNetwork());
    }

    @Test
    public void callbackGetsEachChangeWithANewSessionIdUntilRemoved() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        // Taken before any change, so it can be compared with the session id the first dispatch
        // carries.
        String firstSession = Environment.getNetworkInfo().getSessionId();
        Environment.addNetworkChangeCallback(recorder);
        // Each of these two callbacks removes itself during its own delivery; the counts below
        // check that both still get the first change and neither gets the second.
        final List<NetworkInfo> firstChangeOnly = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Environment.addNetworkChangeCallback(new INetworkManager.NetworkChangeCallback() {
                @Override
                public void onNetworkInfoChange(NetworkInfo networkInfo) {
                    Environment.removeNetworkChangeCallback(this);
                    firstChangeOnly.add(networkInfo);
                }
            });
        }

        // wifiLost settles before it returns, so every callback has run by the time the asserts
        // check them.
        AndroidSystem.wifiLost(application);
        assertEquals(2, firstChangeOnly.size());
        // The recorder was added once, so one change means one entry.
        assertEquals(1, dispatched.size());
        assertEquals(NetworkInfo.WIFI, dispatched.get(0).getConnectionType());
        assertEquals(NetworkInfo.DISCONNECTED, dispatched.get(0).getConnectionState());
        // A dispatched change carries a session id different from the one at start.
        assertNotEquals(firstSession, dispatched.get(0).getSessionId());

        Environment.removeNetworkChangeCallback(recorder);
        // With the recorder removed, the cellular change leaves its count at 1.
        AndroidSystem.cellularAvailable(application);
        assertTrue(Environment.isConnectedToCellularNetwork());
        assertEquals(1, dispatched.size());
        assertEquals(2, firstChangeOnly.size());
    }

    @Test
    public void wifiOnCountRisesOnlyWhenWifiLandsOnAConnectedNetwork() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        // Landing on the connected Wi-Fi network at start counts once.
        assertEquals(1, Environment.getNetworkManager().getWifiOnCount());

        AndroidSystem.wifiLost(application);
        AndroidSystem.cellularAvailable(application);
        assertTrue(Environment.isConnectedToCellularNetwork());
        // Losing Wi-Fi and moving to cellular leaves the count unchanged at 1.
        assertEquals(1, Environment.getNetworkManager().getWifiOnCount());
    }

    @Test
    public void changesWaitInTheBackgroundAndApplyInOrderInTheForeground() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        Environment.addNetworkChangeCallback(recorder);
        // setup starts the activity, and pause then stop leaves no started activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();

        AndroidSystem.wifiLost(application);
        AndroidSystem.cellularAvailable(application);
        // While no activity is started, nothing is dispatched and Environment still reports the
        // Wi-Fi state.
        assertTrue(dispatched.isEmpty());
        assertTrue(Environment.isConnectedToLocalNetwork());

        // Starting the activity again applies both held changes in the order they arrived: Wi-Fi
        // disconnected, then cellular.
        activity.start();
        assertEquals(2, dispatched.size());
        assertEquals(NetworkInfo.WIFI, dispatched.get(0).getConnectionType());
        assertEquals(NetworkInfo.DISCONNECTED, dispatched.get(0).getConnectionState());
        assertEquals(NetworkInfo.CELLULAR, dispatched.get(1).getConnectionType());
        assertTrue(Environment.isConnectedToCellularNetwork());
    }

    @Test
    public void hiddenBssidGivesTemporaryWifiIds() throws Exception {
        // With this SSID and BSSID, both ids are expected to be replaced by ones starting with
        // TMP-.
        startOnWifi("<unknown ssid>", "02:00:00:00:00:00");

        assertTrue(Environment.getNetworkInfo().getSsid().startsWith("TMP-"));
        assertTrue(Environment.getNetworkInfo().getBssid().startsWith("TMP-"));
    }

    @Test
    public void metricsEventsCarryTheActiveNetworkAppStateAndWifiOnCount() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        MetricsHelper metricsHelper = new MetricsHelper(application, Environment.getNetworkManager());
        // Cleared after init so that only the two capture calls' lines are counted.
        ShadowLog.clear();

        metricsHelper.captureInputEvent(Environment.getNetworkInfo());
        metricsHelper.captureOutputEvent(Environment.getNetworkInfo());

        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(BelsarioMetrics.LOG_TAG);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).msg.startsWith("NETWORK_MONITOR_INPUT"));
        assertTrue(lines.get(1).msg.startsWith("NETWORK_MONITOR_OUTPUT"));
        for (ShadowLog.LogItem line : lines) {
            // The line itself is passed as the failure message, so a failing check shows the whole
            // line.
            assertTrue(line.msg, line.msg.contains("ACTIVE_NETWORK_INFO_BSSID=aa:bb:cc:dd:ee:ff"));
            assertTrue(line.msg, line.msg.contains("ACTIVE_NETWORK_INFO_CONNECTION_TYPE=WIFI"));
            assertTrue(line.msg, line.msg.contains("APP_STATE=FOREGROUND"));
            assertTrue(line.msg, line.msg.contains("WIFI_ON_COUNT=1"));
        }
    }

    /**
     * The app starts on a connected Wi-Fi network.
     */
    private void startOnWifi(String ssid, String bssid) throws InterruptedException {
        // The first wifiConnected makes init read Wi-Fi, and settle waits for init's work to
        // finish. The second announces the network to the callbacks that init registered.
        AndroidSystem.wifiConnected(application, ssid, bssid);
        Environment.init(application);
        AndroidSystem.settle();
        AndroidSystem.wifiConnected(application, ssid, bssid);
    }
}
