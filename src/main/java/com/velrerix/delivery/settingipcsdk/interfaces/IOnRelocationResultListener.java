package com.velrerix.delivery.settingipcsdk.interfaces;

import android.os.Bundle;

/**
 * @desc 重定位结果回调
 */
public interface IOnRelocationResultListener {

    /**
     * 重定位结果回调
     */
    void onReLocateResult(int mapIndex, Bundle mapInfo);
}
