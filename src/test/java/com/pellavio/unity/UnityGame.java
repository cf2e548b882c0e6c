package com.pellavio.unity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.pellavio.leyo.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StandInServer;

/**
 * The game as the tests drive it: the server stand-in, the app started as Android starts it, and
 * the Unity bridge constructed as Unity does, once per test class (each class runs in its own
 * JVM). Unity's side of UnitySendMessage is the list of received messages.
 */
public final class UnityGame {
    public static final String ANDROID_ID = "5f1c9a7e3b2d4c60";
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    public static MainActivity activity;
    /** The Intent Android launches MainActivity with; null, the launcher's plain one. */
    public static Intent launchIntent;
    public static StandInServer server;

    private UnityGame() {
    }

    /**
     * Call before each test: Robolectric gives every test a fresh device, so its facts are set
     * each time, while the app, started by the first call, carries on as one process.
     */
    public static MainActivity start() throws Exception {
        // An installed app is signed, and a device has an ANDROID_ID.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(packageName).signatures =
                new Signature[]{new Signature("officebuilding release key".getBytes())};
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (activity == null) {
            server = StandInServer.start();
            UnityPlayer.listener = (gameObject, method, message) -> messages.add(message);
            // Android creates the providers the manifest declares before the app's code runs.
            for (ProviderInfo provider : pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
            }
            activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
            new UnityActivityDelegate();
            awaitQuiet();
        } else {
            // The activity outlives the test that started it: what it starts now is recorded on
            // this test's instrumentation.
            ReflectionHelpers.setField(Activity.class, activity, "mInstrumentation", ShadowInstrumentation.getInstrumentation());
        }
        messages.clear();
        return activity;
    }

    /** Runs the main looper until nothing is left for now and the SDK's worker threads wait. */
    public static void awaitQuiet() throws InterruptedException {
        int quietChecks = 0;
        for (long end = System.currentTimeMillis() + 8000; quietChecks < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            quietChecks = workersWaiting() && shadowOf(Looper.getMainLooper()).isIdle() ? quietChecks + 1 : 0;
        }
    }

    private static boolean workersWaiting() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Warrior") && thread.getState() != Thread.State.WAITING && thread.isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits for the next message whose JSON has this top-level key (or that is this bare string),
     * takes it from the list and returns it.
     */
    public static String await(String key) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            for (String message : messages) {
                if (message.equals(key) || message.startsWith("{") && new JSONObject(message).has(key)) {
                    messages.remove(message);
                    return message;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("no " + key + " message; received " + messages);
        return null;
    }

    /** The object under the key of the next such message. */
    public static JSONObject awaitJson(String key) throws Exception {
        return new JSONObject(await(key)).getJSONObject(key);
    }
}
