/*
 * Tests the pay SDK core on a launched game. It covers validation of pay orders and how DexLoader
 * releases billing.jar and the encrypted entry.xml into UCPaySDK/jars, then reuses or replaces
 * them. It also covers how SDKUpgradeCtrl installs a download and how SDKActivity forwards its
 * events. Files are compared by modification time against PAST, and entry.xml is read through
 * SecurityUtil.decryptToString. reload drops the loader singleton and creates it again, so the
 * check-and-release step that the game's start already ran once runs a second time.
 */
package cn.uc.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.uc.paysdk.dex.DexLoader;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.setting.SdkPreference;
import cn.uc.paysdk.upgrade.SDKUpgradeCtrl;
import cn.uc.paysdk.utils.SecurityUtil;

import com.AllaRio.Game.testGame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.GameLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaySdkTest {
    /**
     * Old time stamp for billing.jar; a later lastModified means the loader wrote the jar again.
     */
    private static final long PAST = 1000000000000L;

    private final GameLauncher host = new GameLauncher();
    private final List<SDKError> errors = new ArrayList<>();
    /**
     * Records errors only, in order; successes are ignored.
     */
    private final SDKCallbackListener recorder = new SDKCallbackListener() {
        @Override
        public void onSuccessful(int type, Response response) {
        }

        @Override
        public void onErrorResponse(SDKError error) {
            errors.add(error);
        }
    };
    private testGame game;
    private File jars;
    private File jar;
    private File entryXml;

    @Before
    public void start() throws Exception {
        game = host.start("46000");
        jars = new File(game.getFilesDir(), "UCPaySDK/jars");
        jar = new File(jars, "billing.jar");
        entryXml = new File(jars, "entry.xml");
        // Set after start, which has already released the files, so each test begins from the same
        // old stamp.
        jar.setLastModified(PAST);
    }

    private String entry() throws Exception {
        return SecurityUtil.decryptToString(Files.readAllBytes(entryXml.toPath()));
    }

    private void reload() {
        // reset drops the current loader instance, so create runs its release check again.
        DexLoader.reset();
        assertNotNull(DexLoader.getInstance().create());
    }

    @Test
    public void payNamesAMissingFieldAndNeedsInit() throws Exception {
        // The order lacks order_amount, so the first pay fails with "金额 为空" and code 4096.
        Intent order = new Intent().putExtra("product_name", "p").putExtra("app_name", "a");
        SDKCore.pay(game, order, recorder);
        // With the loader reset, the complete order fails with code 4097 instead, the case the
        // test name calls needing init.
        DexLoader.reset();
        SDKCore.pay(game, order.putExtra("order_amount", "1"), recorder);
        assertEquals("金额 为空", errors.get(0).getMessage());
        assertEquals(4096, errors.get(0).getCode());
        assertEquals(4097, errors.get(1).getCode());
    }

    @Test
    public void secondStartReusesReleasedFiles() {
        reload();
        // The time is unchanged: the second start found the released jar valid and did not write
        // it.
        assertEquals(PAST, jar.lastModified());
    }

    @Test
    public void tamperedOdexIsReleasedAgain() throws Exception {
        File odex = new File(jars, "odex/billing.dex");
        byte[] bytes = Files.readAllBytes(odex.toPath());
        // Flipping the last bit of the optimized dex makes reload release billing.jar again, so
        // its time moves past PAST.
        bytes[bytes.length - 1] ^= 1;
        Files.write(odex.toPath(), bytes);
        reload();
        assertTrue(jar.lastModified() > PAST);
        assertEquals(jar.length(), odex.length());
    }

    @Test
    public void staleEntryXmlIsReplaced() throws Exception {
        // entry.xml is rewritten with the older version 3.2.9, and reload puts back the packaged
        // 3.3.0 entry.
        Files.write(entryXml.toPath(), SecurityUtil.encryptBytes(entry().replace("3.3.0", "3.2.9")));
        reload();
        assertTrue(entry().contains("ve=\"3.3.0\""));
    }

    @Test
    public void upgradeInstallsADownload() throws Exception {
        SDKUpgradeCtrl upgrade = new SDKUpgradeCtrl(game);
        // With no download directory yet, upgrade finds nothing and the resource flag stays empty.
        upgrade.upgrade();
        assertEquals("", SdkPreference.getResourceFlag());

        File download = new File(game.getFilesDir(), "UCPaySDK/download");
        download.mkdirs();
        Files.write(new File(download, "entry.xml").toPath(), SecurityUtil.encryptBytes(entry().replace("3.3.0", "3.4.0")));
        // The new billing.jar is 100 zero bytes longer than the current one, so its length
        // identifies it after install.
        byte[] newJar = Arrays.copyOf(Files.readAllBytes(jar.toPath()), (int) jar.length() + 100);
        Files.write(new File(download, "billing.jar").toPath(), newJar);
        upgrade.upgrade();
        // upgrade records 3.4.0 and empties the download directory; the later reload keeps the
        // newer entry and jar rather than putting back 3.3.0.
        assertEquals("3.4.0", SdkPreference.getResourceFlag());
        assertEquals(0, download.list().length);
        reload();
        assertTrue(entry().contains("ve=\"3.4.0\""));
        assertEquals(newJar.length, jar.length());
    }

    @Test
    public void initWithoutAnInitEntryAnswersAnError() throws Exception {
        // Removing the InitSdk jarApi element leaves init without a dispatcher, so initSDK answers
        // asynchronously with "dispatcher Is Null".
        Files.write(entryXml.toPath(), SecurityUtil.encryptBytes(entry().replaceAll("<jarApi name=\"InitSdk\"[^>]*>", "")));
        SDKCore.initSDK(game, new Intent().putExtra("channel_id", "c").putExtra("game_id", "g")
                .putExtra("user_id", "u").putExtra("game_sdk_ver", "3.3.0"), recorder);
        host.await(() -> !errors.isEmpty());
        assertEquals("dispatcher Is Null", errors.get(0).getMessage());
    }

    @Test
    public void sdkActivityHandsEachEventToItsListener() {
        Bundle data = new Bundle();
        // Setting "from" to "none" makes the activity finish during create, but it still receives
        // the lifecycle calls driven below.
        data.putString("from", "none");
        ActivityController<SDKActivity> screen = Robolectric.buildActivity(SDKActivity.class,
                new Intent().putExtra("data", data)).create();
        assertTrue(screen.get().isFinishing());
        List<Integer> events = new ArrayList<>();
        // The listener is set after create, so only events from start onward are recorded, as
        // their type codes.
        screen.get().setListener((type, bundle) -> events.add(type));
        screen.start().resume();
        // onKeyDown answers true for the back key, so the key counts as handled.
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        screen.get().onBackPressed();
        screen.get().onLowMemory();
        screen.newIntent(new Intent());
        screen.saveInstanceState(new Bundle()).restoreInstanceState(new Bundle());
        screen.get().onConfigurationChanged(new Configuration());
        screen.pause().stop();
        screen.get().finish();
        screen.destroy();
        // Thirteen codes, one for each event from start through destroy, in the order the calls
        // were made.
        assertEquals(Arrays.asList(1, 9, 11, 14, 7, 3, 4, 5, 12, 10, 8, 6, 2), events);
    }
}
