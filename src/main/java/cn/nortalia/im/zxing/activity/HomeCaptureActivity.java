/*
 * Scans QR codes: shows the camera preview on a SurfaceView and runs ZXing's QRCodeReader on each
 * preview frame. The first text it reads opens in WebViewActivity with a back button, and the
 * scanner closes. startCamera opens the camera only when the surface exists, permission is granted
 * and no camera is open. It is called from onResume, surfaceCreated and the permission result, so
 * whichever of these comes last opens the camera. onPause and surfaceDestroyed both release it.
 */
package cn.nortalia.im.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.nortalia.im.BaseActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.WebViewActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫一扫：相机预览，识别二维码后用网页页面打开
 */
public class HomeCaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code matched in onRequestPermissionsResult to pick out the camera request.
     */
    private static final int REQUEST_CAMERA = 1;

    private SurfaceHolder holder;
    /**
     * Set and cleared by the holder callbacks; setPreviewDisplay needs a surface that exists.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Latch: after the first successful decode, later frames are ignored, so only one page opens
     * even if frames arrive before finish takes effect.
     */
    private boolean decoded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        super.setAppStatusBar();

        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);

        // Without permission, the camera starts later from onRequestPermissionsResult.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // When granted, startCamera may still wait for the surface; when refused, the scanner
        // toasts and closes.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            Toast.makeText(this, "因未被授权，扫码不可用", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        stopCamera();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera() {
        // The guard makes repeated calls harmless: when onResume runs before the surface exists,
        // it returns, and surfaceCreated's later call opens the camera.
        if (camera != null || !surfaceReady || !hasCameraPermission()) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview to portrait; frames passed to onPreviewFrame stay
            // in sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("HomeCapture", "打开相机失败", e);
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            // Releases a camera that opened but failed later and clears the field, so a later call
            // can try again.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 每一帧预览（NV21）在此识别，识别到二维码后打开其内容
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoded) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            decoded = true;
            openPage(text);
        }
    }

    private String decode(byte[] data, int width, int height) {
        // Uses the whole frame, with no crop and no mirroring. PlanarYUVLuminanceSource reads the
        // first width*height bytes, which in NV21 are the luminance plane.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resets the reader after every frame, success or failure, so no state carries over to
            // the next one.
            reader.reset();
        }
    }

    /**
     * Any decoded text, whether a web address or not, is passed on as pageUrl.
     */
    private void openPage(String url) {
        Log.i("HomeCapture", url);
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageName", "扫一扫");
        bundle.putString("pageUrl", url);
        bundle.putString("btnStyle", "back");
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishes so that going back from the opened page does not return to the scanner.
        finish();
    }
}
