package com.velrerix.delivery;

interface IMapOperationEventListener {
    void onMapOperated(int op, String status);
}
