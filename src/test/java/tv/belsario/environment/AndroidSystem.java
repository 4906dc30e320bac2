package tv.belsario.environment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.belsario.utils.Async.AsyncManager;

/**
 * The system's part, played through Robolectric's shadows. A network is announced to the
 * callbacks registered at the time; Android also announces it to each new registration, so call
 * wifiConnected again after init.
 */
public final class AndroidSystem {

    private AndroidSystem() {
    }

    public static void wifiConnected(Application application, String ssid, String bssid) throws InterruptedException {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        setDefaultNetwork(application, ConnectivityManager.TYPE_WIFI, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
    }

    public static void wifiLost(Application application) throws InterruptedException {
        shadowOf(connectivityManager(application)).setNetworkCapabilities(
                ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), ShadowNetworkCapabilities.newInstance());
        settle();
    }

    public static void cellularAvailable(Application application) throws InterruptedException {
        setDefaultNetwork(application, ConnectivityManager.TYPE_MOBILE, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    public static android.net.NetworkInfo connectedPlatformInfo(int type) {
        return ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                android.net.NetworkInfo.State.CONNECTED);
    }

    /**
     * Delivers what the system posted to the main looper, then waits for the library's background
     * work to finish.
     */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch latch = new CountDownLatch(1);
        AsyncManager.runInBackground(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /**
     * The shadow's network for a legacy type has that type as its net id.
     */
    private static void setDefaultNetwork(Application application, int type, NetworkCapabilities networkCapabilities)
            throws InterruptedException {
        shadowOf(connectivityManager(application)).setActiveNetworkInfo(connectedPlatformInfo(type));
        shadowOf(connectivityManager(application)).setNetworkCapabilities(ShadowNetwork.newInstance(type), networkCapabilities);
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

    private static ConnectivityManager connectivityManager(Application application) {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
