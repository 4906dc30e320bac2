/*
 * Robolectric tests for two network managers. The first sets the shadow connectivity service to
 * report a mobile network before a LegacyNetworkManager is built, then sends a connectivity
 * broadcast carrying Wi-Fi info and expects the manager to switch. The second pins the fallback
 * order of getDefaultNetworkId: BSSID, then SSID joined to the external IPv4 address, then that
 * address alone, then a later address argument, then "UNKNOWN".
 */
package tv.belsario.environment.net.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.AndroidSystem;
import tv.belsario.environment.EnvironmentOptions;
import tv.belsario.environment.net.info.NetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final EnvironmentOptions options = new EnvironmentOptions.Builder().build();

    @Test
    public void legacyManagerFollowsConnectivityBroadcasts() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the manager is built, so the cellular assertion below checks the manager's
        // starting state.
        shadowOf(connectivityManager).setActiveNetworkInfo(AndroidSystem.connectedPlatformInfo(ConnectivityManager.TYPE_MOBILE));
        LegacyNetworkManager legacyNetworkManager = new LegacyNetworkManager(application, options);
        AndroidSystem.settle();
        assertTrue(legacyNetworkManager.isConnectedToCellularNetwork());

        // The shadow still reports a mobile active network, so the Wi-Fi assertions expect the
        // manager to take its info from this broadcast's extra.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, AndroidSystem.connectedPlatformInfo(ConnectivityManager.TYPE_WIFI)));
        AndroidSystem.settle();

        assertEquals(NetworkInfo.WIFI, legacyNetworkManager.getNetworkInfo().getConnectionType());
        assertTrue(legacyNetworkManager.isConnectedToLocalNetwork());
    }

    @Test
    public void defaultNetworkIdFallsBackFromBssidToSsidAndExternalIp() {
        // An empty anonymous subclass, so getDefaultNetworkId runs as NetworkManager implements
        // it.
        NetworkManager networkManager = new NetworkManager(application, options) {
        };
        // The stub ConfigManager reads the external IPv4 address from this system property and
        // throws ConfigDBException when it is unset.
        System.setProperty(ConfigManager.EXTERNAL_IPV4_ADDRESS_PROPERTY, "198.51.100.7");
        try {
            networkManager.setNetworkInfo(new NetworkInfo(NetworkInfo.WIFI, NetworkInfo.CONNECTED, "\"home\"", "aa:bb:cc:dd:ee:ff", "", "", ""));
            assertEquals("aa:bb:cc:dd:ee:ff", networkManager.getDefaultNetworkId());
            networkManager.setNetworkInfo(new NetworkInfo(NetworkInfo.WIFI, NetworkInfo.CONNECTED, "\"home\"", "", "", "", ""));
            // With no BSSID, the quoted SSID is kept as is and joined to the external address with
            // ':'.
            assertEquals("\"home\":198.51.100.7", networkManager.getDefaultNetworkId());
            networkManager.setNetworkInfo(new NetworkInfo());
            assertEquals("198.51.100.7", networkManager.getDefaultNetworkId());
        } finally {
            // Cleared in finally so no other test sees it, and so the cases below run with no
            // external address.
            System.clearProperty(ConfigManager.EXTERNAL_IPV4_ADDRESS_PROPERTY);
        }
        networkManager.setNetworkInfo(new NetworkInfo(NetworkInfo.CELLULAR, NetworkInfo.CONNECTED, "", "", "", "203.0.113.4", ""));
        assertEquals("203.0.113.4", networkManager.getDefaultNetworkId());
        networkManager.setNetworkInfo(new NetworkInfo());
        // With neither an address argument nor an external address, the id is the literal
        // "UNKNOWN".
        assertEquals("UNKNOWN", networkManager.getDefaultNetworkId());
    }
}
