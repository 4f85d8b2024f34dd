package com.velrerix.delivery.settingipcsdk.interfaces;

/**
 * @desc 地图操作状态监听
 */
public interface IOnMapOperationEventListener {

    /**
     * 地图操作状态回调
     */
    void onMapOperated(int op, String status);
}
