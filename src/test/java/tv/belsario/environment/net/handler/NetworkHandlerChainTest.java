/*
 * Exercises handlers alone or in short chains built by NetworkHandlerFactory.create, feeding them
 * InternalNetworkInfo values made by change. Outcome collects each handler's single onCompletion
 * and blocks on a latch until it arrives, since a handler may answer on another thread.
 * HoldingHandler stands in for the rest of a chain, so the serialization test decides when each
 * change finishes. Chain order is read back from the log lines under the tag "NetworkHandler". The
 * reachability test sets the factory's static provider and sets it back to null before it ends.
 */
package tv.belsario.environment.net.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.belsario.environment.EnvironmentOptions;
import tv.belsario.environment.net.handler.base.BaseNetworkHandler;
import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.handler.implementations.reachability.LocalReachability;
import tv.belsario.environment.net.info.InternalNetworkInfo;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.DefaultNetworkManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.NetworkUtils;

/**
 * Handlers built by NetworkHandlerFactory, as NetworkManager builds its chain, fed one change at a
 * time.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkHandlerChainTest {

    private static final int WIFI = NetworkInfo.WIFI;
    private static final int CELLULAR = NetworkInfo.CELLULAR;
    private static final int CONNECTED = NetworkInfo.CONNECTED;
    private static final int DISCONNECTED = NetworkInfo.DISCONNECTED;

    @Test
    public void chainRunsHandlersInArrayOrderAndRefusesUnknownIdsAndNullChains() throws Exception {
        // handlersRun lists handler names in the order they logged "Handling input", so the second
        // case checks that order follows the array rather than a fixed ranking.
        assertEquals(List.of("NetworkChangeFilterHandler", "DeduplicationHandler", "ConnectivityUpdateHandler"),
                handlersRun(new int[]{NetworkHandlerFactory.NETWORK_CHANGE_FILTER,
                        NetworkHandlerFactory.DEDUPLICATION, NetworkHandlerFactory.CONNECTIVITY_UPDATE}));
        assertEquals(List.of("ConnectivityUpdateHandler", "NetworkChangeFilterHandler"),
                handlersRun(new int[]{NetworkHandlerFactory.CONNECTIVITY_UPDATE, NetworkHandlerFactory.NETWORK_CHANGE_FILTER}));

        // The factory rejects the array {0, 8} with IllegalArgumentException instead of building a
        // chain.
        assertThrows(IllegalArgumentException.class, () -> NetworkHandlerFactory.create(new int[]{0, 8}));
        // A null chain is refused by the builder itself, before any factory call.
        assertThrows(IllegalArgumentException.class, () -> new EnvironmentOptions.Builder().setNetworkHandlerChain(null));
    }

    @Test
    public void changeOfUnknownTypeIsDropped() throws Exception {
        INetworkHandler filter = NetworkHandlerFactory.create(new int[]{NetworkHandlerFactory.NETWORK_CHANGE_FILTER});

        // A change whose new type is NONE is stopped with a null result, while a change to
        // cellular goes on.
        Outcome unknown = handle(filter, change(WIFI, CONNECTED, NetworkInfo.NONE, CONNECTED));
        assertFalse(unknown.goOn);
        assertNull(unknown.result);
        assertTrue(handle(filter, change(WIFI, CONNECTED, CELLULAR, CONNECTED)).goOn);
    }

    @Test
    public void repeatOfTheSameTypeAndStateWithinTwoSecondsIsDropped() throws Exception {
        INetworkHandler deduplication = NetworkHandlerFactory.create(new int[]{NetworkHandlerFactory.DEDUPLICATION});

        // The first cellular-connected change passes; the identical one right after it is dropped;
        // a Wi-Fi disconnected change, which differs in type and state, passes.
        assertTrue(handle(deduplication, change(CELLULAR, CONNECTED, WIFI, CONNECTED)).goOn);
        Outcome repeat = handle(deduplication, change(CELLULAR, CONNECTED, WIFI, CONNECTED));
        assertFalse(repeat.goOn);
        assertNull(repeat.result);
        assertTrue(handle(deduplication, change(WIFI, CONNECTED, WIFI, DISCONNECTED)).goOn);
    }

    @Test
    public void changesRunOneAtATimeEachWithItsOwnResultAndATimeout() throws Exception {
        INetworkHandler serialization = NetworkHandlerFactory.create(new int[]{NetworkHandlerFactory.SERIALIZATION});
        HoldingHandler rest = new HoldingHandler();
        // Everything past serialization is the holding handler, so the test controls when each
        // change completes.
        serialization.addNext(rest);

        InternalNetworkInfo first = change(CELLULAR, CONNECTED, WIFI, CONNECTED);
        InternalNetworkInfo second = change(WIFI, CONNECTED, WIFI, DISCONNECTED);
        Outcome firstOutcome = new Outcome();
        Outcome secondOutcome = new Outcome();
        serialization.handle(first, firstOutcome);
        serialization.handle(second, secondOutcome);
        // The second change is held back until the first completes, so only one has reached the
        // rest of the chain.
        assertEquals(1, rest.received.size());

        // Completing the first change hands the same object back to its outcome and releases the
        // second change.
        rest.answer(0);
        assertSame(first, firstOutcome.await().result);
        assertEquals(2, rest.received.size());
        rest.answer(1);
        assertSame(second, secondOutcome.await().result);

        InternalNetworkInfo unanswered = change(WIFI, DISCONNECTED, CELLULAR, CONNECTED);
        InternalNetworkInfo next = change(CELLULAR, CONNECTED, WIFI, CONNECTED);
        Outcome unansweredOutcome = new Outcome();
        Outcome nextOutcome = new Outcome();
        serialization.handle(unanswered, unansweredOutcome);
        serialization.handle(next, nextOutcome);
        // The unanswered change has not completed after 3 s but does complete within await's
        // further 6 s, with goOn false and a null result, so its timeout lands between 3 and about
        // 9 s after handle.
        assertFalse(unansweredOutcome.done.await(3, TimeUnit.SECONDS));
        assertNull(unansweredOutcome.await().result);
        assertFalse(unansweredOutcome.goOn);

        // Indices are 0 first, 1 second, 2 unanswered and 3 next; next starts on the timer's
        // thread after the timeout, so the test polls for it.
        rest.awaitReceived(4);
        rest.answer(3);
        assertSame(next, nextOutcome.await().result);
    }

    @Test
    public void cellularNewsWhileOnWifiIsNoConnectivityChange() throws Exception {
        INetworkHandler connectivity = NetworkHandlerFactory.create(new int[]{NetworkHandlerFactory.CONNECTIVITY_UPDATE});

        // A cellular change while on Wi-Fi is not a connectivity change, and the updated info
        // keeps Wi-Fi connected.
        InternalNetworkInfo cellularNews = handle(connectivity, change(WIFI, CONNECTED, CELLULAR, CONNECTED)).result;
        assertFalse(cellularNews.isConnectivityChanged());
        assertEquals(WIFI, cellularNews.getUpdatedNetworkInfo().getConnectionType());
        assertEquals(CONNECTED, cellularNews.getUpdatedNetworkInfo().getConnectionState());

        // Losing Wi-Fi is flagged, and the updated info takes the disconnected state.
        InternalNetworkInfo wifiLost = handle(connectivity, change(WIFI, CONNECTED, WIFI, DISCONNECTED)).result;
        assertTrue(wifiLost.isConnectivityChanged());
        assertEquals(DISCONNECTED, wifiLost.getUpdatedNetworkInfo().getConnectionState());
    }

    @Test
    public void newInternalIpIsFlaggedAndKeptForCellularNewsWhileOnWifi() throws Exception {
        INetworkHandler ipUpdate = NetworkHandlerFactory.create(new int[]{NetworkHandlerFactory.IP_UPDATE});
        // The updated IP is expected to equal what NetworkUtils reports for this machine.
        String deviceIp = new NetworkUtils().getIPV4Address();

        InternalNetworkInfo moved = change(WIFI, CONNECTED, WIFI, CONNECTED);
        // The current info holds a different address, so the handler sees the device IP as new.
        moved.getCurrentNetworkInfo().setInternalIpAddress("203.0.113.9");
        handle(ipUpdate, moved);
        assertTrue(moved.isIpChanged());
        assertEquals(deviceIp, moved.getUpdatedNetworkInfo().getInternalIpAddress());

        InternalNetworkInfo cellularNews = change(WIFI, CONNECTED, CELLULAR, CONNECTED);
        cellularNews.getCurrentNetworkInfo().setInternalIpAddress("203.0.113.9");
        handle(ipUpdate, cellularNews);
        // For cellular news while on Wi-Fi, no IP change is flagged and the updated info keeps the
        // current info's address.
        assertFalse(cellularNews.isIpChanged());
        assertEquals("203.0.113.9", cellularNews.getUpdatedNetworkInfo().getInternalIpAddress());
    }

    @Test
    public void replyFromTheDeviceIpClearsTheWifiChangeOnATemporaryNetwork() throws Exception {
        // With a loopback provider the reachability check succeeds, so the handler clears the
        // Wi-Fi-changed flag and lets the change go on.
        NetworkHandlerFactory.setLocalReachabilityIPProvider(() -> "127.0.0.1");
        InternalNetworkInfo answered = temporaryWifiChange();
        assertTrue(handle(NetworkHandlerFactory.create(new int[]{NetworkHandlerFactory.WIFI_CHANGE_FALSE_POSITIVE}), answered).goOn);
        assertFalse(answered.isWifiChanged());

        // With an empty IP the check fails, and the flag stays set, yet the change still goes on.
        NetworkHandlerFactory.setLocalReachabilityIPProvider(() -> "");
        InternalNetworkInfo noIp = temporaryWifiChange();
        assertTrue(handle(NetworkHandlerFactory.create(new int[]{NetworkHandlerFactory.WIFI_CHANGE_FALSE_POSITIVE}), noIp).goOn);
        assertTrue(noIp.isWifiChanged());

        BelsarioError[] error = new BelsarioError[1];
        // Called directly with an empty IP, it fails with code BAD_ARGS; the error is read right
        // after the call with no waiting, so the failure comes before the call returns.
        new LocalReachability(() -> "").localReachabilityChange(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                error[0] = belsarioError;
            }
        });
        assertEquals("BAD_ARGS", error[0].getCode());
        // The provider is held statically by the factory, so it is set back to null before this
        // test ends.
        NetworkHandlerFactory.setLocalReachabilityIPProvider(null);
    }

    /**
     * Wi-Fi stays connected, its SSID is a TMP- one and the IP is unchanged.
     */
    private static InternalNetworkInfo temporaryWifiChange() {
        InternalNetworkInfo internalNetworkInfo = change(WIFI, CONNECTED, WIFI, CONNECTED);
        internalNetworkInfo.getUpdatedNetworkInfo().setConnectionType(WIFI);
        internalNetworkInfo.getUpdatedNetworkInfo().setConnectionState(CONNECTED);
        internalNetworkInfo.getUpdatedNetworkInfo().setSsid("TMP-1");
        internalNetworkInfo.setWifiChanged(true);
        return internalNetworkInfo;
    }

    private static List<String> handlersRun(int[] chain) throws InterruptedException {
        // Cleared first so that only this run's log lines are read.
        ShadowLog.clear();
        handle(NetworkHandlerFactory.create(chain), change(CELLULAR, CONNECTED, WIFI, CONNECTED));
        List<String> handlers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkHandler")) {
            if (item.msg.contains("Handling input")) {
                // The handler name is taken as the text before the first colon of the log line.
                handlers.add(item.msg.split(":")[0].trim());
            }
        }
        return handlers;
    }

    /**
     * Builds a change in which only the type and state are set on the current and the new info,
     * each change with its own DefaultNetworkManager.
     */
    private static InternalNetworkInfo change(int currentType, int currentState, int newType, int newState) {
        NetworkInfo current = new NetworkInfo();
        current.setConnectionType(currentType);
        current.setConnectionState(currentState);
        NetworkInfo next = new NetworkInfo();
        next.setConnectionType(newType);
        next.setConnectionState(newState);
        return new InternalNetworkInfo(1, current, next, new DefaultNetworkManager());
    }

    /**
     * Blocks until the handler calls back, or fails the test after 6 s.
     */
    private static Outcome handle(INetworkHandler handler, InternalNetworkInfo internalNetworkInfo) throws InterruptedException {
        Outcome outcome = new Outcome();
        handler.handle(internalNetworkInfo, outcome);
        return outcome.await();
    }

    /**
     * The fields are written on the handler's thread and read after await; the countDown before
     * await returns makes the writes visible to the reading thread.
     */
    private static final class Outcome implements INetworkHandler.Callback {
        final CountDownLatch done = new CountDownLatch(1);
        boolean goOn;
        InternalNetworkInfo result;

        @Override
        public void onCompletion(boolean shouldGoToNextHandler, InternalNetworkInfo internalNetworkInfo) {
            goOn = shouldGoToNextHandler;
            result = internalNetworkInfo;
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            assertTrue(done.await(6, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * The rest of a chain that answers only when the test says so.
     */
    private static final class HoldingHandler extends BaseNetworkHandler {
        /**
         * Copy-on-write lists, because doWork can run on the timer thread while the test thread
         * reads them.
         */
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        final List<InternalNetworkInfo> received = new CopyOnWriteArrayList<>();

        @Override
        public void doWork(@NonNull InternalNetworkInfo internalNetworkInfo, @NonNull Callback callback) {
            callbacks.add(callback);
            received.add(internalNetworkInfo);
        }

        /**
         * A change that follows a timeout starts on the timer's thread.
         */
        void awaitReceived(int count) throws InterruptedException {
            // At most 100 rounds of 20 ms, so it waits about 2 s before the assert decides.
            for (int i = 0; i < 100 && received.size() < count; i++) {
                Thread.sleep(20);
            }
            assertEquals(count, received.size());
        }

        void answer(int index) {
            // Completes with goOn true and the same object it received, which is what the
            // assertSame checks expect.
            callbacks.get(index).onCompletion(true, received.get(index));
        }
    }
}
