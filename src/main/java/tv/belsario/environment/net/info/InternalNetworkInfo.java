package tv.belsario.environment.net.info;

import androidx.annotation.NonNull;

import tv.belsario.environment.net.manager.INetworkManager;

/**
 * Object to encapsulate new network information before the old network information
 * is switched with the new network info.
 */

public class InternalNetworkInfo {
    /**
     * Identifies the transaction this snapshot belongs to; it is fixed at construction.
     */
    private final int transactionId;

    @NonNull private final NetworkInfo newNetworkInfo;
    /**
     * Not final because refreshCurrentNetworkInfo swaps in a fresh copy.
     */
    @NonNull private NetworkInfo currentNetworkInfo;
    @NonNull private final NetworkInfo updatedNetworkInfo;

    /**
     * All three flags start false until a handler sets them.
     */
    private boolean isConnectivityChanged;
    private boolean isIpChanged;
    private boolean isWifiChanged;

    @NonNull private final INetworkManager networkManager;

    public InternalNetworkInfo(int transactionId,
                               @NonNull NetworkInfo currentNetworkInfo,
                               @NonNull NetworkInfo newNetworkInfo,
                               @NonNull INetworkManager networkManager) {
        this.transactionId = transactionId;
        this.currentNetworkInfo = currentNetworkInfo;
        this.newNetworkInfo = newNetworkInfo;

        // Starts at the defaults (NONE, DISCONNECTED, empty strings). Handlers write their results
        // here and leave newNetworkInfo untouched.
        this.updatedNetworkInfo = new NetworkInfo();

        this.networkManager = networkManager;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setConnectivityChanged(boolean isConnectivityChanged) {
        this.isConnectivityChanged = isConnectivityChanged;
    }

    public boolean isConnectivityChanged() {
        return isConnectivityChanged;
    }

    public void setIpChanged(boolean isIpChanged) {
        this.isIpChanged = isIpChanged;
    }

    public boolean isIpChanged() {
        return isIpChanged;
    }

    public void setWifiChanged(boolean isWifiChanged) {
        this.isWifiChanged = isWifiChanged;
    }

    public boolean isWifiChanged() {
        return isWifiChanged;
    }

    @NonNull
    public NetworkInfo getCurrentNetworkInfo() {
        return currentNetworkInfo;
    }

    @NonNull
    public NetworkInfo getNewNetworkInfo() {
        return newNetworkInfo;
    }

    /**
     * Reference to NetworkInfo object, which will eventually replace the NetworkInfo object of the parent
     * @return
     */
    @NonNull
    public NetworkInfo getUpdatedNetworkInfo() {
        return updatedNetworkInfo;
    }

    /**
     * Takes a field-by-field copy, so later changes to the manager's object do not show up here.
     */
    public void refreshCurrentNetworkInfo() {
        // Update the existing current with a copy of what is currently in the network manager.
        currentNetworkInfo = new NetworkInfo(networkManager.getNetworkInfo());
    }
}
