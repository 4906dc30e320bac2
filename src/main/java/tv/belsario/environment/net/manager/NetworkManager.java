/*
 * Holds the current network state and turns each reported change into an update that listeners
 * receive. Subclasses call onNetworkInfoChange with a freshly built NetworkInfo. It is wrapped
 * with a transaction id and a snapshot of the current state into an InternalNetworkInfo and passed
 * through the handler chain from the options, if there is one. applyNetworkInfoUpdate then merges
 * the flagged parts into a new state, assigns a new session id and notifies callbacks. Reads and
 * writes of the state and the callback set lock on the instance, while merge-and-dispatch is
 * serialized on a separate lock.
 */
package tv.belsario.environment.net.manager;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.EnvironmentOptions;
import tv.belsario.environment.net.handler.INetworkHandler;
import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.Logger;

/**
 * A class for registering and "saving" any changes in the network connectivity on Android devices.
 */
abstract class NetworkManager implements INetworkManager {

    /**
     * Resolved from the runtime class, so logs carry the subclass name, such as NewNetworkManager.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Listener set: being a set, it holds a callback added twice only once. It is guarded by this
     * instance's monitor in add, remove and the copy taken before dispatch.
     */
    @VisibleForTesting
    final Set<NetworkChangeCallback> networkCallbacks;
    private Application application;
    /**
     * Counts Wi-Fi changes that leave the device on a local network; it is only incremented by
     * updates or overwritten by setWifiOnCount.
     */
    private final AtomicInteger wifiOnCount;
    /**
     * Incremented once per onNetworkInfoChange call, so the first reported change carries id 1.
     */
    private final AtomicInteger transactionId;
    private NetworkInfo networkInfo;
    private INetworkHandler networkHandler;
    /**
     * Kept separate from the instance monitor, so a long merge and dispatch does not block
     * getNetworkInfo or callback registration for its whole length.
     */
    private final Object updateNetworkInfoLock =  new Object();

    // Ctor
    NetworkManager(@NonNull Application application, @NonNull EnvironmentOptions environmentOptions) {

        this.application = application;
        this.networkCallbacks = new ArraySet<>();
        this.networkInfo = new NetworkInfo();
        this.transactionId = new AtomicInteger();
        this.wifiOnCount = new AtomicInteger();
        // The result may be null; onNetworkInfoChange then applies updates directly, without a
        // chain.
        this.networkHandler = NetworkHandlerFactory.create(environmentOptions.getNetworkHandlerChain());
    }

    @Override
    @NonNull
    public synchronized NetworkInfo getNetworkInfo() {
        // Returns the live instance, not a copy; applyNetworkInfoUpdate later sets its session id
        // in place.
        return networkInfo;
    }

    @NonNull
    @Override
    public String getDefaultNetworkId() {
        NetworkInfo networkInfo = getNetworkInfo();

        String extIpAddress;

        // The external address from ConfigManager wins; the stored one is used only if obtaining
        // it throws, not when it is merely empty.
        try {
            extIpAddress = ConfigManager.getInstance().getExternalIPV4Address();
        } catch (Exception e) {
            // Possible that ConfigManager.getInstance() will fail
            extIpAddress = networkInfo.getExternalIpAddress();
        }
        // Priority is the BSSID alone, then "ssid:ip" when both SSID and external IP are known,
        // then the bare IP, then "UNKNOWN". For example, an empty BSSID, SSID "Home" and IP "x"
        // give "Home:x".
        if (!TextUtils.isEmpty(networkInfo.getBssid())) {
            return networkInfo.getBssid();
        }
        if (!TextUtils.isEmpty(networkInfo.getSsid()) && !TextUtils.isEmpty(extIpAddress)) {
            return String.format("%s:%s", networkInfo.getSsid(), extIpAddress);
        }
        if (!TextUtils.isEmpty(extIpAddress)) {
            return extIpAddress;
        }

        return "UNKNOWN";
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public synchronized void setNetworkInfo(@NonNull NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    @VisibleForTesting
    void setWifiOnCount(int wifiOnCount) {
        this.wifiOnCount.set(wifiOnCount);
    }

    @Override
    public int getWifiOnCount() {
        return wifiOnCount.get();
    }

    @Override
    public boolean isConnectedToLocalNetwork() {
        return getNetworkInfo().isConnectedToLocalNetwork();
    }

    @Override
    public boolean isConnectedToCellularNetwork() {
        return getNetworkInfo().isConnectedToCellularNetwork();
    }

    @Override
    public synchronized void addNetworkChangeCallback(@NonNull NetworkChangeCallback callback) {
        Logger.d(LOG_TAG, String.format(Locale.US, "Adding NetworkChangeCallback: %s, count = %d", callback, networkCallbacks.size() + 1));
        networkCallbacks.add(callback);
    }

    @Override
    public synchronized void removeNetworkChangeCallback(@NonNull NetworkChangeCallback callback) {
        Logger.d(LOG_TAG, String.format(Locale.US, "Removing NetworkChangeCallback: %s, count = %d", callback, networkCallbacks.size() - 1));
        networkCallbacks.remove(callback);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    void onNetworkInfoChange(@NonNull NetworkInfo newNetworkInfo) {

        // Logged before the transaction is built, so "Current" shows the state the change will be
        // compared against.
        log(newNetworkInfo);

        // Create a network connectivity evaluation state for internal passing between network handlers
        final InternalNetworkInfo internalNetworkInfo = new InternalNetworkInfo(transactionId.incrementAndGet(),
                new NetworkInfo(getNetworkInfo()), newNetworkInfo, this);

        // Start with the first handler
        if (null != networkHandler) {
            // The completion applies the InternalNetworkInfo handed back by the chain, which may
            // differ from the one passed in. It runs on whatever thread the chain completes on.
            networkHandler.handle(internalNetworkInfo, new INetworkHandler.Callback() {
                @Override
                public void onCompletion(boolean canContinue, @NonNull InternalNetworkInfo internalNetworkInfo) {
                    if (null != internalNetworkInfo) {
                        applyNetworkInfoUpdate(internalNetworkInfo);
                    }
                }
            });
        } else {
            // With no chain, the InternalNetworkInfo is applied exactly as built.
            applyNetworkInfoUpdate(internalNetworkInfo);
        }

    }

    private void applyNetworkInfoUpdate(final InternalNetworkInfo internalNetworkInfo) {
        synchronized (updateNetworkInfoLock) {// update atomically to make sure no overlap of update and dispatch
            // Update network info with the (potentially) updated by network handlers info.
            boolean didNetworkInfoUpdate = updateNetworkInfo(internalNetworkInfo);
            // A real change gets a fresh random session id on the newly stored info before
            // dispatch, so every listener sees this update's id. When no flag is set, nothing is
            // dispatched and only a warning is logged.
            if (didNetworkInfoUpdate) {
                getNetworkInfo().setSessionId(UUID.randomUUID().toString());
                dispatchNetworkChange();
            } else {
                Logger.w(LOG_TAG, String.format("SKIPPING UNNECESSARY network info [%s/%s | %s/%s | %s/%s | %s]",
                        internalNetworkInfo.getNewNetworkInfo().getConnectionTypeString(), internalNetworkInfo.getNewNetworkInfo().getConnectionStateString(),
                        internalNetworkInfo.getNewNetworkInfo().getSsid(), internalNetworkInfo.getNewNetworkInfo().getBssid(),
                        internalNetworkInfo.getNewNetworkInfo().getInternalIpAddress(), internalNetworkInfo.getNewNetworkInfo().getExternalIpAddress(),
                        internalNetworkInfo.getNewNetworkInfo().getSessionId()));
            }
        }

    }

    /**
     * Manually creates an updated copy of {@link NetworkInfo} entity and replaces
     * {@link #getNetworkInfo()} with it.
     *
     * @param internalNetworkInfo More info about the needed processing of the new network connectivity state
     * @return whether any connectivity, IP or Wifi info changed
     */
    private boolean updateNetworkInfo(InternalNetworkInfo internalNetworkInfo) {

        // Builds a new instance from the current state, so the stored reference is replaced in one
        // set rather than edited field by field while others read it.
        NetworkInfo newNetworkInfo = new NetworkInfo(getNetworkInfo());

        // Update connectivity info
        if (internalNetworkInfo.isConnectivityChanged()) {
            newNetworkInfo.setConnectionType(internalNetworkInfo.getUpdatedNetworkInfo().getConnectionType());
            newNetworkInfo.setConnectionState(internalNetworkInfo.getUpdatedNetworkInfo().getConnectionState());
        }

        // Update IP info
        if (internalNetworkInfo.isIpChanged()) {
            newNetworkInfo.setInternalIpAddress(internalNetworkInfo.getUpdatedNetworkInfo().getInternalIpAddress());
            newNetworkInfo.setExternalIpAddress(internalNetworkInfo.getUpdatedNetworkInfo().getExternalIpAddress());
        }

        // Update Wifi info, also increment Wifi event counter if we have a new WiFi connection
        if (internalNetworkInfo.isWifiChanged()) {
            newNetworkInfo.setSsid(internalNetworkInfo.getUpdatedNetworkInfo().getSsid());
            newNetworkInfo.setBssid(internalNetworkInfo.getUpdatedNetworkInfo().getBssid());

            // Runs after the connectivity fields were applied, so the check sees this update's
            // connectivity values. For example, a Wi-Fi change that ends on a local network raises
            // the count from 2 to 3.
            if (newNetworkInfo.isConnectedToLocalNetwork()) {
                wifiOnCount.getAndIncrement();
            }
        }

        // Stored even when no flag is set; the return value reports whether anything was taken
        // from the update.
        setNetworkInfo(newNetworkInfo);

        return internalNetworkInfo.isConnectivityChanged() ||
                internalNetworkInfo.isIpChanged() ||
                internalNetworkInfo.isWifiChanged();
    }

    private void dispatchNetworkChange() {

        // Read after the session id was set, so callbacks see this update's id.
        final NetworkInfo networkInfo = getNetworkInfo();

        Logger.i(LOG_TAG, String.format("DISPATCHING NEW network info: [%s/%s | %s/%s | %s/%s | %s]",
                networkInfo.getConnectionTypeString(), networkInfo.getConnectionStateString(),
                networkInfo.getSsid(), networkInfo.getBssid(),
                networkInfo.getInternalIpAddress(), networkInfo.getExternalIpAddress(),
                networkInfo.getSessionId()));

        // Callbacks run synchronously on the applying thread while updateNetworkInfoLock is held,
        // and all receive the same live instance. A slow callback delays the next update. They run
        // from a copy taken under the lock that add and remove hold, so they may add or remove.
        final List<NetworkChangeCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(networkCallbacks);
        }
        for (final NetworkChangeCallback networkCallback : callbacks) {
            networkCallback.onNetworkInfoChange(networkInfo);
        }
    }

    /**
     * Verbose trace comparing the stored state with the incoming one; purely diagnostic.
     */
    private void log(@Nullable NetworkInfo activeNetInfo) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("\n");
        logBuilder.append("=================================").append("\n");
        logBuilder.append("Connectivity Change").append("\n");
        logBuilder.append("---------------------------------").append("\n");
        logBuilder.append("Current NetworkInfo : ").append(getNetworkInfo()).append("\n");
        logBuilder.append("New NetworkInfo     : ").append(activeNetInfo).append("\n");
        logBuilder.append("=================================").append("\n");

        Logger.v(LOG_TAG, logBuilder.toString());
    }


}
