// Stand-in for uCrop (not served): crops without a crop screen. start() cuts the centred region
// of the asked aspect ratio from the source image, scales it to the maximum size, writes it to
// the destination as JPEG and hands the result to the activity's onActivityResult.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UCrop {

    public static final int REQUEST_CROP = 69;

    private static final String TAG = "UCrop";
    private static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    /** The result code when the crop failed. */
    private static final int RESULT_ERROR = 96;

    private final Uri source;
    private final Uri destination;
    private float aspectX;
    private float aspectY;
    private int maxWidth;
    private int maxHeight;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        this.aspectX = x;
        this.aspectY = y;
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
        return this;
    }

    /**
     * Crops now, then posts onActivityResult(REQUEST_CROP, RESULT_OK, intent) to the activity
     * (RESULT_ERROR when the source cannot be read or the destination written).
     */
    public void start(final Activity activity) {
        // Unlike uCrop, whose start() opens its crop screen with startActivityForResult, this stub
        // crops at once on the calling thread and gives the user no choice of region; only the
        // delivery of the result is posted to the main thread.
        int resultCode;
        final Intent data = new Intent();
        try {
            crop(activity.getContentResolver());
            // Only the output uri goes into the result here, whereas uCrop also adds the crop's
            // aspect ratio, size and offsets.
            data.putExtra(EXTRA_OUTPUT_URI, destination);
            resultCode = Activity.RESULT_OK;
        } catch (IOException e) {
            Log.e(TAG, "crop failed: " + source, e);
            // The error result carries no error extra in this stub, whereas uCrop puts the
            // exception into the intent for UCrop.getError.
            resultCode = RESULT_ERROR;
        }
        final int code = resultCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(activity, code, data);
            }
        });
    }

    /** The destination uri of a successful crop's result. */
    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    private void crop(ContentResolver resolver) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(resolver, source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image");
        }
        // Decode at the smallest power-of-two reduction that still covers the maximum size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
                && bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap full;
        try (InputStream in = open(resolver, source)) {
            full = BitmapFactory.decodeStream(in, null, options);
        }
        if (full == null) {
            throw new IOException("cannot decode the image");
        }

        int width = full.getWidth();
        int height = full.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        // The region is always centred here, where uCrop lets the user move and zoom the crop
        // frame.
        if (aspectX > 0 && aspectY > 0) {
            float ratio = aspectX / aspectY;
            if (width > height * ratio) {
                cropWidth = Math.round(height * ratio);
            } else {
                cropHeight = Math.round(width / ratio);
            }
        }
        cropWidth = Math.max(1, Math.min(cropWidth, width));
        cropHeight = Math.max(1, Math.min(cropHeight, height));
        Bitmap cropped = Bitmap.createBitmap(full,
                (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / cropWidth, (float) maxHeight / cropHeight));
        }
        Bitmap result = cropped;
        if (scale < 1f) {
            result = Bitmap.createScaledBitmap(cropped,
                    Math.max(1, Math.round(cropWidth * scale)),
                    Math.max(1, Math.round(cropHeight * scale)), true);
        }

        try (OutputStream out = create(resolver, destination)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("cannot write the image");
            }
        }
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private static OutputStream create(ContentResolver resolver, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = resolver.openOutputStream(uri, "wt");
        if (out == null) {
            throw new IOException("cannot open " + uri);
        }
        return out;
    }

    /** Calls the activity's (protected) onActivityResult, as a finished crop screen would. */
    private static void deliver(Activity activity, int resultCode, Intent data) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, REQUEST_CROP, resultCode, data);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot deliver the crop result", e);
        }
    }
}
