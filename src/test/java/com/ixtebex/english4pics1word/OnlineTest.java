/*
 * Tests the player name screen, the leaderboard and score submission against GameServer. Some
 * calls go through the app and some are raw form POSTs made as another device. Play's setup points
 * the app's URLs at the server, so both kinds of call reach the same data. The until helper waits
 * in real time for the app's background requests to land.
 */
package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Player name, leaderboard and score submission against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends Play {

    /** POSTs a form to the stand-in as another device would. */
    private String post(String page, String form) {
        try {
            // setDoOutput makes the connection a POST with the form as its body.
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + page).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The exception is unchecked, so post can be called inside the lambdas given to until.
            throw new UncheckedIOException(e);
        }
    }

    private String scores() {
        // The answer is JSON text: an array whose second element holds the score rows.
        return post("getscores.php", "userid=0&score=0");
    }

    private static String text(Object in, int id) {
        // Works on an activity or on a row view from the list adapter.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void nameIsCheckedThenRegisteredThenRenamed() {
        UserNameActivity screen = open(launch(), R.id.playerName);
        EditText name = screen.findViewById(R.id.username);
        View accept = screen.findViewById(R.id.accept);

        // The surrounding spaces are dropped before the 3 to 20 length check, so this counts as
        // two characters and fails.
        name.setText("  ab  ");
        accept.performClick();
        assertEquals("Length of name must be between 3 and 20.", text(screen, R.id.info));
        // A request would have put the button into its processing state
        assertEquals(R.drawable.acceptbutton, shadowOf(accept.getBackground()).getCreatedFromResId());

        name.setText("Alice");
        accept.performClick();
        // The first registered user gets id 1 from the server, and the id and name are saved to
        // the state file.
        until(() -> GameState.userId > 0);
        assertEquals(1, GameState.userId);
        assertTrue(GameState.readLines(screen, "instance.txt").contains("user_id=1"));
        assertTrue(GameState.readLines(screen, "instance.txt").contains("user_name=Alice"));

        // With an id already set, accepting again renames the user on the server instead of
        // registering a new one.
        name.setText("Alice B");
        accept.performClick();
        until(() -> scores().contains("Alice B"));
        assertEquals("[[],[{\"userid\":1,\"name\":\"Alice B\",\"score\":0}]]", scores());
        // The saved name changes only after the server answers, so this waits again.
        until(() -> "Alice B".equals(GameState.userName));
        assertEquals(1, GameState.userId);
    }

    @Test
    public void leaderboardShowsOwnRankAndTopListWithOwnRowInCyan() {
        // Registration order gives ids 1 to 3, so Cid is user 3.
        post("newuser.php", "username=Ann&score=50");
        post("newuser.php", "username=Ben&score=30");
        post("newuser.php", "username=Cid&score=40");
        state("user_id=3\nuser_name=Cid\nscore=40\n");

        LeaderboardActivity board = open(launch(), R.id.leaderboard);
        ListView list = board.findViewById(R.id.lstList);
        until(() -> list.getAdapter() != null);
        // Cid's 40 is second behind Ann's 50.
        assertEquals("Your rank: 2", text(board, R.id.myrank));
        assertEquals("", text(board, R.id.info));
        // The first adapter row is a header, and the rows are sorted by score from highest down.
        String[] rows = {"# Name Score", "1 Ann 50", "2 Cid 40", "3 Ben 30"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], text(row, R.id.rank) + " " + text(row, R.id.name) + " " + text(row, R.id.score));
            int color = ((TextView) row.findViewById(R.id.name)).getCurrentTextColor();
            // Index 2 is Cid, the player's own row.
            if (i == 2) assertEquals(Color.CYAN, color);
            else assertNotEquals(Color.CYAN, color);
        }
    }

    @Test
    public void leaderboardAsksUnregisteredPlayerForNameAndReportsStoppedServer() {
        post("newuser.php", "username=Ann&score=50");
        HomeActivity home = launch();
        LeaderboardActivity board = open(home, R.id.leaderboard);
        until(() -> ((ListView) board.findViewById(R.id.lstList)).getAdapter() != null);
        // With no saved user id, the board still loads but asks for a name.
        assertEquals("You need to set your name to submit your score", text(board, R.id.info));

        // Once the server is stopped, opening the board again shows the connection error.
        server.stop();
        LeaderboardActivity offline = open(home, R.id.leaderboard);
        until(() -> text(offline, R.id.info).equals("Error. Please check your internet connection."));
    }

    @Test
    public void solvedLevelSubmitsTheNewScore() {
        post("newuser.php", "username=Ann&score=0");
        state("user_id=1\nuser_name=Ann\n");

        MainActivity game = open(launch(), R.id.play);
        solve(game, GameState.imageSets.get(0).name);
        game.findViewById(R.id.nextWord).performClick();
        pass(5000);
        // Solving one level from 0 gives a score of 10, which the app then submits for Ann.
        assertEquals(10, GameState.score);
        until(() -> scores().contains("\"name\":\"Ann\",\"score\":10"));
    }
}
