package tv.belsario.environment.net.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.environment.net.info.InternalNetworkInfo;

/**
 * One link of the chain that a network change passes through before NetworkManager applies it.
 */
public interface INetworkHandler {

    interface Callback {
        void onCompletion(boolean shouldGoToNextHandler, @Nullable InternalNetworkInfo internalNetworkInfo);
    }

    void addNext(@NonNull INetworkHandler networkHandler);

    void handle(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback);
}
