package com.velrerix.delivery;

import android.os.Bundle;

interface IRelocateResultListener {
    void onReLocateResult(int mapIndex, in Bundle mapInfo);
}
