/*
 * Sets up what every test shares and provides the player's steps through the screens. Before each
 * test it pauses frames, gives media a fixed duration, and creates a temporary packs folder with
 * zip and zip_daily subfolders. It then starts GameServer on that folder and points GameState's
 * static URLs at it. launch, start and open bring screens up the way the system would, and pass
 * and until move time forward. pass advances only the fake main-looper clock, while until also
 * sleeps for real so background threads can finish. type, tile, slots and solve work the letter
 * tiles and answer slots of MainActivity.
 */
package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the game server stand-in with the app's URLs pointed at it, the host's
 * media info, and the steps a player takes through the screens.
 */
public abstract class Play {
    /**
     * A new server is created per test and stopped after it.
     */
    protected GameServer server;
    /**
     * Tests write zips here, and the server serves them.
     */
    protected File packs;

    @Before
    public void startHost() throws Exception {
        // The game restarts some animations when they end: frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        // Every media source reports a 300 ms duration and no preparation delay, so sounds finish
        // within a few frames of pass.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        packs = Files.createTempDirectory("packs").toFile();
        new File(packs, "zip").mkdirs();
        new File(packs, "zip_daily").mkdirs();
        server = new GameServer(packs);
        // GameState's URLs are static, so this must run before any activity starts.
        pointAt(server);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    static void pointAt(GameServer server) {
        String base = server.url();
        // Each endpoint is the server's base URL plus the page name.
        GameState.getInfoUrl = base + "getinfo.php";
        GameState.newUserUrl = base + "newuser.php";
        GameState.editUserUrl = base + "edituser.php";
        GameState.submitScoreUrl = base + "submitscore.php";
        GameState.getScoresUrl = base + "getscores.php";
        GameState.zipUrl = base + "zip/";
        GameState.dailyZipUrl = base + "zip_daily/";
    }

    /** Starts the manifest's launcher entry as the system would. */
    static HomeActivity launch() {
        // The intent comes from the manifest's launcher entry, so a wrong launcher activity fails
        // the cast below.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (HomeActivity) start(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            // The activity class is taken from the intent's component. A missing class fails the
            // test.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs the activity through create, start and resume. The 20 ms afterwards lets
            // its first frames and posted work run.
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            pass(20);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the view and starts the screen that the tap opened. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int id) {
        from.findViewById(id).performClick();
        // Idling runs work posted by the click before the started intent is read. A null intent
        // makes start fail.
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        return (T) start(next);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper a frame at a time: timers, animations. */
    static void pass(long ms) {
        // Example: pass(5000) runs 313 steps of 16 ms, about 5008 ms of fake time, so animations
        // and timers fire in frame order.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Waits in real time for other threads (the sandbox's own clock and sleep are fake), a frame
     * at a time: until a frame runs, a pending layout holds back the main looper's messages.
     */
    static void until(BooleanSupplier done) {
        // Up to 1000 rounds, each with a 16 ms frame and a 10 ms real sleep, so a stuck condition
        // fails after about ten seconds of real time.
        for (int i = 0; i < 1000; i++) {
            pass(16);
            if (done.getAsBoolean()) return;
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Writes the saved state that the next start of the app reads. */
    static void state(String text) {
        // Tests call this before launch, since HomeActivity loads this file in onCreate.
        GameState.writeFile(RuntimeEnvironment.getApplication(), "instance.txt", text);
    }

    /** Checks that the screen started the home screen with the task cleared; returns that intent. */
    static Intent goesHome(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Both flags must be set, which means home starts in a new task with the old one cleared.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(a.toString(), cleared, next.getFlags() & cleared);
        return next;
    }

    /** Taps the first tile showing each letter in turn. */
    static void type(MainActivity game, String letters) {
        // Letters are tapped in word order. A letter with no tile fails the test.
        for (char c : letters.toCharArray()) tile(game, String.valueOf(c)).performClick();
        idle();
    }

    static Button tile(MainActivity game, String letter) {
        // The tiles are spread over two rows, and the first row is searched first.
        for (int row : new int[]{R.id.charsContainer1, R.id.charsContainer2}) {
            LinearLayout l = game.findViewById(row);
            for (int i = 0; i < l.getChildCount(); i++) {
                Button b = (Button) l.getChildAt(i);
                if (b.getText().toString().equals(letter)) return b;
            }
        }
        throw new AssertionError("no tile " + letter);
    }

    static String slots(MainActivity game) {
        LinearLayout answer = game.findViewById(R.id.answerContainer);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < answer.getChildCount(); i++) {
            String t = ((Button) answer.getChildAt(i)).getText().toString();
            // An empty slot shows as an underscore, so a fresh three-letter level reads as three
            // underscores.
            s.append(t.isEmpty() ? "_" : t);
        }
        return s.toString();
    }

    /** Solves the level on screen and waits for the next button of the win overlay. */
    static void solve(MainActivity game, String word) {
        type(game, word);
        View next = game.findViewById(R.id.nextWord);
        // The win is complete only once both the next button and the overlay are visible.
        until(() -> next.getVisibility() == View.VISIBLE && game.findViewById(R.id.relOverlay).getVisibility() == View.VISIBLE);
        // The filled slots must spell exactly the typed word.
        assertEquals(word, slots(game));
    }
}
