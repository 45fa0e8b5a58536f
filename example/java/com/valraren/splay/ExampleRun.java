/*
 * Drives the example game end to end under Robolectric: a local game server with one account is
 * started, the app's manifest metadata is pointed at it, the game activity is created, its Login
 * button is tapped, the login screen requested by the SDK is built from the recorded intent, and
 * the account's credentials are typed and submitted. Each wait goes through idleUntil, which runs
 * the main looper while background work catches up.
 */
package com.valraren.splay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.utils.AppUtils;

import gameservice.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric against the game-service stand-in: the player taps
 * Login, the SDK's login screen comes up, the player signs in, and the game's log shows what it
 * received. Not part of the default test run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard out, where the game receiver's log lines
        // appear.
        ShadowLog.stream = System.out;
        GameServer server = new GameServer().start();
        server.addAccount("player1", "secret123", "", "player1@example.com");
        Application app = RuntimeEnvironment.getApplication();
        // Must precede building the activity, whose onCreate starts the SDK; this metadata entry
        // carries the local server's address.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api.url", server.url());

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        idleUntil(() -> !AppUtils.readFile("config.sdk", game).isEmpty());

        // the player taps Login
        ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Robolectric records started activities instead of running them; peek waits without
        // consuming the record, then get takes its intent.
        idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        AuthenActivity screen = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();

        TabLayout tabs = screen.findViewById(R.id.tabs);
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.container_1);
        System.out.println("SDK screen: tabs \"" + tabs.getTabAt(0).getText() + "\" | \""
                + tabs.getTabAt(1).getText() + "\", showing " + shown.getClass().getSimpleName());

        ((TextView) screen.findViewById(R.id.edt_username)).setText("player1");
        ((TextView) screen.findViewById(R.id.edt_password)).setText("secret123");
        // the screen ignores taps within a second of its start
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screen.findViewById(R.id.btn_login).performClick();
        idleUntil(screen::isFinishing);
        System.out.println("SDK screen closed; the game's log above shows what it received.");
        server.stop();
    }

    /**
     * Alternates running queued main-looper tasks with 10 ms sleeps until the condition holds or
     * 15 seconds pass, about 1500 rounds at most; a timeout returns quietly, so the next step
     * fails instead.
     */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
