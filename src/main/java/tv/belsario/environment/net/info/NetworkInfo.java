/*
 * Holds a mutable snapshot of the device's network: connection type, connection state, Wi-Fi
 * SSID/BSSID, internal and external IP and a session id. Type and state are stored as integer
 * codes. Static helpers translate Android's legacy NetworkInfo, NetworkCapabilities and transport
 * constants into those codes, and the string helpers turn codes back into readable names for
 * logging. Instances are compared either fully with equals, which skips the session id, or loosely
 * with connectionStateIsEqualTo, which looks only at type and state.
 */
package tv.belsario.environment.net.info;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class NetworkInfo {

    // TODO: Rename to connectivityState?
    static public final int DISCONNECTED = 0;
    static public final int CONNECTING = 1;
    static public final int CONNECTED = 2;

    /**
     * Type codes reuse the values 0–2 of the state codes above (NONE and DISCONNECTED are both 0),
     * so an int alone does not say which set it belongs to; callers must know whether they hold a
     * type or a state.
     */
    public static final int NONE = 0;
    public static final int CELLULAR = 1;
    public static final int WIFI = 2;
    public static final int ETHERNET = 3;

    private int connectionType;
    private int connectionState;
    private String ssid;
    private String bssid;
    private String internalIpAddress;
    private String externalIpAddress;
    private String sessionId;

    /**
     * A fresh instance means no network: type NONE, state DISCONNECTED and every string empty, so
     * no getter returns null.
     */
    public NetworkInfo() {
        this(NONE, DISCONNECTED, "", "", "", "", "");
    }

    /**
     * Copies every field, session id included; the strings are immutable, so setter calls on the
     * source afterwards do not affect the copy.
     */
    public NetworkInfo(@NonNull NetworkInfo networkInfo) {
        this(networkInfo.connectionType,
                networkInfo.connectionState,
                networkInfo.ssid,
                networkInfo.bssid,
                networkInfo.internalIpAddress,
                networkInfo.externalIpAddress,
                networkInfo.sessionId);
    }

    public NetworkInfo(int connectionType,
                       int connectionState,
                       @NonNull String ssid,
                       @NonNull String bssid,
                       @NonNull String internalIpAddress,
                       @NonNull String externalIpAddress,
                       @NonNull String sessionId) {
        this.connectionType = connectionType;
        this.connectionState = connectionState;
        this.ssid = ssid;
        this.bssid = bssid;
        this.internalIpAddress = internalIpAddress;
        this.externalIpAddress = externalIpAddress;
        this.sessionId = sessionId;
    }

    /**
     * The connection type of this network (NONE, CELLULAR, WIFI, ETHERNET)
     * @return
     */
    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int type) {
        connectionType = type;
    }

    /**
     * The connection state of this network (DISCONNECTED, CONNECTING, CONNECTED)
     * @return
     */
    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int state) {
        connectionState = state;
    }

    /**
     * SSID of connected network.
     * @return
     */
    @NonNull
    public String getSsid() {
        return ssid;
    }

    public void setSsid(@NonNull String ssid) {
        this.ssid = ssid;
    }

    /**
     * BSSID of connected network.
     * @return
     */
    @NonNull
    public String getBssid() {
        return bssid;
    }

    public void setBssid(@NonNull String bssid) {
        this.bssid = bssid;
    }

    /**
     * The internal IP address of device.
     * @return
     */
    @NonNull
    public String getInternalIpAddress() {
        return internalIpAddress;
    }

    public void setInternalIpAddress(@NonNull String internalIpAddress) {
        this.internalIpAddress = internalIpAddress;
    }

    /**
     * The external IP address of the network.
     * @return
     */
    @NonNull
    public String getExternalIpAddress() {
        return externalIpAddress;
    }

    public void setExternalIpAddress(@NonNull String externalIpAddress) {
        this.externalIpAddress = externalIpAddress;
    }

    /**
     * The session id of this network.
     * @return
     */
    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(@NonNull String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A helper method to determine whether the device is connected to
     * the local network (WiFi or Ethernet)
     *
     * @return whether the device is connected to the local network
     */
    public boolean isConnectedToLocalNetwork() {
        // Only a fully CONNECTED Wi-Fi or Ethernet network counts; a Wi-Fi network that is still
        // CONNECTING yields false.
        return (CONNECTED == getConnectionState()) &&
            (WIFI == getConnectionType() || ETHERNET == getConnectionType());
    }

    /**
     * A helper method to determine if the phone is connected via cellular
     *
     * @return whether the phone is connected to the cellular network
     */
    public boolean isConnectedToCellularNetwork() {
        return (CONNECTED == getConnectionState()) &&
                (CELLULAR == getConnectionType());
    }

    /**
     * Maps a legacy android.net.NetworkInfo to a connection type.
     */
    public static int toConnectionType(@Nullable android.net.NetworkInfo nativeNetwork) {
        if(null == nativeNetwork) {
            return NetworkInfo.NONE;
        }
        // Only mobile, Ethernet and Wi-Fi types are recognised; any other legacy type, such as
        // TYPE_VPN or TYPE_BLUETOOTH, falls through to NONE.
        switch(nativeNetwork.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkInfo.CELLULAR;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkInfo.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkInfo.WIFI;
            default:
                break;
        }

        return NetworkInfo.NONE;
    }

    /**
     * Maps a legacy android.net.NetworkInfo to a connection state.
     */
    public static int toConnectionState(@Nullable android.net.NetworkInfo nativeNetwork) {
        if(null == nativeNetwork) {
            return NetworkInfo.DISCONNECTED;
        }
        // isConnectedOrConnecting is true in both phases, so CONNECTING is the case where it holds
        // but isConnected does not; once isConnected turns true the result becomes CONNECTED.
        if(!nativeNetwork.isConnected() &&
                nativeNetwork.isConnectedOrConnecting()) {
            return NetworkInfo.CONNECTING;
        }
        else if(nativeNetwork.isConnected()) {
            return NetworkInfo.CONNECTED;
        }
        return NetworkInfo.DISCONNECTED;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int toConnectionType(@Nullable NetworkCapabilities nativeCap) {
        if(null == nativeCap) {
            return NetworkInfo.NONE;
        }
        // Transports are checked in a fixed order, so a network that reports several takes the
        // first match: one with both Wi-Fi and cellular transports maps to WIFI, and one with
        // Ethernet and cellular maps to ETHERNET.
        if(nativeCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkInfo.WIFI;
        }
        else if(nativeCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkInfo.ETHERNET;
        }
        else if(nativeCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkInfo.CELLULAR;
        }

        return NetworkInfo.NONE;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int toConnectionState(@Nullable NetworkCapabilities nativeCap) {
        if(null == nativeCap) {
            return NetworkInfo.DISCONNECTED;
        }
        // The capability-based mapping has no CONNECTING result: a network is CONNECTED as soon as
        // it advertises the INTERNET capability, and DISCONNECTED if it is null or lacks that
        // capability.
        if(nativeCap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return  NetworkInfo.CONNECTED;
        }
        return NetworkInfo.DISCONNECTED;
    }

    /**
     * Maps one transport constant rather than a capability set, so no precedence order applies
     * here; any transport other than Wi-Fi, cellular or Ethernet gives NONE.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int toConnectionType(int nativeTransport) {
        switch (nativeTransport) {
            case NetworkCapabilities.TRANSPORT_WIFI:
                return NetworkInfo.WIFI;
            case NetworkCapabilities.TRANSPORT_CELLULAR:
                return NetworkInfo.CELLULAR;
            case NetworkCapabilities.TRANSPORT_ETHERNET:
                return NetworkInfo.ETHERNET;
            default:
                return NetworkInfo.NONE;
        }
    }

    @NonNull
    public String getConnectionStateString() {
        return toConnectionStateString(connectionState);
    }

    /**
     * Codes outside 0–2 give "UNKNOWN" instead of throwing, so toString stays usable for
     * unexpected values.
     */
    @NonNull
    public static String toConnectionStateString(int connectionState) {
        switch (connectionState) {
            case NetworkInfo.DISCONNECTED:
                return "DISCONNECTED";
            case NetworkInfo.CONNECTING:
                return "CONNECTING";
            case NetworkInfo.CONNECTED:
                return "CONNECTED";
        }

        return "UNKNOWN";
    }

    @NonNull
    public String getConnectionTypeString() {
        return toConnectionTypeString(connectionType);
    }

    /**
     * Likewise, codes outside 0–3 give "UNKNOWN".
     */
    @NonNull
    public static String toConnectionTypeString(int connectionType) {
        switch (connectionType) {
            case NetworkInfo.NONE:
                return "NONE";
            case NetworkInfo.CELLULAR:
                return "CELLULAR";
            case NetworkInfo.WIFI:
                return "WIFI";
            case NetworkInfo.ETHERNET:
                return "ETHERNET";
        }

        return "UNKNOWN";
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(o instanceof NetworkInfo)) {
            return false;
        }

        NetworkInfo otherNetworkInfo = (NetworkInfo) o;

        // The session id is left out of the comparison, so two Wi-Fi snapshots with the same type,
        // state, SSID, BSSID and both IPs compare equal even when their session ids differ.
        return this.connectionType == otherNetworkInfo.connectionType &&
                this.connectionState == otherNetworkInfo.connectionState &&
                this.ssid.equals(otherNetworkInfo.ssid) &&
                this.bssid.equals(otherNetworkInfo.bssid) &&
                this.internalIpAddress.equals(otherNetworkInfo.internalIpAddress) &&
                this.externalIpAddress.equals(otherNetworkInfo.externalIpAddress);
    }

    /**
     * Looser than equals: a null argument gives false, and otherwise only type and state must
     * match, so two CONNECTED Wi-Fi snapshots with different SSIDs or IPs still count as equal.
     */
    public boolean connectionStateIsEqualTo(@Nullable NetworkInfo otherNetworkInfo) {
        return (null != otherNetworkInfo) &&
                (this.connectionType == otherNetworkInfo.connectionType &&
                 this.connectionState == otherNetworkInfo.connectionState);

    }

    @Override
    public String toString() {
        // Unlike equals, the text includes the session id, so two equal instances can log
        // differently.
        return String.format("[type=%s, state=%s, ssid=%s, bssid=%s, in_ip=%s, ex_ip=%s, sid=%s]",
                getConnectionTypeString(),
                getConnectionStateString(),
                ssid,
                bssid,
                internalIpAddress,
                externalIpAddress,
                sessionId);
    }
}
