package tv.belsario.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.belsario.environment.net.MetricsHelper;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.metrics.BelsarioMetrics;
import tv.belsario.utils.Async.AsyncManager;

/**
 * The app's start through Environment.init, with Robolectric's shadows playing the system.
 * Environment is static, so job01 runs first to see the state before any init.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnvironmentTest {

    private static final int WIFI_NET_ID = ConnectivityManager.TYPE_WIFI;
    private static final int CELLULAR_NET_ID = ConnectivityManager.TYPE_MOBILE;

    private final Application application = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager =
            (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final List<NetworkInfo> dispatched = new ArrayList<>();
    private final INetworkManager.NetworkChangeCallback recorder = new INetworkManager.NetworkChangeCallback() {
        @Override
        public void onNetworkInfoChange(NetworkInfo networkInfo) {
            dispatched.add(new NetworkInfo(networkInfo));
        }
    };

    @Test
    public void job01_initReadsTheActiveWifiNetwork() throws Exception {
        assertEquals(new NetworkInfo(), Environment.getNetworkInfo());
        assertEquals("UNKNOWN", Environment.getNetworkManager().getDefaultNetworkId());

        startOnWifi("home", "aa:bb:cc:dd:ee:ff");

        NetworkInfo info = Environment.getNetworkInfo();
        assertEquals("NewNetworkManager", Environment.getNetworkManager().getClass().getSimpleName());
        assertEquals(NetworkInfo.WIFI, info.getConnectionType());
        assertEquals(NetworkInfo.CONNECTED, info.getConnectionState());
        assertEquals("\"home\"", info.getSsid());
        assertEquals("aa:bb:cc:dd:ee:ff", info.getBssid());
        assertTrue(Environment.isConnectedToLocalNetwork());
        assertFalse(Environment.isConnectedToCellularNetwork());
    }

    @Test
    public void job02_callbackGetsEachChangeWithANewSessionIdUntilRemoved() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        String firstSession = Environment.getNetworkInfo().getSessionId();
        Environment.addNetworkChangeCallback(recorder);

        loseWifi();
        assertEquals(1, dispatched.size());
        assertEquals(NetworkInfo.WIFI, dispatched.get(0).getConnectionType());
        assertEquals(NetworkInfo.DISCONNECTED, dispatched.get(0).getConnectionState());
        assertNotEquals(firstSession, dispatched.get(0).getSessionId());

        Environment.removeNetworkChangeCallback(recorder);
        cellularAvailable();
        assertTrue(Environment.isConnectedToCellularNetwork());
        assertEquals(1, dispatched.size());
    }

    @Test
    public void job05_wifiOnCountRisesOnlyWhenWifiLandsOnAConnectedNetwork() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        assertEquals(1, Environment.getNetworkManager().getWifiOnCount());

        loseWifi();
        cellularAvailable();
        assertTrue(Environment.isConnectedToCellularNetwork());
        assertEquals(1, Environment.getNetworkManager().getWifiOnCount());
    }

    @Test
    public void job08_changesWaitInTheBackgroundAndApplyInOrderInTheForeground() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        Environment.addNetworkChangeCallback(recorder);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();

        loseWifi();
        cellularAvailable();
        assertTrue(dispatched.isEmpty());
        assertTrue(Environment.isConnectedToLocalNetwork());

        activity.start();
        assertEquals(2, dispatched.size());
        assertEquals(NetworkInfo.WIFI, dispatched.get(0).getConnectionType());
        assertEquals(NetworkInfo.DISCONNECTED, dispatched.get(0).getConnectionState());
        assertEquals(NetworkInfo.CELLULAR, dispatched.get(1).getConnectionType());
        assertTrue(Environment.isConnectedToCellularNetwork());
    }

    @Test
    public void job13_hiddenBssidGivesTemporaryWifiIds() throws Exception {
        startOnWifi("<unknown ssid>", "02:00:00:00:00:00");

        assertTrue(Environment.getNetworkInfo().getSsid().startsWith("TMP-"));
        assertTrue(Environment.getNetworkInfo().getBssid().startsWith("TMP-"));
    }

    @Test
    public void job15_metricsEventsCarryTheActiveNetworkAppStateAndWifiOnCount() throws Exception {
        startOnWifi("home", "aa:bb:cc:dd:ee:ff");
        MetricsHelper metricsHelper = new MetricsHelper(application, Environment.getNetworkManager());
        ShadowLog.clear();

        metricsHelper.captureInputEvent(Environment.getNetworkInfo());
        metricsHelper.captureOutputEvent(Environment.getNetworkInfo());

        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(BelsarioMetrics.LOG_TAG);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).msg.startsWith("NETWORK_MONITOR_INPUT"));
        assertTrue(lines.get(1).msg.startsWith("NETWORK_MONITOR_OUTPUT"));
        for (ShadowLog.LogItem line : lines) {
            assertTrue(line.msg, line.msg.contains("ACTIVE_NETWORK_INFO_BSSID=aa:bb:cc:dd:ee:ff"));
            assertTrue(line.msg, line.msg.contains("ACTIVE_NETWORK_INFO_CONNECTION_TYPE=WIFI"));
            assertTrue(line.msg, line.msg.contains("APP_STATE=FOREGROUND"));
            assertTrue(line.msg, line.msg.contains("WIFI_ON_COUNT=1"));
        }
    }

    /**
     * The system at start: a connected Wi-Fi network is the default one. It is announced to the
     * registered callbacks after init, as Android does for a new registration.
     */
    private void startOnWifi(String ssid, String bssid) throws InterruptedException {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        shadowOf(connectivityManager).setNetworkCapabilities(ShadowNetwork.newInstance(WIFI_NET_ID),
                capabilities(NetworkCapabilities.TRANSPORT_WIFI));

        Environment.init(application);
        settle();
        setCapabilities(WIFI_NET_ID, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
    }

    private void loseWifi() throws InterruptedException {
        setCapabilities(WIFI_NET_ID, ShadowNetworkCapabilities.newInstance());
    }

    private void cellularAvailable() throws InterruptedException {
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        setCapabilities(CELLULAR_NET_ID, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    private void setCapabilities(int netId, NetworkCapabilities networkCapabilities) throws InterruptedException {
        shadowOf(connectivityManager).setNetworkCapabilities(ShadowNetwork.newInstance(netId), networkCapabilities);
        settle();
    }

    /**
     * A network with internet access that satisfies a plain NetworkRequest for the transport.
     */
    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities networkCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(networkCapabilities).addTransportType(transport);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
                ShadowNetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED}) {
            shadowOf(networkCapabilities).addCapability(capability);
        }
        return networkCapabilities;
    }

    /**
     * Delivers the system's callbacks, then waits for the library's background work to finish.
     */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch latch = new CountDownLatch(1);
        AsyncManager.runInBackground(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }
}
