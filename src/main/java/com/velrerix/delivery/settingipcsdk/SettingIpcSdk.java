/*
 * Maintains a single connection from this process to a remote settings IPC service and relays its
 * relocation-result and map-operation callbacks to local listeners. bindService sends an explicit
 * bind request and queues a retry every 5000 ms until the ServiceConnection reports a connection;
 * a bind still pending after 15000 ms or more is sent again. On connect, cached AIDL stubs are
 * registered with the remote interface, and their callbacks are re-posted to the main thread and
 * fanned out to the local listener lists. The binding, binded and stopped flags are shared by
 * callers, the retry runnable and the connection callbacks under bindLock.
 */
package com.velrerix.delivery.settingipcsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.velrerix.delivery.IMapOperationEventListener;
import com.velrerix.delivery.IRelocateResultListener;
import com.velrerix.delivery.ISettingIpcInterface;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.ThreadUtils;
import com.velrerix.delivery.settingipcsdk.interfaces.IOnMapOperationEventListener;
import com.velrerix.delivery.settingipcsdk.interfaces.IOnRelocationResultListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class SettingIpcSdk {

    public static final String TAG = "SettingIpcSdk";

    /**
     * The private constructor leaves getInstance as the only source of an instance.
     */
    private SettingIpcSdk() {
    }

    /**
     * The JVM initializes this holder on the first getInstance call, which creates the singleton
     * lazily and once without explicit locking.
     */
    private static class InstanceHolder {
        static SettingIpcSdk sInstance = new SettingIpcSdk();
    }

    public static SettingIpcSdk getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * The action plus an explicit package and class name build the bind intent, and setClassName
     * pins the target to that exact component.
     */
    static final String SETTING_IPC_SERVICE_ACTION = "com.velrerix.delivery.denpends.ipc.service";
    static final String SETTING_IPC_SERVICE_PACKAGENAME = "com.velrerix.delivery.settings";
    static final String SETTING_IPC_SERVICE_CLASSNAME = "com.velrerix.delivery.denpends.ipc.IpcService";

    /**
     * True from a bind request until onServiceConnected, onServiceDisconnected or unBindService
     * clears it.
     */
    boolean binding = false;
    /**
     * True only between onServiceConnected and a disconnect or unBindService; remote listener
     * registration is skipped while it is false.
     */
    boolean binded = false;
    /**
     * Wall-clock milliseconds of the latest bind request, used for the 15000 ms forced-rebind
     * window.
     */
    long startBindTime;
    /**
     * Set by unBindService; while it is true, the retry runnable and retryAutoConnect do nothing.
     * bindService and onServiceConnected clear it.
     */
    boolean stopped;

    /**
     * Java monitors are reentrant, so bindRetryRunnable can hold this lock while it calls
     * bindService, which takes it again.
     */
    Object bindLock = new Object();

    Context context;

    /**
     * Remote stubs are created on first registration and dropped on unbind, so the next connection
     * after an unbind makes fresh ones.
     */
    IRelocateResultListener relocateResultListener;
    IMapOperationEventListener mapOperationEventListener;

    /**
     * Created lazily on the first add; copy-on-write lets the notify loops iterate while listeners
     * are added or removed.
     */
    CopyOnWriteArrayList<IOnRelocationResultListener> relocateResultListeners;
    CopyOnWriteArrayList<IOnMapOperationEventListener> mapOperationEventListeners;

    Runnable bindRetryRunnable = new Runnable() {
        @Override
        public void run() {

            synchronized (bindLock) {
                // Checked under the lock, so a retry queued before unBindService returns instead
                // of binding again.
                if (stopped) {
                    LogUtils.d(TAG, " bindRetryRunnable run() is stopped");
                    return;
                }
                try {
                    bindService(context);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns true at once if already bound. Otherwise it returns the result of
     * Context.bindService, which only reports whether the request was accepted; the connection
     * itself arrives later in settingIpcInterfaceConnection. Returns false for a null ctx or while
     * a recent bind is still pending.
     */
    public boolean bindService(Context ctx) {
        LogUtils.d(TAG, " startIpcService 000 ");
        if (ctx == null) {
            LogUtils.d(TAG, " startIpcService context is null ");
            return false;
        }
        // Keeps the application context rather than ctx itself; an activity differs from its
        // application context, so the field is reassigned on each such call.
        if (context != ctx) {
            context = ctx.getApplicationContext();
        }

        final Intent intent = new Intent(SETTING_IPC_SERVICE_ACTION);
        intent.setClassName(SETTING_IPC_SERVICE_PACKAGENAME, SETTING_IPC_SERVICE_CLASSNAME);
        boolean res = false;

        // Drops any queued retry first; retryAutoConnect queues a fresh one on the paths below.
        ThreadUtils.INSTANCE.removeRunnable(bindRetryRunnable);
        synchronized (bindLock) {
            if (binded) {
                LogUtils.d(TAG, " startIpcService bindService is binded ");
                return true;
            }

            long currTime = System.currentTimeMillis();

            // Example: a bind started at 1000 ms. A call at 9000 ms sees 8000 < 15000 and only
            // re-queues the retry, while a call at 17000 ms sees 16000 and binds again. A
            // startBindTime of 0 or less also counts as inside the window.
            if (binding) {
                LogUtils.d(TAG, " bindService is binding");
                if (startBindTime <= 0 || (currTime - startBindTime) < 15000) {
                    LogUtils.d(TAG, " bindService is binding bind < 15000ms and retryAutoConnect");
                    retryAutoConnect();
                    return false;
                }
                LogUtils.d(TAG, " bindService is binding bind >= 15000ms and force rebind");
            }

            binding = true;
            stopped = false;

            startBindTime = currTime;

            // binded is false here because the bound case returned above, so res starts as false
            // and the bind call always runs.
            res = binded;
            if (!binded) {
                try {
                    res = context.bindService(
                            intent, settingIpcInterfaceConnection, Context.BIND_AUTO_CREATE);
                    LogUtils.d(TAG, " request bind setting ipc service res: " + res);
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d(TAG, " bindService e: " + e.getMessage());
                }
            }
        }
        // Queued even after a successful request. If onServiceConnected arrives within 5000 ms it
        // removes this retry; otherwise the retry calls bindService and lands in the binding
        // branch.
        retryAutoConnect();

        return res;
    }

    // 重定位回调
    public void addRelocateResultListener(IOnRelocationResultListener listener) {
        // Null is ignored, and a listener already present is not added twice, so each listener is
        // called once per event.
        if (listener == null) {
            return;
        }
        if (relocateResultListeners == null) {
            relocateResultListeners = new CopyOnWriteArrayList<IOnRelocationResultListener>();
        }
        if (!relocateResultListeners.contains(listener)) {
            relocateResultListeners.add(listener);
        }
    }

    public void removeRelocateResultListener(IOnRelocationResultListener listener) {
        if (listener == null) {
            return;
        }
        if (relocateResultListeners == null || relocateResultListeners.isEmpty()) {
            return;
        }
        relocateResultListeners.remove(listener);
    }

    public void clearRelocateResultListener() {
        if (relocateResultListeners == null || relocateResultListeners.isEmpty()) {
            return;
        }
        relocateResultListeners.clear();
    }

    /**
     * The stub is created once and reused across reconnects; it is registered with the service
     * only while binded is true and the interface is set.
     */
    private void addRemoteRelocateResultListener() {
        if (relocateResultListener == null) {
            relocateResultListener = new IRelocateResultListener.Stub() {
                @Override
                public void onReLocateResult(int result, Bundle data) throws RemoteException {
                    // Incoming AIDL calls arrive on a binder thread, and notifyRelocationResult
                    // moves delivery to the main thread.
                    notifyRelocationResult(result, data);
                }
            };
        }
        try {
            if (relocateResultListener != null && binded && settingIpcInterface != null) {
                settingIpcInterface.addRelocateListener(relocateResultListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Off the main thread, this re-posts itself with the same arguments through
     * ThreadUtils.runInMain and returns; the posted call then passes the isInMain check and
     * delivers.
     */
    public void notifyRelocationResult(int result, Bundle data) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            ThreadUtils.INSTANCE.runInMain(() -> {
                notifyRelocationResult(result, data);
            });
            return;
        }

        LogUtils.d(TAG, " notifyRelocationResult 000 result: " + result);
        try {
            if (relocateResultListeners == null || relocateResultListeners.isEmpty()) {
                LogUtils.d(TAG, " notifyRelocationResult listeners is empty ");
                return;
            }
            for (final IOnRelocationResultListener notifyItem : relocateResultListeners) {
                if (notifyItem == null) {
                    continue;
                }
                LogUtils.d(TAG, " notifyRelocationResult notifyItem: " + notifyItem);
                // Each listener call has its own try, so one throwing listener does not stop
                // delivery to the rest.
                try {
                    notifyItem.onReLocateResult(result, data);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters only while bound with a live interface, then clears the cached stub in every
     * case.
     */
    private void removeRemoteRelocateResultListener() {
        try {
            if (relocateResultListener != null && binded && settingIpcInterface != null) {
                settingIpcInterface.removeRelocateListener(relocateResultListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        relocateResultListener = null;
    }

    // 建图回调
    public void addMapOperationEventListener(IOnMapOperationEventListener listener) {
        if (listener == null) {
            return;
        }
        if (mapOperationEventListeners == null) {
            mapOperationEventListeners = new CopyOnWriteArrayList<IOnMapOperationEventListener>();
        }
        if (!mapOperationEventListeners.contains(listener)) {
            mapOperationEventListeners.add(listener);
        }
    }

    public void removeMapOperationEventListener(IOnMapOperationEventListener listener) {
        if (listener == null) {
            return;
        }
        if (mapOperationEventListeners == null || mapOperationEventListeners.isEmpty()) {
            return;
        }
        mapOperationEventListeners.remove(listener);
    }

    /**
     * Follows the same pattern as addRemoteRelocateResultListener: one cached stub, registered
     * only when bound.
     */
    private void addRemoteMapOperationEventListener() {
        if (mapOperationEventListener == null) {
            mapOperationEventListener = new IMapOperationEventListener.Stub() {
                @Override
                public void onMapOperated(int event, String mapId) throws RemoteException {
                    notifyMapOperationEvent(event, mapId);
                }
            };
        }
        try {
            if (mapOperationEventListener != null && binded && settingIpcInterface != null) {
                settingIpcInterface.addMapOperationListener(mapOperationEventListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same main-thread hand-off and per-listener isolation as notifyRelocationResult;
     * mapId is passed through unchanged, null included.
     */
    public void notifyMapOperationEvent(int event, String mapId) {
        if (!ThreadUtils.INSTANCE.isInMain()) {
            ThreadUtils.INSTANCE.runInMain(() -> {
                notifyMapOperationEvent(event, mapId);
            });
            return;
        }

        LogUtils.d(TAG, " notifyMapOperationEvent event: " + event + "; mapId: " + mapId);
        try {
            if (mapOperationEventListeners == null || mapOperationEventListeners.isEmpty()) {
                LogUtils.d(TAG, " notifyMapOperationEvent listeners is empty");
                return;
            }
            for (final IOnMapOperationEventListener notifyItem : mapOperationEventListeners) {
                if (notifyItem == null) {
                    continue;
                }
                LogUtils.d(TAG, " notifyMapOperationEvent notifyItem: " + notifyItem);
                try {
                    notifyItem.onMapOperated(event, mapId);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void removeRemoteMapOperationEventListener() {
        try {
            if (mapOperationEventListener != null && binded && settingIpcInterface != null) {
                settingIpcInterface.removeMapOperationListener(mapOperationEventListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mapOperationEventListener = null;
    }

    public void clearMapOperationEventListener() {
        if (mapOperationEventListeners == null || mapOperationEventListeners.isEmpty()) {
            return;
        }
        mapOperationEventListeners.clear();
    }

    /**
     * Only the local lists are cleared; the remote stubs stay registered until unBindService.
     */
    public void clearAllListener() {
        clearRelocateResultListener();
        clearMapOperationEventListener();
    }

    /**
     * Order matters. Remote stubs are unregistered while binded and settingIpcInterface are still
     * set, then the service is unbound, and only then is the state reset. Unbinding is also
     * attempted while a bind is still pending.
     */
    public void unBindService() {
        LogUtils.d(TAG, " unBindService 000 ");
        synchronized (bindLock) {
            if (binded || binding) {
                try {
                    removeRemoteRelocateResultListener();
                    removeRemoteMapOperationEventListener();
                    if (context != null && settingIpcInterfaceConnection != null) {
                        context.unbindService(settingIpcInterfaceConnection);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            settingIpcInterface = null;
            // With stopped set, any retry already queued returns without binding.
            stopped = true;
            binded = false;
            binding = false;
        }

        // Local listeners are cleared too, so callers must add them again after a later
        // bindService.
        clearAllListener();
    }

    /**
     * Does nothing after unBindService. Otherwise it replaces any queued retry with one run 5000
     * ms later, so repeated calls leave a single retry queued.
     */
    private void retryAutoConnect() {
        LogUtils.d(TAG, " retryAutoConnect 000 ");
        synchronized (bindLock) {
            if (stopped) {
                LogUtils.d(TAG, " retryAutoConnect is stopped ");
                return;
            }
        }
        ThreadUtils.INSTANCE.removeRunnable(bindRetryRunnable);
        ThreadUtils.INSTANCE.runInMainDelay(bindRetryRunnable, 5000);
    }

    /**
     * Called from onServiceConnected after binded is set, which the add methods require.
     */
    private void autoListenerAfterConnected() {
        autoListenerRelocate();
        autoListenerMapOperation();
    }

    private void autoListenerRelocate() {
        addRemoteRelocateResultListener();
    }

    private void autoListenerMapOperation() {
        addRemoteMapOperationEventListener();
    }

    // setting ipc service related
    ISettingIpcInterface settingIpcInterface = null;
    ServiceConnection settingIpcInterfaceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.d(TAG, " onServiceConnected 000" );
            try {
                // A null binder leaves the flags unchanged, so the queued retry still fires.
                if (service != null) {
                    // The interface and flags are set before autoListenerAfterConnected, whose
                    // registration checks both.
                    settingIpcInterface = ISettingIpcInterface.Stub.asInterface(service);

                    synchronized (bindLock) {
                        binded = true;
                        binding = false;
                        stopped = false;
                    }

                    ThreadUtils.INSTANCE.removeRunnable(bindRetryRunnable);
                    autoListenerAfterConnected();

                    LogUtils.d(TAG, " onServiceConnected 111" );
                }
            } catch (Throwable e) {
                LogUtils.d(TAG, " onServiceConnected e: " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d(TAG, " onServiceDisconnected ");
            synchronized (bindLock) {
                // stopped is left unchanged, so after a disconnect not caused by unBindService a
                // retry is queued and the cached stubs are registered again on reconnect.
                binded = false;
                binding = false;
            }

            retryAutoConnect();
        }
    };

    /**
     * These getters read the flags without bindLock, so the value may change before the caller
     * acts on it.
     */
    public boolean isBinding() {
        return binding;
    }

    public boolean isBinded() {
        return binded;
    }

    public boolean isStopped() {
        return stopped;
    }
}
