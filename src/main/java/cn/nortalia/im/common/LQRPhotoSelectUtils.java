/*
 * Runs a take-photo or pick-image flow for one activity, optionally followed by the system crop
 * screen, and ends with a file in the app cache. Each step starts another activity, and the host
 * passes every result to attachToActivityForResult, which routes by request code. A photo, or a
 * picked image copied into the cache, then either goes to crop or straight to the listener, and a
 * crop result reports mOutputFile. mInputFile and mOutputFile carry state between these calls, so
 * one instance runs one flow at a time.
 */
package cn.nortalia.im.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照或从相册选图，可选裁剪。
 * 使用方法：takePhoto() 或 selectPhoto()，并在 Activity 的 onActivityResult 中调用
 * attachToActivityForResult()；完成后回调 PhotoSelectListener.onFinish(文件, 文件的 file:// Uri)。
 */
public class LQRPhotoSelectUtils {

    /**
     * Request codes that come back through the host's onActivityResult; they must differ from any
     * other request codes that activity uses.
     */
    public static final int REQ_TAKE_PHOTO = 10101;
    public static final int REQ_SELECT_PHOTO = 10102;
    public static final int REQ_ZOOM_PHOTO = 10103;

    /** 与 AndroidManifest 中 FileProvider 的 authorities 一致 */
    private static final String AUTHORITY = "cn.nortalia.im.fileprovider";
    /** 裁剪输出边长（像素），宽高比 1:1 */
    private static final int CROP_SIZE = 400;

    private final Activity mActivity;
    private final PhotoSelectListener mListener;
    private final boolean mShouldCrop;
    /** 拍照输出或相册图片的副本 */
    private File mInputFile;
    /** 裁剪输出 */
    private File mOutputFile;

    public interface PhotoSelectListener {
        void onFinish(File outputFile, Uri outputUri);
    }

    /**
     * @param shouldCrop 拍照或选图后是否调用系统裁剪
     */
    public LQRPhotoSelectUtils(Activity activity, PhotoSelectListener listener, boolean shouldCrop) {
        mActivity = activity;
        mListener = listener;
        mShouldCrop = shouldCrop;
    }

    /**
     * 拍照：相机把照片写到应用缓存目录下的文件（通过 FileProvider 授权）
     */
    public void takePhoto() {
        // The file is only named here; the camera app creates and fills it through the content
        // uri.
        mInputFile = newImageFile("photo_");
        Uri uri = FileProvider.getUriForFile(mActivity, AUTHORITY, mInputFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grants let the camera app write into this app's private cache file through the
        // FileProvider uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQ_TAKE_PHOTO);
    }

    /**
     * 从相册选择图片
     */
    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQ_SELECT_PHOTO);
    }

    /**
     * 在 onActivityResult 中调用；不是本类发起的请求或未成功时忽略
     */
    public void attachToActivityForResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is dropped without calling the listener, so the caller gets
        // no callback on cancel.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQ_TAKE_PHOTO:
                // The photo path comes from the field and not from the result intent, because the
                // camera wrote to the uri passed in EXTRA_OUTPUT.
                if (mInputFile != null) {
                    cropOrFinish(mInputFile);
                }
                break;
            case REQ_SELECT_PHOTO:
                if (data == null || data.getData() == null) {
                    return;
                }
                try {
                    // The picked image is copied into the app's own storage, so callers get a
                    // real file and the crop step a uri it may write next to.
                    mInputFile = copyToFile(data.getData());
                } catch (IOException e) {
                    Log.e("LQRPhotoSelectUtils", "cannot read " + data.getData(), e);
                    return;
                }
                cropOrFinish(mInputFile);
                break;
            case REQ_ZOOM_PHOTO:
                // Reports the crop output file set by crop(); the input file stays in the cache.
                if (mOutputFile != null) {
                    mListener.onFinish(mOutputFile, Uri.fromFile(mOutputFile));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared last step for camera and gallery: crop when the instance was built with shouldCrop,
     * otherwise report the file itself.
     */
    private void cropOrFinish(File file) {
        if (mShouldCrop) {
            crop(file);
        } else {
            mListener.onFinish(file, Uri.fromFile(file));
        }
    }

    /**
     * 调用系统裁剪，1:1，输出到新文件
     */
    private void crop(File input) {
        // Each crop gets a new output file, and the input is kept so the uncropped image can still
        // be reported if no crop screen starts.
        mOutputFile = newImageFile("crop_");
        Uri inputUri = FileProvider.getUriForFile(mActivity, AUTHORITY, input);
        Uri outputUri = FileProvider.getUriForFile(mActivity, AUTHORITY, mOutputFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The extras below ask for a 1:1 crop at CROP_SIZE x CROP_SIZE, written as JPEG to
        // outputUri instead of being returned as bitmap data.
        intent.setDataAndType(inputUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The output uri goes in the clip data too, so the write grant covers it.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            mActivity.startActivityForResult(intent, REQ_ZOOM_PHOTO);
        } catch (ActivityNotFoundException e) {
            // No crop screen on this device: the photo is used as it is.
            Log.w("LQRPhotoSelectUtils", "no crop activity", e);
            mListener.onFinish(input, Uri.fromFile(input));
        }
    }

    private File newImageFile(String prefix) {
        File dir = new File(mActivity.getCacheDir(), "photo");
        // The mkdirs result is ignored; it is false when the folder already exists.
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Copies the content uri into a new cache file in 8 KB chunks. A null stream from the resolver
     * becomes an IOException, so the caller's single catch covers it.
     */
    private File copyToFile(Uri uri) throws IOException {
        File file = newImageFile("select_");
        InputStream in = mActivity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream");
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
