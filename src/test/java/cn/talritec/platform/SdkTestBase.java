package cn.talritec.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import cn.talritec.platform.tool.ToolOfDataConfigure;

import com.paigow.macau.tpjnew.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

/** Starts the platform server stand-in and the game's activity, and waits for what reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected PlatformServer server;
    protected MainActivity activity;
    protected final List<String> dataCalls = new CopyOnWriteArrayList<>();
    protected final Map<Integer, String> dataOf = new ConcurrentHashMap<>();

    @Before
    public void startHost() throws Exception {
        server = PlatformServer.start();
        server.failure = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // Right after the start activity's onCreate, its data listener is wrapped so that each call
        // is also kept in dataCalls as "index:status", and its data in dataOf.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity created, Bundle savedInstanceState) {
                ToolOfDataConfigure tool = new ToolOfDataConfigure();
                Contact.getInstance().registerDataConfigureListener((status, index, data) -> {
                    dataCalls.add(index + ":" + status);
                    if (data != null) {
                        dataOf.put(index, data);
                    }
                    tool.onCallBack(status, index, data);
                });
            }

            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * Launches the start activity, as the game does, and lets init's time sync and the account list
     * it asks for settle.
     */
    protected MainActivity launch() {
        boolean syncs = !GameCache.getInstance().isSynchronizedTime();
        dataCalls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> GameCache.getInstance().isSynchronizedTime());
        if (syncs && Contact.getInstance().getAccountCount() == 0) {
            waitFor(() -> dataCalls.contains("1:1") || dataCalls.contains("1:2"));
        }
        return activity;
    }

    /** Forgets the server time, so the next request waits behind a new time sync. */
    protected static void forgetServerTime() {
        GameCache.getInstance().synchronizedTime = 0;
    }

    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the first Unity call to method not yet taken, waiting for it to arrive. */
    protected static String unity(String method) {
        String prefix = "NativePlatformMessageManager." + method + "(";
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    if (m.startsWith(prefix)) {
                        UnityPlayer.messages.remove(m);
                        found[0] = m.substring(prefix.length(), m.length() - 1);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
