/*
 * Tests SettingIpcSdk under Robolectric. The shadow application maps the settings component to an
 * in-process IpcService binder, and each test drives the main looper by hand with idle and idleFor
 * to run queued connection callbacks, retries and listener deliveries. The SDK is one shared
 * singleton, so tearDown unbinds and drains the looper to leave no binding or listener behind for
 * the next test. Bind attempts are counted through the shadow's bound connections, and remote
 * registrations through the service's callback lists.
 */
package com.velrerix.delivery.settingipcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.velrerix.delivery.denpends.ipc.IpcService;
import com.velrerix.delivery.settingipcsdk.interfaces.IOnMapOperationEventListener;
import com.velrerix.delivery.settingipcsdk.interfaces.IOnRelocationResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingIpcSdkTest {

    /**
     * This must match the component the SDK binds to, or the shadow would not hand the service
     * binder to the SDK.
     */
    private static final ComponentName SERVICE = new ComponentName(
            SettingIpcSdk.SETTING_IPC_SERVICE_PACKAGENAME, SettingIpcSdk.SETTING_IPC_SERVICE_CLASSNAME);

    /**
     * Every test gets the same instance, so its state carries over between tests unless tearDown
     * clears it.
     */
    private final SettingIpcSdk sdk = SettingIpcSdk.getInstance();
    private final List<String> received = new ArrayList<>();
    private Application app;
    private IpcService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(IpcService.class);
    }

    @After
    public void tearDown() {
        sdk.unBindService();
        // Draining the main looper here keeps callbacks queued by this test from running during
        // the next one.
        idle();
    }

    private void connect() {
        // The binder is registered before bindService so the shadow can answer the bind, and idle
        // then delivers onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.onBind(null));
        sdk.bindService(app);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each bind attempt adds one connection, and in these tests unBindService brings the count
     * back to 0.
     */
    private int bindRequests() {
        return shadowOf(app).getBoundServiceConnections().size();
    }

    private void onOtherThread(Runnable r) throws InterruptedException {
        Thread thread = new Thread(r);
        thread.start();
        thread.join();
    }

    /**
     * Tags each delivery with the thread it ran on, so the assertions can prove it ran on the main
     * thread.
     */
    private String thread() {
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
    }

    @Test
    public void bindServiceConnectsAndRegistersBothRemoteListeners() {
        // A null context is refused with false before any bind request is made.
        assertFalse(sdk.bindService(null));

        connect();

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SettingIpcSdk.SETTING_IPC_SERVICE_ACTION, request.getAction());
        assertEquals(SERVICE, request.getComponent());
        assertTrue(sdk.isBinded());
        assertFalse(sdk.isBinding());
        assertEquals(1, service.relocateListeners.getRegisteredCallbackCount());
        assertEquals(1, service.mapOperationListeners.getRegisteredCallbackCount());

        // A second bind while already bound returns true without a new request, so the count stays
        // at 1.
        assertTrue(sdk.bindService(app));
        assertEquals(1, bindRequests());
    }

    @Test
    public void pendingBindIsRetriedEvery5000msAndRenewedAfter15000ms() {
        // No binder is registered: the host hands onServiceConnected a null binder.
        assertTrue(sdk.bindService(app));
        idle();
        // No binder is registered, so the connection gets a null binder and the SDK stays binding
        // but never becomes bound.
        assertTrue(sdk.isBinding());
        assertFalse(sdk.isBinded());

        // The first 5000 ms check runs here, but the bind started less than 15000 ms ago, so no
        // new request is made.
        idleFor(5000);
        assertEquals("a bind pending under 15000 ms is left alone", 1, bindRequests());

        // Backdating startBindTime by 15000 ms makes the pending bind stale. The next check falls
        // at 10000 ms of looper time, so after 4999 more ms the count is still 1, and one more
        // millisecond raises it to 2.
        sdk.startBindTime = System.currentTimeMillis() - 15000;
        idleFor(4999);
        assertEquals(1, bindRequests());
        idleFor(1);
        assertEquals(2, bindRequests());
        assertTrue(sdk.isBinding());
    }

    @Test
    public void disconnectedServiceIsRebound5000msLater() {
        connect();

        // Calling the disconnect callback directly simulates the service going away. The SDK drops
        // its bound flag at once and schedules a rebind.
        sdk.settingIpcInterfaceConnection.onServiceDisconnected(SERVICE);
        assertFalse(sdk.isBinded());
        // At 4999 ms the rebind is still pending. At 5000 ms it binds again to the
        // still-registered binder, and the service then holds one relocation listener, not two.
        idleFor(4999);
        assertEquals(1, bindRequests());
        idleFor(1);
        assertEquals(2, bindRequests());
        assertTrue(sdk.isBinded());
        assertEquals(1, service.relocateListeners.getRegisteredCallbackCount());
    }

    @Test
    public void relocationResultReachesEachAddedListenerOnceOnTheMainThread() throws Exception {
        connect();
        IOnRelocationResultListener failing = (mapIndex, mapInfo) -> {
            throw new IllegalStateException("listener fails");
        };
        IOnRelocationResultListener kept = (mapIndex, mapInfo) ->
                received.add(mapIndex + " " + mapInfo.getString("map") + " " + thread());
        IOnRelocationResultListener removed = (mapIndex, mapInfo) -> received.add("removed");
        // Null is ignored, the duplicate add of kept fires only once, and removed never fires.
        // Failing throws, but kept still receives the result.
        sdk.addRelocateResultListener(null);
        sdk.addRelocateResultListener(failing);
        sdk.addRelocateResultListener(kept);
        sdk.addRelocateResultListener(kept);
        sdk.addRelocateResultListener(removed);
        sdk.removeRelocateResultListener(removed);

        Bundle info = new Bundle();
        info.putString("map", "floor1");
        // The result is reported from another thread and posted to the main looper, so nothing
        // arrives before idle and the one entry is tagged main.
        onOtherThread(() -> service.reportRelocateResult(2, info));
        assertTrue(received.isEmpty());
        idle();
        assertEquals(Arrays.asList("2 floor1 main"), received);

        sdk.clearRelocateResultListener();
        service.reportRelocateResult(3, info);
        assertEquals(1, received.size());
    }

    @Test
    public void mapOperationEventReachesEachAddedListenerOnceOnTheMainThread() throws Exception {
        connect();
        IOnMapOperationEventListener failing = (op, status) -> {
            throw new IllegalStateException("listener fails");
        };
        IOnMapOperationEventListener kept = (op, status) -> received.add(op + " " + status + " " + thread());
        IOnMapOperationEventListener removed = (op, status) -> received.add("removed");
        // Same cases as the relocation test: null is ignored, the duplicate fires once, removed
        // stays silent, and failing does not block kept.
        sdk.addMapOperationEventListener(null);
        sdk.addMapOperationEventListener(failing);
        sdk.addMapOperationEventListener(kept);
        sdk.addMapOperationEventListener(kept);
        sdk.addMapOperationEventListener(removed);
        sdk.removeMapOperationEventListener(removed);

        onOtherThread(() -> service.reportMapOperation(1, "saved"));
        assertTrue(received.isEmpty());
        idle();
        assertEquals(Arrays.asList("1 saved main"), received);

        sdk.clearMapOperationEventListener();
        service.reportMapOperation(2, "deleted");
        assertEquals(1, received.size());
    }

    @Test
    public void unBindServiceRemovesRemoteListenersUnbindsAndClearsLocalListeners() {
        connect();
        sdk.addRelocateResultListener((mapIndex, mapInfo) -> received.add("relocate"));
        sdk.addMapOperationEventListener((op, status) -> received.add("map"));

        // Unbinding has to remove both remote registrations, release the bind, mark the SDK
        // stopped and clear the local listener lists.
        sdk.unBindService();

        assertEquals(0, service.relocateListeners.getRegisteredCallbackCount());
        assertEquals(0, service.mapOperationListeners.getRegisteredCallbackCount());
        assertEquals(0, bindRequests());
        assertTrue(sdk.isStopped());
        assertFalse(sdk.isBinded());
        // Notifying directly skips the service, which shows that the local listener lists are now
        // empty.
        sdk.notifyRelocationResult(1, new Bundle());
        sdk.notifyMapOperationEvent(1, "saved");
        assertTrue(received.isEmpty());
    }

    @Test
    public void unBindServiceStopsAQueuedRetry() {
        // With no binder registered, this bind stays pending with a retry queued.
        sdk.bindService(app);
        idle();

        sdk.unBindService();
        // Passing the 5000 ms retry point makes no new request, because unBindService has stopped
        // the retry.
        idleFor(5000);

        assertEquals(0, bindRequests());
        assertFalse(sdk.isBinding());
    }
}
