/*
 * Robolectric tests for helpers in the common package: unpacking a zip file and a zipped asset,
 * saving bytes to external storage with the saved path kept in preferences, the network check's
 * offline dialog, and an image view that loads a URL and clips to rounded corners. The zip helper
 * builds each input on the fly, and read decodes a written file as UTF-8, so an entry's content
 * can be compared with its name. Every test works in the files and cache directories of the
 * Robolectric application context.
 */
package cn.nortalia.im.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.nortalia.im.TestSupport;
import cn.nortalia.im.WebViewActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * One application context serves every test for directories, preferences and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Writes a zip whose entries hold their own names (or the given bytes, for a single entry). */
    private static File zip(File f, byte[] body, String... names) throws Exception {
        // Closing the stream finishes the archive, so the file can only be read as a zip after
        // this block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                out.putNextEntry(new ZipEntry(n));
                out.write(body != null ? body : n.getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unzipWritesEntriesAndSkipsThoseOutsideTheTarget() throws Exception {
        // The sibling "out2" starts with the same characters as "out", so an entry that reaches it
        // shows whether the unzip check tells the two directories apart.
        File out = new File(app.getFilesDir(), "out");
        File sibling = new File(app.getFilesDir(), "out2");
        out.mkdirs();
        sibling.mkdirs();
        // Two entries fall inside the target; "../evil.txt" resolves to filesDir/evil.txt and
        // "../out2/x.txt" to the sibling directory, and both must be skipped.
        File z = zip(new File(app.getCacheDir(), "a.zip"), null, "a.txt", "sub/b.txt", "../evil.txt", "../out2/x.txt");
        ZipUtils.unzip(z.getPath(), out.getPath());
        assertEquals("a.txt", read(new File(out, "a.txt")));
        assertEquals("sub/b.txt", read(new File(out, "sub/b.txt")));
        assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
        assertFalse(new File(sibling, "x.txt").exists());
    }

    @Test
    public void unZipAssetsFolderUnpacksAnAsset() throws Exception {
        // The inner archive is read back as bytes so it can become the content of a single entry
        // in the outer file.
        byte[] pack = Files.readAllBytes(zip(new File(app.getCacheDir(), "p.zip"), null, "d/", "d/a.txt").toPath());
        // Storing it under assets/ in an APK-shaped zip makes it reachable as the asset
        // "pack.zip".
        File apk = zip(new File(app.getCacheDir(), "assets.apk"), pack, "assets/pack.zip");
        // ApkAssets reads that zip as an APK, so the AssetManager it builds serves only the
        // pack.zip asset.
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Overriding getAssets makes UnZipAssetsFolder read from the built asset set instead of
        // the application's own assets.
        Context ctx = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        File out = new File(app.getFilesDir(), "u");
        ZipUtils.UnZipAssetsFolder(ctx, "pack.zip", out.getPath());
        assertEquals("d/a.txt", read(new File(out, "d/a.txt")));
    }

    @Test
    public void savaFileToSDKeepsTheFileAndItsPath() throws Exception {
        // Reports external storage as mounted before the save is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new SDFileHelper(app).savaFileToSD("a.jpg", new byte[] {1, 2, 3});
        // The saved file's full path is read back from the "wechatImg" preference, and it must end
        // in the zdimg folder with the given name.
        String path = SPUtils.getAsString(app, "wechatImg");
        assertTrue(path.endsWith("/zdimg/a.jpg"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void isNetworkConnectedOffersTheSettingsWhenOffline() {
        // A fully set-up activity is passed as both of the first two arguments.
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Robolectric starts with an active network, so the check passes and opens no dialog.
        assertTrue(NetworkUtils.isNetworkConnected(a, a, true));
        assertNull(ShadowDialog.getLatestDialog());
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkConnected(a, a, true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the positive button's work finish before the started
        // activity is read.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void netCornerImageViewShowsTheUrlsImageWithRoundCorners() throws Exception {
        // The uploaded test image is 40 pixels wide, which the intrinsic width check confirms once
        // the drawable has arrived.
        NetCornerImageView v = new NetCornerImageView(app);
        v.setImageURL(WebViewActivityTest.upload());
        TestSupport.waitFor(() -> v.getDrawable() != null);
        assertEquals(40, v.getDrawable().getIntrinsicWidth());
        v.layout(0, 0, 100, 50);
        // A one-slot array lets the anonymous Canvas store the path handed to clipPath during
        // draw.
        Path[] clip = new Path[1];
        v.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipPath(Path p) {
                clip[0] = p;
                return true;
            }
        });
        // A 2 by 2 square in the top-left corner should be cut away by the rounding, while a band
        // across the middle should stay inside the clip.
        Path corner = new Path();
        corner.addRect(0, 0, 2, 2, Path.Direction.CW);
        Path middle = new Path();
        middle.addRect(2, 20, 98, 30, Path.Direction.CW);
        // op replaces the path with its intersection with the clip and returns true when it
        // succeeds, so an empty result means no overlap.
        assertTrue(corner.op(clip[0], Path.Op.INTERSECT) && corner.isEmpty());
        assertTrue(middle.op(clip[0], Path.Op.INTERSECT) && !middle.isEmpty());
    }
}
