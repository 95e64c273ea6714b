/*
 * Drives UCGameSdk.init on a game started by GameLauncher and checks what comes back. record
 * installs two listeners, one for SDK init and one for pay init, and both append to the shared
 * answers list, so the list keeps the order in which answers arrive. The tests also read the
 * plugin preferences to follow KEY_INIT_FAILED_TIMES: it is written as 0 after a good init and
 * stays at 1 after an init that throws. @Before launches a fresh game before any init call a test
 * makes.
 */
package cn.uc.gamesdk.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.SDKConst;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.iface.open.UCGameSDKStatusCode;
import cn.uc.gamesdk.sa.plugin.PluginManager;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import com.AllaRio.Game.testGame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import launcher.GameLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UCGameSdkTest {
    /**
     * One launcher per test instance; it keeps the toast count that awaitToast compares against.
     */
    private final GameLauncher host = new GameLauncher();
    /**
     * Answers from both listeners in arrival order: Integer codes or types on success, and
     * "message code" strings on pay errors.
     */
    private final List<Object> answers = new ArrayList<>();
    private testGame game;
    private SharedPreferences pref;

    /**
     * The game starts with SIM 46000, and start waits for the toast of the launch-time init or for
     * its 20 second timeout.
     */
    @Before
    public void start() throws Exception {
        game = host.start("46000");
        pref = PluginManager.getInstance().getPreferences(game);
    }

    /**
     * Must be called before the init it observes; an init that runs before record leaves nothing
     * in answers, and the second test relies on that.
     */
    private void record() {
        UCGameSdk.defaultSdk().setCallback(SDKConst.SDK_INIT_LISTENER,
                (UCCallbackListener<String>) (code, msg) -> answers.add(code));
        UCGameSdk.defaultSdk().setCallback(SDKConst.PAY_INIT_LISTENER, new SDKCallbackListener() {
            @Override
            public void onSuccessful(int type, Response response) {
                // A pay-init success adds the Response type, which is 100 for init.
                answers.add(response.getType());
            }

            @Override
            public void onErrorResponse(SDKError error) {
                // An error adds its message and code joined by a space, for example "渠道标识 为空
                // 4096".
                answers.add(error.getMessage() + " " + error.getCode());
            }
        });
    }

    @Test
    public void initAnswersBothListenersAndClearsTheCount() throws Exception {
        record();
        UCGameSdk.defaultSdk().init(game, new Bundle());
        // Here init answers asynchronously, so the test waits until both listeners have added an
        // entry.
        host.await(() -> answers.size() == 2);
        assertEquals(List.of(UCGameSDKStatusCode.SUCCESS, 100), answers);
        // The read defaults to -1 when the key is absent, so 0 shows that the count was actually
        // written back as zero.
        assertEquals(0, pref.getInt(PluginManager.KEY_INIT_FAILED_TIMES, -1));
    }

    @Test
    public void gameParamInfoStandsOverTheManifest() throws Exception {
        Bundle gameParamInfo = new Bundle();
        // The empty channel_id passed in gameParamInfo is used in place of the manifest value, so
        // pay init sees no channel.
        gameParamInfo.putString("channel_id", "");
        UCGameSdk.defaultSdk().init(game, gameParamInfo);
        // This first init runs before record, so its failure shows only as the failure toast.
        assertEquals("支付初始化失败!", ShadowToast.getTextOfLatestToast());
        record();
        UCGameSdk.defaultSdk().init(game, gameParamInfo);
        // SDK init still reports SUCCESS while pay init fails with code 4096. No await comes
        // before this check, so both answers must already be in when init returns.
        assertEquals(List.of(UCGameSDKStatusCode.SUCCESS, "渠道标识 为空 4096"), answers);
    }

    @Test
    public void startThatThrowsStaysCounted() throws Exception {
        File store = new File(game.getFilesDir().getParent(), "ucgamesdk");
        // The modules directory is emptied first because File.delete removes a directory only when
        // it is empty.
        for (File file : new File(store, "modules").listFiles()) {
            file.delete();
        }
        new File(store, "modules").delete();
        // An ordinary file now sits where the plugin store directory was, so the next init cannot
        // use the store.
        new File(store, "modules").createNewFile();
        try {
            UCGameSdk.defaultSdk().init(game, new Bundle());
            fail();
        } catch (RuntimeException e) {
            // The failure counter is already 1 when the RuntimeException reaches the test, so the
            // failed start was counted.
            assertEquals(1, pref.getInt(PluginManager.KEY_INIT_FAILED_TIMES, -1));
        }
    }
}
