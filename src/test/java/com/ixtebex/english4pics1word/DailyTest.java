/*
 * Solves the first daily puzzle and checks what is saved and paid out. It then checks that
 * reopening the daily within a day only shows the time left, and that moving the start time back
 * one day unlocks the next daily.
 */
package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DailyTest extends Play {

    @Test
    public void solvedDailyGoesHomeAndTheNextWaitsADay() {
        HomeActivity home = launch();
        MainActivity game = open(home, R.id.daily);
        // The home screen marked this as a daily, so the default of true is not used.
        assertFalse(game.getIntent().getBooleanExtra("normalPlaying", true));
        // Daily level 0 is the bundled daily list's first word.
        solve(game, "CUP"); // line 1 of ver1daily/1.lst: daily level 0
        game.findViewById(R.id.nextWord).performClick();
        pass(5000);
        assertEquals(1, GameState.dailyLevel);
        assertEquals(1, GameState.dailyDone);
        // The daily leaves the normal level at 1.
        assertEquals(1, GameState.level);
        assertEquals(12, GameState.coins); // daily bonus, one picture open
        assertEquals(12, GameState.score);
        // The counters are also in the saved state file, so they survive a restart.
        List<String> saved = GameState.readLines(game, "instance.txt");
        assertTrue(saved.contains("daily_level=1") && saved.contains("daily_done=1") && saved.contains("level=1"));
        // The game's home intent is started, so the home screen reloads the saved state.
        home = (HomeActivity) start(goesHome(game));
        home.findViewById(R.id.daily).performClick();
        idle();
        // No screen was started, and the dialog's message holds the time left, just under a day.
        assertNull(shadowOf(home).getNextStartedActivity());
        String left = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(left, left.contains("23:59:"));

        // Pushing startTime one day back makes passed reach a full day, so openDaily resets
        // dailyDone and opens the game.
        GameState.startTime -= GameState.oneDayMillis;
        MainActivity second = open(home, R.id.daily);
        assertFalse(second.getIntent().getBooleanExtra("normalPlaying", true));
        assertEquals(0, GameState.dailyDone);
        // Daily level 1 is the list's second word.
        solve(second, "FAN"); // line 2: daily level 1
    }
}
