package com.velrerix.delivery;

import com.velrerix.delivery.IMapOperationEventListener;
import com.velrerix.delivery.IRelocateResultListener;

interface ISettingIpcInterface {
    void addRelocateListener(IRelocateResultListener listener);
    void removeRelocateListener(IRelocateResultListener listener);
    void addMapOperationListener(IMapOperationEventListener listener);
    void removeMapOperationListener(IMapOperationEventListener listener);
}
