package com.velrerix.delivery.denpends.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.velrerix.delivery.IMapOperationEventListener;
import com.velrerix.delivery.IRelocateResultListener;
import com.velrerix.delivery.ISettingIpcInterface;

/**
 * Stand-in for the IPC service of the robot's settings app (com.velrerix.delivery.settings),
 * which cannot be had here. It keeps the listeners that the SDK registers and reports
 * relocation results and map operation events to them, as the robot would. Test code only.
 */
public class IpcService extends Service {

    public final RemoteCallbackList<IRelocateResultListener> relocateListeners =
            new RemoteCallbackList<>();
    public final RemoteCallbackList<IMapOperationEventListener> mapOperationListeners =
            new RemoteCallbackList<>();

    private final ISettingIpcInterface.Stub binder = new ISettingIpcInterface.Stub() {
        @Override
        public void addRelocateListener(IRelocateResultListener listener) {
            relocateListeners.register(listener);
        }

        @Override
        public void removeRelocateListener(IRelocateResultListener listener) {
            relocateListeners.unregister(listener);
        }

        @Override
        public void addMapOperationListener(IMapOperationEventListener listener) {
            mapOperationListeners.register(listener);
        }

        @Override
        public void removeMapOperationListener(IMapOperationEventListener listener) {
            mapOperationListeners.unregister(listener);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Sends a relocation result to every listener registered now. */
    public synchronized void reportRelocateResult(int mapIndex, Bundle mapInfo) {
        int n = relocateListeners.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    relocateListeners.getBroadcastItem(i).onReLocateResult(mapIndex, mapInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            relocateListeners.finishBroadcast();
        }
    }

    /** Sends a map operation event to every listener registered now. */
    public synchronized void reportMapOperation(int op, String status) {
        int n = mapOperationListeners.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    mapOperationListeners.getBroadcastItem(i).onMapOperated(op, status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            mapOperationListeners.finishBroadcast();
        }
    }
}
