package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import cn.talritec.platform.Contact;
import cn.talritec.platform.util.LogUtil;

import com.paigow.macau.tpjnew.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import platformserver.PlatformServer;

/**
 * Does Unity's part: starts the platform server stand-in and the game's activity, calls a few of
 * the SDK's Unity-facing methods and prints what they return; UnityPlayer prints each message
 * that reaches Unity ("Unity <- ...").
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playUnity() throws Exception {
        // The SDK's own debug log would bury what reaches Unity.
        LogUtil.LOG_ENABLE = false;
        PlatformServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(MainActivity.class).setup();
        Contact contact = Contact.getInstance();
        System.out.println("LoadNativeAppUDID -> " + contact.LoadNativeAppUDID());
        System.out.println("LoadNativeAppVersion -> " + contact.LoadNativeAppVersion());

        System.out.println("ToLoginByGuest");
        contact.ToLoginByGuest();
        waitForUnity(1);
        System.out.println("getSessionID -> " + contact.getSessionID());

        System.out.println("ToLoginByAccount(player1, secret)");
        contact.ToLoginByAccount("player1", "secret");
        waitForUnity(2);
        System.out.println("getAccountCount -> " + contact.getAccountCount());
        System.out.println("OnCheckUserName(player1)");
        contact.OnCheckUserName("player1");
        waitForUnity(3);
    }

    /** Runs the main looper until Unity has received count messages, for at most ten seconds. */
    private static void waitForUnity(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
