/*
 * Exercises PluginManager's plugin store under ucgamesdk/modules. The cases are a first install
 * from assets, reuse of a verified store, reinstall when the apk's MD5 differs or the asset is
 * newer, merging a download from modules_download, and reinstall after repeated init failures.
 * Files are checked by modification time against PAST, by MD5 through Md5Utils, and through the pm
 * list that pairs an apk name with its digest. Helpers build real apks with aapt at a chosen
 * versionCode, so versions can be compared. PluginManager is a singleton, so each init within a
 * test starts from the store the previous one left.
 */
package cn.uc.gamesdk.sa.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import cn.uc.gamesdk.sa.dateformat.Md5Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginStoreTest {
    /**
     * Plugin id passed to getPlugin to read the init plugin's version and apk path.
     */
    private static final String INIT = "cn.uc.gamesdk.sa.plugin.init";
    /**
     * A fixed old modification time; if init rewrites a file, its lastModified no longer equals
     * this.
     */
    private static final long PAST = 1000000000000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final PluginManager manager = PluginManager.getInstance();
    /**
     * The store lives beside the app's files directory, under its parent, not inside it.
     */
    private final File root = new File(context.getFilesDir().getParent(), "ucgamesdk");
    private final File store = new File(root, "modules");
    private final File apk = new File(store, "init.apk");

    /** The init plugin's stand-in APK at another versionCode, made with aapt as the build makes it. */
    private static void makeInitApk(int versionCode, File out) throws Exception {
        // Only the versionCode attribute of the stub manifest changes, from 1 to the given value,
        // so the built apk differs from the asset in version.
        Path dir = Files.createTempDirectory("plugin");
        Files.writeString(dir.resolve("AndroidManifest.xml"), Files.readString(Path.of("stubs/plugins/init/AndroidManifest.xml"))
                .replace("versionCode=\"1\"", "versionCode=\"" + versionCode + "\""));
        out.getParentFile().mkdirs();
        // Needs aapt on the PATH and framework-res.apk at that fixed path; -f overwrites an
        // existing output, and any exit code but 0 fails the test here.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start().waitFor());
    }

    /**
     * Writes a one-line pm listing init.apk with the given digest; the tests pass "0" to give a
     * digest that does not match.
     */
    private static void writePm(File dir, String md5) throws Exception {
        Files.writeString(new File(dir, "pm").toPath(), "init.apk," + md5 + "\n");
    }

    @Test
    public void freshInitInstallsLoadsAndReleases() {
        context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        assertTrue(manager.init(context));
        // After a fresh install the store holds four entries, pm among them.
        assertEquals(4, store.list().length);
        assertTrue(new File(store, "pm").exists());
        assertTrue(manager.getDispatcher("init") instanceof cn.uc.gamesdk.sa.plugin.init.Dispatcher);
        assertEquals(3, manager.getPlugins().size());
        // No log line under the UCGameSDK tag may mention setGlobalContext during this init.
        assertTrue(ShadowLog.getLogsForTag("UCGameSDK").stream().noneMatch(log -> log.msg.contains("setGlobalContext")));

        // release unplugs every plugin: the plugin list empties, dispatcher lookups answer null
        // and the init plugin logs "unplug".
        manager.release();
        assertTrue(manager.getPlugins().isEmpty());
        assertNull(manager.getDispatcher("init"));
        assertTrue(ShadowLog.getLogsForTag("UCGameSDK.init").stream().anyMatch(log -> log.msg.equals("unplug")));
    }

    @Test
    public void secondInitKeepsVerifiedStore() throws Exception {
        manager.init(context);
        // Backdating the apk lets the later check tell whether the second init rewrote it.
        apk.setLastModified(PAST);
        // An optimized dex in cache/modules with no apk of that name; the second init is expected
        // to delete it.
        File orphan = new File(context.getCacheDir(), "modules/old.dex");
        orphan.createNewFile();
        assertTrue(manager.init(context));
        // The time is still PAST, so the verified apk was kept rather than copied again, and the
        // verify-success event was logged.
        assertEquals(PAST, apk.lastModified());
        assertFalse(orphan.exists());
        assertTrue(ShadowLog.getLogsForTag("UCGameSDK.log").stream().anyMatch(log -> log.msg.contains("sg_shell_apk_verify_succ")));
    }

    @Test
    public void changedApkOrNewerAssetReinstalls() throws Exception {
        manager.init(context);
        String md5 = Md5Utils.md5(apk);
        // Appending one byte changes the MD5 so it no longer matches pm; init then restores the
        // asset copy, whose digest equals the first one.
        Files.write(apk.toPath(), new byte[] { 1 }, java.nio.file.StandardOpenOption.APPEND);
        assertTrue(manager.init(context));
        assertEquals(md5, Md5Utils.md5(apk));

        // A versionCode 0 apk with a correct pm entry passes the digest check but is older than
        // the asset at 1, so init replaces it again.
        makeInitApk(0, apk);
        writePm(store, Md5Utils.md5(apk));
        assertTrue(manager.init(context));
        assertEquals(md5, Md5Utils.md5(apk));
    }

    @Test
    public void verifiedDownloadIsMergedAndAFailedOneDiscarded() throws Exception {
        manager.init(context);
        File download = new File(root, "modules_download");
        // A version 2 download with the wrong digest "0": after init the store keeps version 1 and
        // the download directory is emptied.
        makeInitApk(2, new File(download, "init.apk"));
        writePm(download, "0");
        manager.getPreferences(context).edit().putInt(PluginManager.KEY_LAST_PROCESS_ID, 1).commit();
        assertTrue(manager.init(context));
        assertEquals(1, manager.getPlugin(INIT).getPackageVersion());
        assertEquals(0, download.list().length);

        makeInitApk(2, new File(download, "init.apk"));
        writePm(download, Md5Utils.md5(new File(download, "init.apk")));
        manager.getPreferences(context).edit().putInt(PluginManager.KEY_LAST_PROCESS_ID, 1).commit();
        assertTrue(manager.init(context));
        assertEquals(2, manager.getPlugin(INIT).getPackageVersion());
        assertEquals(apk.getPath(), manager.getPlugin(INIT).getApkPath());
        // Files.mismatch answers -1 when the two files are byte for byte equal.
        assertEquals(-1, Files.mismatch(apk.toPath(), new File(context.getCacheDir(), "modules/init.dex").toPath()));
        assertEquals(0, download.list().length);
    }

    @Test
    public void threeInitFailuresReinstallFromAssets() {
        manager.init(context);
        apk.setLastModified(PAST);
        // A failure count of 3 makes init reinstall from assets even though the store verifies, so
        // the apk's time moves off PAST.
        manager.getPreferences(context).edit().putInt(PluginManager.KEY_INIT_FAILED_TIMES, 3).commit();
        assertTrue(manager.init(context));
        assertNotEquals(PAST, apk.lastModified());
    }
}
