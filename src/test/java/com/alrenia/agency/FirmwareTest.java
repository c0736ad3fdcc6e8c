/*
 * Tests the firmware upgrade screens reached from a vehicle's menu, against the stub server's
 * firmware list and a simulated vehicle that stores what is written to it. Depending on the
 * signed-in user, the upgrade menu item opens either a chooser or the upgrade screen directly. The
 * upgrade screen reads the vehicle's version over Bluetooth, offers newer firmware and writes the
 * chosen file, reporting each stage on its submit button.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alrenia.agency.main.BluetoothVersionActivity;
import com.alrenia.agency.main.UpgradeBluetoothActivity;
import com.alrenia.agency.main.UpgradeVersionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import stub.Host;
import stub.Vehicle;


import static com.alrenia.agency.CarBluetoothTest.vehicle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @Before
    public void services() {
        // Reuses the permission grants of CarBluetoothTest.
        new CarBluetoothTest().services();
    }

    static Activity upgradeMenu(Activity info) {
        shadowOf(info).clickMenuItem(R.id.menu_operation_update);
        return Host.follow(5000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void localUpgradeWritesChosenFileWithProgress() throws Exception {
        Vehicle v = Vehicle.add("C8FD19A00001", "EB-0001", 0);
        Activity choose = upgradeMenu(vehicle(App.login("13800000004"), "20230001"));
        // This user's menu item opens the chooser between local and online upgrade.
        assertTrue(choose instanceof UpgradeBluetoothActivity);
        Activity files = App.tap(choose, R.id.upgrade_bluetooth_local);
        ListView list = (ListView) files.findViewById(R.id.bluetooth_version_list);
        assertTrue(Host.until(() -> Host.texts(list).contains("V1.0.3"), 10000));
        assertTrue(Host.texts(list).contains("V1.0.2"));
        // Picks the V1.0.3 entry, as the mode text checked below confirms.
        list.performItemClick(null, 2, 0);
        Activity up = Host.follow(10000);
        Button submit = (Button) up.findViewById(R.id.upgrade_version_submit);
        assertTrue(Host.until(submit::isEnabled, 10000));
        assertEquals("软件版本：1.0.2 硬件版本：1.0.2", text(up, R.id.upgrade_version_info));
        submit.performClick();
        assertTrue(Host.until(() -> "蓝牙写入成功".equals(submit.getText().toString()), 30000));
        assertEquals("升级模式：本地升级(V1.0.3.bin)", text(up, R.id.upgrade_version_mode));
        // The first 4096 bytes of the served file must equal the image the simulated vehicle
        // received.
        try (InputStream in = new URL("http://app.bikeshare.example/bcoadbin/V1.0.3.bin").openStream()) {
            byte[] file = new byte[4096];
            assertEquals(4096, in.readNBytes(file, 0, 4096));
            assertArrayEquals(file, v.image);
        }
        assertEquals("1.0.3", v.version);
        // After the write the screen reads the vehicle again; ten idle seconds let it report
        // version 1.0.3 and show itself up to date.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(Host.until(() -> "已是最新版本".equals(submit.getText().toString()), 10000));
        assertEquals("软件版本：1.0.3 硬件版本：1.0.3", text(up, R.id.upgrade_version_info));
    }

    @Test
    public void onlineUpgradeOffersOnlyNewerFirmware() {
        Vehicle v = Vehicle.add("C8FD19A00001", "EB-0001", 0);
        Activity info = vehicle(App.login("13800000003"), "20230001");
        Activity up = upgradeMenu(info);
        assertTrue(up instanceof UpgradeVersionActivity);
        // An empty permission result, as from an interrupted request, must not stop the screen
        // from enabling its submit button.
        up.onRequestPermissionsResult(1, new String[0], new int[0]); // an interrupted request
        Button submit = (Button) up.findViewById(R.id.upgrade_version_submit);
        assertTrue(Host.until(submit::isEnabled, 10000));
        assertEquals("升级蓝牙 升级模式：在线升级", submit.getText() + " " + text(up, R.id.upgrade_version_mode));
        shadowOf(up).clickMenuItem(android.R.id.home);
        CarBluetoothTest.close(up);

        // With the vehicle already at 1.0.3, no newer firmware is offered.
        v.version = "1.0.3";
        Activity again = upgradeMenu(info);
        assertTrue(Host.until(() -> "已是最新版本".equals(text(again, R.id.upgrade_version_submit)), 10000));
        assertEquals("蓝牙已是最新版本", text(again, R.id.upgrade_version_tips));
    }

    @Test
    public void firmwareListOfflineClosesItsProgress() {
        // With no active network, the list screen must not leave its progress dialog showing.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.open(BluetoothVersionActivity.class, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
