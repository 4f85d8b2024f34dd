/*
 * Binds the settings SDK to an in-process IpcService, adds a relocation listener and a map
 * operation listener, has a background thread report two results of each kind, then unbinds and
 * prints the bound state before and after. Robolectric's shadow application answers the bind for
 * the settings component with the service's binder. Queued main-thread work, such as the
 * connection callback and the listener deliveries, runs only when the main looper is idled, so the
 * example idles after binding and again after the reports.
 */
package com.velrerix.delivery.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.velrerix.delivery.denpends.ipc.IpcService;
import com.velrerix.delivery.settingipcsdk.SettingIpcSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of SettingIpcSdk, with Robolectric as the Android host and the settings service
 * stand-in as the robot. Run: mvn -q test -Dtest=SettingIpcSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SettingIpcSdkExample {

    @Test
    public void run() throws InterruptedException {
        // The host's part: the robot's settings service answers the bind.
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and calls onCreate. The shadow hands its onBind binder
        // to any bind on that component name, so this registration has to come before bindService.
        IpcService robot = Robolectric.setupService(IpcService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.velrerix.delivery.settings",
                        "com.velrerix.delivery.denpends.ipc.IpcService"),
                robot.onBind(null));

        // The app's part.
        SettingIpcSdk sdk = SettingIpcSdk.getInstance();
        sdk.bindService(app);
        sdk.addRelocateResultListener((mapIndex, mapInfo) ->
                System.out.println("relocation result: mapIndex=" + mapIndex + " mapInfo=" + mapInfo));
        sdk.addMapOperationEventListener((op, status) ->
                System.out.println("map operation: op=" + op + " status=" + status));
        // Without this idle the queued connection callback has not run yet, and isBinded would
        // print false.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("binded: " + sdk.isBinded());

        // The robot reports from a thread of its own.
        Thread reporter = new Thread(() -> {
            for (int i = 1; i <= 2; i++) {
                Bundle mapInfo = new Bundle();
                mapInfo.putString("mapName", "floor" + i);
                robot.reportRelocateResult(i, mapInfo);
                // The first round reports map "floor1" and op 1 "saved"; the second reports
                // "floor2" and op 2 "deleted".
                robot.reportMapOperation(i, i == 1 ? "saved" : "deleted");
            }
        });
        reporter.start();
        reporter.join();
        // The reports come from another thread, so the listener output appears only once this idle
        // drains the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // After this call isBinded prints false.
        sdk.unBindService();
        System.out.println("binded after unBindService: " + sdk.isBinded());
    }
}
