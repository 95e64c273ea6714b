package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Toast;

import com.AllaRio.Game.testGame;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of the game, with Robolectric standing in for the device (the host's part, no more):
 * Robolectric creates gameApplication from the manifest and starts testGame; storage is free and
 * the SIM's operator is -Dmccmnc (MCC+MNC). Then it makes the calls of -Dcalls, in order, as the
 * native game makes them through JNI: "messageCharge N", "returnSMSInfo", "exitGame".
 *   mvn -q test -Dtest=GameLauncher -Dmccmnc=46000 -Dcalls="messageCharge 2 returnSMSInfo exitGame"
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    private static final long ANSWER_TIMEOUT_MS = 20000;

    private int toastsShown = 0;

    @Test
    public void run() throws Exception {
        testGame game = start(System.getProperty("mccmnc", ""));
        String[] calls = System.getProperty("calls", "").trim().split("\\s+");
        for (int i = 0; i < calls.length; i++) {
            if (calls[i].equals("messageCharge")) {
                System.out.println("messageCharge " + calls[++i]);
                testGame.messageCharge(calls[i]);
            } else if (calls[i].equals("returnSMSInfo")) {
                System.out.println("returnSMSInfo -> " + testGame.returnSMSInfo());
            } else if (calls[i].equals("exitGame")) {
                testGame.exitGame();
                System.out.println("exitGame: game finishing " + game.isFinishing());
            }
            settle();
        }
    }

    /** Starts testGame and runs the main looper until the pay SDK has answered its init with a toast. */
    public testGame start(String mccmnc) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(mccmnc);
        testGame game = (testGame) launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ViewGroup content = game.findViewById(android.R.id.content);
        System.out.println("start: " + game.getClass().getName() + " shows " + content.getChildAt(0));
        awaitToast();
        return game;
    }

    public void awaitToast() throws InterruptedException {
        int shown = toastsShown;
        await(() -> toastsShown > shown);
    }

    /** Settles until the answer came, or the time is out. */
    public void await(BooleanSupplier answered) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        settle();
        while (!answered.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) {
        return Robolectric.buildActivity((Class<Activity>) ReflectionHelpers.loadClass(
                RuntimeEnvironment.getApplication().getClassLoader(), intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /** Runs the main looper, launches each activity that was started, prints each new toast. */
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("launch " + started.getComponent().getClassName());
                launch(started);
            }
        } while (started != null);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
    }
}
