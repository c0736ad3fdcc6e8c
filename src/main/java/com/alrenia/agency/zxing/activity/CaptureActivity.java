/*
 * Builds a toolbar and a full-height camera preview in code. The default camera opens on each
 * resume, after the camera permission is asked for if needed, and is released on pause. The
 * preview is attached once both the camera and the surface exist, in whichever order they arrive,
 * through the shared holder field. Frames are asked for one at a time and each is read as a QR
 * code over its luminance bytes; a failed read asks for the next frame, and the first success ends
 * the screen.
 */
package com.alrenia.agency.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫一扫：相机预览，每一帧用zxing识别二维码，识别成功后把内容放在"result"里以RESULT_OK返回。
 * 返回键不返回任何内容。
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    /**
     * This is read when the camera opens, and onPreviewFrame sizes the luminance source from it,
     * so it must match the frames delivered.
     */
    private Camera.Size previewSize;
    /**
     * surfaceCreated sets this and surfaceDestroyed clears it; openCamera attaches the preview
     * only if it is set.
     */
    private SurfaceHolder holder;
    private QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitle("扫一扫");
        toolbar.setTitleTextColor(getResources().getColor(R.color.icons));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        frame.addView(surfaceView);
        TextView tvTip = new TextView(this);
        tvTip.setText("将二维码对准摄像头，即可自动扫描");
        tvTip.setTextColor(Color.WHITE);
        frame.addView(tvTip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Height 0 with weight 1 gives the preview all the space below the toolbar.
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since only CAMERA was requested; an empty result, as
        // from an interrupted request, also closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, "没有相机权限，无法扫描", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The frame callback is cleared before stopping and releasing the camera. camera is
            // set to null so that openCamera opens it again on the next resume.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    //打开后置相机开始预览，预览画面在surface创建后才显示
    private void openCamera() {
        // This prevents a second open when both onResume and the permission result call in.
        if (camera != null) return;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when the camera lists it, since setParameters throws
            // for unsupported values.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            previewSize = parameters.getPreviewSize();
            // This turns only the on-screen preview; the frame bytes passed to onPreviewFrame keep
            // the sensor's orientation.
            camera.setDisplayOrientation(90);
            if (holder != null) camera.setPreviewDisplay(holder);
            // One-shot delivery hands over a single frame; onPreviewFrame asks for another after
            // each failed read, so at most one frame waits at a time.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure to open or set up the camera, including no camera being found, ends the
            // screen.
            e.printStackTrace();
            Toast.makeText(this, "相机打开失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The reader uses only the first width × height bytes, which in the default NV21 preview
        // format are the luminance plane. The whole frame is scanned and is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            // decode throws a ReaderException whenever no code can be read, which leads to the
            // retry below.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Intent intent = new Intent();
            intent.putExtra("result", text);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            //这一帧没有二维码，等下一帧
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (camera != null) {
            try {
                // This covers a camera that opened before the surface existed.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder stops a later openCamera from attaching the preview to a destroyed
        // surface.
        this.holder = null;
    }
}
