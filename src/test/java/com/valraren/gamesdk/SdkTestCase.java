package com.valraren.gamesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.core.ClientConfig;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.gamesdk.tracking.SessionPrefs;
import com.valraren.gamesdk.tracking.VolleyManager;
import com.valraren.gamesdk.utils.AppUtils;

import gameservice.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the game and its user: a game activity, the game-service stand-in that api.url points
 * at, and a receiver that records the SDK's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected GameServer server;
    protected Activity game;
    protected final List<Intent> received = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        // This runs before the server starts, so no singleton kept from the last test still holds
        // the old url or queue.
        resetStatics();
        server = new GameServer().start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Each test gets a new server url, and it must be in the meta-data before any SDK code
        // reads api.url.
        metaData.putString("api.url", server.url());
        // A bare Activity is enough to stand in for the game.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{SplayAction.LOGIN_SUCCESS_ACTION, SplayAction.LOGIN_ERROR_ACTION,
                SplayAction.LOGIN_CANCEL_ACTION, SplayAction.LOGOUT_SUCCESS_ACTION,
                SplayAction.LOGOUT_ERROR_ACTION, SplayAction.PURCHASE_FINISHED_ACTION}) {
            filter.addAction(action);
        }
        // Only local broadcasts for the listed actions reach received; others go unrecorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Lets the work a test started finish, so that it can't reach into the next test: the SDK's
     * tasks run one at a time on AsyncTask's serial executor, which has none left once it has no
     * active one, a task posts its result before the next is taken, and Volley drops a request
     * from its current ones only once its answer was handed on.
     */
    @After
    public void stopServer() throws Exception {
        // The executor is read under its own monitor, the lock its methods take, so mActive is not
        // seen half-updated.
        Object tasks = AsyncTask.SERIAL_EXECUTOR;
        RequestQueue queue = (RequestQueue) instance(VolleyManager.class, "requestQueue");
        // The queue is null when no request was ever made, and then there is nothing in flight.
        Set<?> inFlight = queue == null ? Collections.emptySet()
                : ReflectionHelpers.getField(queue, "mCurrentRequests");
        waitFor(() -> {
            synchronized (tasks) {
                if (ReflectionHelpers.getField(tasks, "mActive") != null) {
                    return false;
                }
            }
            // Volley guards this set with its own monitor, so the size is read under the same
            // lock.
            synchronized (inFlight) {
                // The main looper must also be idle, so answers already posted to it have run.
                return inFlight.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
        // The server stops last; stopping it earlier would fail requests still in flight.
        server.stop();
    }

    /** init as a game calls it, then waits until the client config is cached. */
    protected SplayGameSDK initSdk() {
        SplayGameSDK sdk = SplayGameSDK.init(game, "api-key", "sandbox-key");
        // A non-empty config.sdk means the client config has been fetched and cached.
        waitFor(() -> !AppUtils.readFile("config.sdk", game).isEmpty());
        return sdk;
    }

    /** Runs the main looper until the condition holds; the SDK's HTTP calls answer on it. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 15 s from now, because the real HTTP threads run in
        // real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Once the deadline has passed, this fails the test with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep lets the background threads progress between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Intent waitForBroadcast(String action) {
        waitFor(() -> lastBroadcast(action) != null);
        // Returns the newest broadcast of that action. An older one from an earlier step also ends
        // the wait, so callers clear received when that matters.
        return lastBroadcast(action);
    }

    protected Intent lastBroadcast(String action) {
        // The scan runs newest first.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    /** Starts the activity that the given one asked for, as Android would. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or a different activity was.
        assertTrue(intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Takes the device off the network, or back on. */
    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity.getActiveNetworkInfo())
                .setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** What runs the screen as the system would: to pause it, or to turn it. */
    protected static ActivityController<? extends Activity> lifecycle(Activity screen) {
        // Reads the private "controller" field of the shadow: the ActivityController that built
        // the screen.
        return ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    /** Answers the screen that the activity started for result, as its user would. */
    protected static void answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Idles afterwards so the work onActivityResult posts has run before the caller checks.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** A tap a second after the last one: the screens ignore taps closer together. */
    protected static void click(View root, int id) {
        // Advancing the paused looper's clock by 1 s gets past the screens' tap spacing, even for
        // two clicks in a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the SDK keeps its singletons in statics, which outlive a test in Robolectric's sandbox
    private static void resetStatics() throws Exception {
        // Stopping the old queue keeps its threads from delivering into this test.
        if (instance(VolleyManager.class, "requestQueue") != null) {
            ((RequestQueue) instance(VolleyManager.class, "requestQueue")).stop();
        }
        set(SplayGameSDK.class, "instance", null);
        set(SplayGameSDK.class, "initialized", true);
        set(SplayGameSDK.class, "callbackManager", null);
        set(GraphApi.class, "instance", null);
        set(GraphApi.class, "requestQueue", null);
        set(SessionPrefs.class, "instance", null);
        set(VolleyManager.class, "instance", null);
        set(VolleyManager.class, "requestQueue", null);
        set(ClientConfig.class, "INSTANCE", new ClientConfig());
        set(ClientConfig.class, "paymentMethods", null);
    }

    private static Object instance(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // A renamed field throws NoSuchFieldException, which fails setup instead of leaving a
        // static stale.
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
