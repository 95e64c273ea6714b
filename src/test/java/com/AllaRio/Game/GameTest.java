/*
 * End-to-end checks of the game on Robolectric. The application registers the pay environment, and
 * the game activity shows its GL view and initialises the SDK and pay. The JNI entry points for
 * charging, the operator and exit are called directly. GameLauncher starts each game with a given
 * MCC+MNC and waits for toasts, which carry the pay answers. Charge results follow
 * BillingDispatcher's shared paid flag, which @After resets.
 */
package com.AllaRio.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.plugin.PluginManager;
import cn.uc.paysdk.billing.BillingDispatcher;
import cn.uc.paysdk.service.SDKService;

import com.unicom.dcLoader.Utils;

import java.io.File;

import launcher.GameLauncher;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.view.ViewGroup;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final GameLauncher host = new GameLauncher();

    @After
    public void unpaid() {
        // The paid flag is static, so it is cleared after each test, or a paid state would carry
        // into the next one.
        BillingDispatcher.setPaid(false);
    }

    @Test
    public void appStartRegistersPayEnvironment() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof gameApplication);
        assertEquals(app, gameApplication.getInstance());
        // Utils is the test helper that records the context its initSDK received, so this shows
        // the application ran that init with itself.
        assertEquals(app, Utils.initialized);
    }

    @Test
    public void gameStartShowsGlViewAndInitialisesPay() throws Exception {
        testGame game = host.start("46000");
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // The success toast, the started SDKService and the loaded init dispatcher all come from
        // the init made at launch.
        assertEquals("支付初始化成功啦!", ShadowToast.getTextOfLatestToast());
        assertEquals(SDKService.class.getName(),
                shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(PluginManager.getInstance().getDispatcher("init") instanceof cn.uc.gamesdk.sa.plugin.init.Dispatcher);
    }

    @Test
    public void payJarThatCannotBeReleasedToastsInitFailure() throws Exception {
        testGame game = host.start("46000");
        // With entry.xml gone and no free blocks registered, the pay files cannot be released, so
        // the new init ends in the failure toast.
        new File(game.getFilesDir(), "UCPaySDK/jars/entry.xml").delete();
        ShadowStatFs.registerStats(game.getFilesDir(), 100000, 0, 0);
        UCGameSdk.defaultSdk().init(game, new Bundle());
        host.awaitToast();
        assertEquals("支付初始化失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageChargeAnswersUnpaidThenPaid() throws Exception {
        host.start("46000");
        // With paid false, the charge for "2" fails with the not-paid toast; after setPaid(true),
        // the charge for "14" succeeds.
        testGame.messageCharge("2");
        host.awaitToast();
        assertEquals("支付失败了!用户未支付", ShadowToast.getTextOfLatestToast());

        BillingDispatcher.setPaid(true);
        testGame.messageCharge("14");
        host.awaitToast();
        assertEquals("支付成功啦!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void operatorFollowsMccMnc() throws Exception {
        // Traced values: 46007 gives 0, 46006 gives 1, 46011 gives 2, and the empty string gives
        // -1.
        assertEquals(0, testGame.getOperatorByMnc("46007"));
        assertEquals(1, testGame.getOperatorByMnc("46006"));
        assertEquals(2, testGame.getOperatorByMnc("46011"));
        assertEquals(-1, testGame.getOperatorByMnc(""));
        // With the SIM set to 46003, returnSMSInfo answers 2.
        host.start("46003");
        assertEquals(2, testGame.returnSMSInfo());
    }

    @Test
    public void exitGameFinishesStopsServiceAndUnplugs() throws Exception {
        testGame game = host.start("46000");
        // exitGame finishes the activity, stops SDKService and leaves no plugin plugged in.
        testGame.exitGame();
        assertTrue(game.isFinishing());
        assertEquals(SDKService.class.getName(),
                shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(PluginManager.getInstance().getPlugins().isEmpty());
    }
}
