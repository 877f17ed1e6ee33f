// Stand-in for the appupdate library (not served): shows a new version in a dialog, downloads
// its APK into the app's storage and offers it for install.
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.azhon.appupdate.config.UpdateConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    private static final String TAG = "AppUpdate";
    private static final String AUTHORITY = "cn.nortalia.im.fileprovider";
    private static DownloadManager instance;

    private Context context;
    private String apkName;
    private String apkUrl;
    private int smallIcon;
    private UpdateConfiguration configuration = new UpdateConfiguration();
    private int apkVersionCode = Integer.MIN_VALUE;
    private String apkVersionName = "";
    private String apkDescription = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The one manager; the context given last is the one the dialog shows on. */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        instance.context = context;
        return instance;
    }

    public DownloadManager setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public DownloadManager setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    /** Kept: this stand-in posts no notification. */
    public DownloadManager setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public DownloadManager setConfiguration(UpdateConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /** When set, the update is offered only if this is above the installed versionCode. */
    public DownloadManager setApkVersionCode(int apkVersionCode) {
        this.apkVersionCode = apkVersionCode;
        return this;
    }

    public DownloadManager setApkVersionName(String apkVersionName) {
        this.apkVersionName = apkVersionName;
        return this;
    }

    public DownloadManager setApkDescription(String apkDescription) {
        this.apkDescription = apkDescription;
        return this;
    }

    /**
     * Shows the new version and its description; "升级" downloads the APK and opens the
     * installer. A forced upgrade's dialog has no cancel button, stays open while it downloads
     * and cannot be closed.
     */
    public void download() {
        if (apkVersionCode != Integer.MIN_VALUE && apkVersionCode <= installedVersionCode()) {
            Log.i(TAG, "versionCode " + apkVersionCode + " is not newer than the installed one");
            return;
        }
        final boolean forced = configuration != null && configuration.isForcedUpgrade();
        final Context ctx = context;
        // A plain AlertDialog stands in for the library's own update dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle("发现新版本 " + apkVersionName)
                .setMessage(apkDescription)
                .setCancelable(!forced)
                .setPositiveButton("升级", null);
        if (!forced) {
            builder.setNegativeButton("取消", null);
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!forced);
        dialog.show();
        final Button upgrade = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forced) {
                    upgrade.setEnabled(false);
                    dialog.setMessage("正在下载新版本…");
                } else {
                    dialog.dismiss();
                    Toast.makeText(ctx, "正在后台下载新版本…", Toast.LENGTH_SHORT).show();
                }
                startDownload(ctx, apkUrl, apkName, new Runnable() {
                    @Override
                    public void run() {
                        if (forced) {
                            upgrade.setEnabled(true);
                            dialog.setMessage(apkDescription);
                        }
                    }
                });
            }
        });
    }

    private int installedVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Downloads on a thread, then installs; onDone runs on the main thread either way. */
    private void startDownload(final Context ctx, final String url, final String name,
                               final Runnable onDone) {
        // The download runs on a bare thread in this process with no progress notification, where
        // the library runs it in a download service that shows one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = ctx.getExternalFilesDir(null);
                if (dir == null) {
                    dir = ctx.getCacheDir();
                }
                final File apk = new File(dir, name);
                boolean ok;
                try {
                    fetch(url, apk);
                    ok = true;
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + url, e);
                    ok = false;
                }
                final boolean done = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDone.run();
                        if (done) {
                            install(ctx, apk);
                        } else {
                            Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private static void fetch(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Opens the package installer on the downloaded file. */
    private static void install(Context ctx, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(ctx, AUTHORITY, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
