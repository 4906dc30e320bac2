/*
 * Feeds the shared NetworkManager pipeline from system connectivity broadcasts on devices below
 * API 24. The constructor registers a receiver for CONNECTIVITY_ACTION and then seeds the state
 * from the currently active network. Every broadcast, and that seed, goes through the private
 * overload, which converts the platform NetworkInfo into the app's NetworkInfo inside an
 * AsyncManager.runInBackground task. It then hands the result to the inherited
 * onNetworkInfoChange.
 */
package tv.belsario.environment.net.manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.environment.EnvironmentOptions;
import tv.belsario.utils.Async.AsyncManager;

/**
 * A class for registering and "saving" any changes in the network connectivity on Android devices
 * running below API 24.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public class LegacyNetworkManager extends NetworkManager {

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public LegacyNetworkManager(@NonNull Application application, @NonNull EnvironmentOptions environmentOptions) {
        super(application, environmentOptions);

        WifiConnectivityReceiver wifiConnectivityReceiver = new WifiConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered before the active network is read, so a change that happens
        // during the initial read still arrives as a broadcast.
        application.registerReceiver(wifiConnectivityReceiver, intentFilter);

        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager no seed is made, and the state stays the empty NetworkInfo
        // created by the base constructor.
        if (null != connectivityManager) {
            android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            onNetworkInfoChange(activeNetworkInfo);
        }
    }

    private class WifiConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing intent or extra yields null, which the overload turns into a default
            // NetworkInfo with neither state nor type set.
            android.net.NetworkInfo networkInfo = null != intent && intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO) ?
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO) : null;

            onNetworkInfoChange(networkInfo);
        }
    }

    private void onNetworkInfoChange(@Nullable final android.net.NetworkInfo networkInfo) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                tv.belsario.environment.net.info.NetworkInfo newNetInfo = new tv.belsario.environment.net.info.NetworkInfo();
                if (null != networkInfo) {
                    newNetInfo.setConnectionState(tv.belsario.environment.net.info.NetworkInfo.toConnectionState(networkInfo));
                    newNetInfo.setConnectionType(tv.belsario.environment.net.info.NetworkInfo.toConnectionType(networkInfo));
                }
                LegacyNetworkManager.this.onNetworkInfoChange(newNetInfo);
            }
        });
    }
}
