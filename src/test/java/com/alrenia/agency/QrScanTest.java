/*
 * Checks the QR scanner opened from the guard's screen by feeding camera preview frames straight
 * into the capture screen. frame draws a code with ZXing into a plain NV21 buffer, and show hands
 * it to the preview callback of the screen's camera field. The tests then check whether the
 * scanner finished, which result it set, and which screen the guard's screen starts from that
 * result.
 */
package com.alrenia.agency;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.alrenia.agency.main.SafetyConnectActivity;
import com.alrenia.agency.zxing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stub.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    /** A 640x480 NV21 preview frame showing the QR code of the text, or a blank one for null. */
    static byte[] frame(String text) throws Exception {
        // NV21 holds a full 640x480 luma plane followed by a half-size chroma plane, so
        // 640*480*3/2 = 460800 bytes; the value 200 makes the whole frame light grey.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) 200);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // Dark modules get luma 20 in the luma plane only, shifted by 170 columns and 90 rows
            // so the 300x300 code sits centred: (640-300)/2 = 170 and (480-300)/2 = 90.
            for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) if (m.get(x, y)) f[(y + 90) * 640 + x + 170] = 20;
        }
        return f;
    }

    /** Signs in as the guard and opens the scanner from the guard's screen; returns {guard screen, scanner}. */
    static Activity[] openScanner() {
        // The camera permission is granted first so the scanner can open its camera without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity guard = App.login("13800000007");
        Activity scan = App.tap(guard, R.id.iv_safety_scan);
        assertTrue(scan instanceof CaptureActivity);
        return new Activity[]{guard, scan};
    }

    static void show(Activity scan, byte[] frame) {
        // The camera is read from the capture screen's field named camera, so it must already be
        // open.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scannedVehicleCodeOpensTheGuardsConnectScreen() throws Exception {
        Activity[] a = openScanner();
        // The connect screen must get 20230001, the end of the scanned text, as its Serial extra.
        show(a[1], frame("http://www.fleet.example/index.php/Fleet/AppCustomer/download/20230001"));
        assertTrue(a[1].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a[1]).getResultCode());
        // Host.result passes the scanner's result back to the guard's screen, which then starts
        // the connect screen.
        Host.result(a[0], a[1]);
        Activity connect = Host.follow(3000);
        assertTrue(connect instanceof SafetyConnectActivity);
        assertEquals("20230001", connect.getIntent().getStringExtra("Serial"));
    }

    @Test
    public void frameWithoutCodeKeepsWaitingAndBackReturnsNothing() throws Exception {
        Activity[] a = openScanner();
        // A blank frame leaves the scanner open; back then finishes it with RESULT_CANCELED, and
        // the guard's screen must start nothing.
        show(a[1], frame(null));
        assertFalse(a[1].isFinishing());
        a[1].onBackPressed();
        assertTrue(a[1].isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a[1]).getResultCode());
        Host.result(a[0], a[1]);
        assertEquals(null, Host.nextStarted());
    }
}
