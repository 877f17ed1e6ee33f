/*
 * Feeds NV21 preview frames straight into HomeCaptureActivity.onPreviewFrame, sized by the preview
 * size of a Camera.open() camera. A blank white frame must start nothing, while a frame with a QR
 * code drawn into its top-left corner must open WebViewActivity with the encoded URL and finish
 * the scanner.
 */
package cn.nortalia.im.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import cn.nortalia.im.WebViewActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeCaptureActivityTest {
    @Test
    public void aQrCodeInThePreviewOpensItsPage() throws Exception {
        // The camera permission is granted before setup, so the activity starts with it already in
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeCaptureActivity scan = Robolectric.buildActivity(HomeCaptureActivity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // NV21: a white Y plane, then the UV plane at 128
        byte[] frame = new byte[w * h * 3 / 2];
        // The Y plane is w*h bytes and the chroma after it is half that; for example, 640×480
        // gives 307200 + 153600 = 460800 bytes.
        Arrays.fill(frame, 0, w * h, (byte) 255);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        scan.onPreviewFrame(frame, camera);
        assertNull(shadowOf(scan).getNextStartedActivity());
        // The code is h×h modules in size, drawn into the top-left h×h square of the Y plane.
        BitMatrix qr = new QRCodeWriter().encode("https://app.example/p?id=7", BarcodeFormat.QR_CODE, h, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < h; x++) {
                // Row-major index into the Y plane: dark modules are 0 and light ones 255, and the
                // chroma bytes are left at 128.
                frame[y * w + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        scan.onPreviewFrame(frame, camera);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://app.example/p?id=7", page.getStringExtra("pageUrl"));
        // The scanner finishes itself once it has opened the page.
        assertTrue(scan.isFinishing());
    }
}
