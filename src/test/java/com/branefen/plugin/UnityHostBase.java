/*
 * Sets up a Robolectric device for the plug-in before every test: the SDK server at the configured
 * base URL, the Play billing binder and the activity passed to init. Tests then make Unity's calls
 * and use settle to wait, because the SDK replies from background threads and from posts to the
 * main thread. lastMessage, lastLog and view read back what the calls produced.
 * UnityPlayer.messages is the shared record of replies and is cleared at the start of each test.
 */
package com.branefen.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayBillingStandIn;
import com.unity3d.player.UnityPlayer;
import com.welriria.server.SdkServerStandIn;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device and Unity around the plug-in: the SDK server stand-in at the address of
 * res/raw/config_info, the Google Play stand-in bound for the billing intent, and a plain
 * Activity as Unity's player activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostBase {

    protected Application app;
    protected Activity unity;
    protected SdkServerStandIn server;
    protected PlayBillingStandIn play;
    /**
     * Threads that were alive before the test; settle waits only for threads started after this
     * snapshot.
     */
    private Set<Thread> hostThreads;

    @Before
    public void startHost() throws Exception {
        hostThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // messages is static, so without this, replies from earlier tests would skew lastMessage
        // and the message counts that tests compare.
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        InputStream in = app.getResources().openRawResource(
                app.getResources().getIdentifier("config_info", "raw", app.getPackageName()));
        settings.load(in);
        server = new SdkServerStandIn(settings.getProperty("base_url"));
        server.start();
        play = new PlayBillingStandIn(app);
        // Any bindService for the Play billing intent gets play as its binder, so the SDK's
        // billing calls reach that object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        unity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Unity's init call, answered by the SDK server. */
    protected void init() {
        PluginXWrapper.getInstance().init(unity, "{}", "init");
        settle();
    }

    /**
     * Lets the SDK's background requests finish and runs what they post to the main thread,
     * until neither has anything left.
     */
    protected void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each round joins every new thread named with the default Thread- prefix, for up to 10 s
        // each. It then runs the main looper's queued tasks, which may start new threads, and
        // returns only after a round that finds no such thread and an idle looper. For example, a
        // request thread that posts its result is joined in round 1, its post runs, and round 2
        // returns. After 200 rounds without that, the test fails.
        for (int round = 0; round < 200; round++) {
            boolean working = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!hostThreads.contains(thread) && thread.getName().startsWith("Thread-")) {
                    working = true;
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            if (!working && main.isIdle()) {
                return;
            }
            main.idle();
        }
        throw new AssertionError("the SDK did not settle");
    }

    /** The last message Unity got, or null. */
    protected static JSONObject lastMessage() throws Exception {
        int size = UnityPlayer.messages.size();
        return size == 0 ? null : new JSONObject(UnityPlayer.messages.get(size - 1));
    }

    /** The SDK callbacks' last log line (they log every result under the tag feidou). */
    protected static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("feidou");
        // Throws if nothing was logged under feidou, because the index is then -1.
        return logs.get(logs.size() - 1).msg;
    }

    protected static View view(View root, String idName) {
        // Resolves the id by name at run time in the view's own package, so tests can name SDK
        // views by their id names.
        return root.findViewById(root.getResources().getIdentifier(idName, "id",
                root.getContext().getPackageName()));
    }
}
