package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends Play {

    private static int background(MainActivity game, int slot) {
        LinearLayout answer = game.findViewById(R.id.answerContainer);
        return shadowOf(answer.getChildAt(slot).getBackground()).getCreatedFromResId();
    }

    @Test
    public void solvingFliesTheCoinsInAndLoadsTheNextLevel() {
        MainActivity game = open(launch(), R.id.play);
        String word = GameState.imageSets.get(0).name;
        String wrong = new StringBuilder(word).reverse().toString();
        if (wrong.equals(word)) wrong = word.substring(1) + word.charAt(0);
        type(game, wrong);
        assertEquals(R.drawable.redbutton, background(game, 0));
        ((LinearLayout) game.findViewById(R.id.answerContainer)).getChildAt(0).performClick();
        assertEquals("_" + wrong.substring(1), slots(game));
        assertEquals(R.drawable.blankbutton, background(game, 0));
        for (int i = 1; i < word.length(); i++)
            ((LinearLayout) game.findViewById(R.id.answerContainer)).getChildAt(i).performClick();

        solve(game, word);
        assertEquals("AMAZING", ((TextView) game.findViewById(R.id.correctText)).getText().toString());
        assertEquals("+8", ((TextView) game.findViewById(R.id.bonusText)).getText().toString());
        assertEquals(R.drawable.greenbutton, background(game, 0));

        game.findViewById(R.id.nextWord).performClick();
        pass(5000);
        assertEquals(8, GameState.coins);
        assertEquals(10, GameState.score);
        assertEquals(2, GameState.level);
        String second = GameState.imageSets.get(1).name;
        assertEquals(second.replaceAll(".", "_"), slots(game));
        assertTrue(GameState.readLines(game, "instance.txt").contains("level=2"));
    }

    /** Starts the app with a saved state that has these coins, and opens play. */
    private static MainActivity playWithCoins(int coins) {
        Application app = RuntimeEnvironment.getApplication();
        GameState.loadState(app);
        GameState.coins = coins;
        GameState.saveState(app);
        return open(launch(), R.id.play);
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static void answerYes(MainActivity game, int tool) {
        game.findViewById(tool).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYES).performClick();
        idle();
    }

    private static String tiles(MainActivity game) {
        StringBuilder s = new StringBuilder();
        for (int row : new int[]{R.id.charsContainer1, R.id.charsContainer2}) {
            LinearLayout l = game.findViewById(row);
            for (int i = 0; i < l.getChildCount(); i++) {
                String t = ((Button) l.getChildAt(i)).getText().toString();
                s.append(t.isEmpty() ? "?" : t);
            }
        }
        return s.toString();
    }

    @Test
    public void openingPicturesLowersTheRewardsAndAnOpenOneEnlarges() {
        MainActivity game = open(launch(), R.id.play);
        String word = GameState.imageSets.get(0).name;
        ImageView second = game.findViewById(R.id.image2);
        second.performClick();
        assertEquals(1, GameState.openedImages[1]);

        second.performClick();
        Dialog enlarged = ShadowDialog.getLatestDialog();
        ImageView large = enlarged.findViewById(R.id.imageLarge);
        until(() -> large.getDrawable() != null);
        large.performClick();
        assertFalse(enlarged.isShowing());

        solve(game, word);
        assertEquals("CORRECT", ((TextView) game.findViewById(R.id.correctText)).getText().toString());
        game.findViewById(R.id.nextWord).performClick();
        pass(5000);
        assertEquals(6, GameState.coins);
        assertEquals(8, GameState.score);
    }

    @Test
    public void revealToolShowsALetterForEightyCoinsAndAWrongAnswerLeavesItUnred() {
        MainActivity game = playWithCoins(80);
        String word = GameState.imageSets.get(0).name;
        answerYes(game, R.id.tool1);
        assertEquals(0, GameState.coins);
        int slot = slots(game).indexOf(slots(game).replace("_", "").charAt(0));
        String letter = String.valueOf(word.charAt(slot));
        assertEquals(letter, slots(game).replace("_", ""));
        assertEquals(R.drawable.usetool1button, background(game, slot));
        assertEquals("-1," + slot, GameState.charsRevealed);
        assertEquals(12 - 1, tiles(game).replace("?", "").length());

        StringBuilder wrong = new StringBuilder();
        for (char c : tiles(game).toCharArray())
            if (c != '?' && word.indexOf(c) < 0 && wrong.length() < word.length() - 1) wrong.append(c);
        type(game, wrong.toString());
        for (int i = 0; i < word.length(); i++)
            assertEquals(i == slot ? R.drawable.usetool1button : R.drawable.redbutton, background(game, i));
    }

    @Test
    public void revealToolMendsTheWrongSlotAndGivesItsLetterBack() {
        MainActivity game = playWithCoins(80);
        String word = GameState.imageSets.get(0).name;
        int n = word.length();
        type(game, word.substring(0, n - 1));
        String wrong = tiles(game).replace("?", "").replace(word.substring(n - 1), "").substring(0, 1);
        type(game, wrong);
        answerYes(game, R.id.tool1);
        assertEquals(word, slots(game));
        assertEquals(12 - n, tiles(game).replace("?", "").length());
        assertTrue(tiles(game).contains(wrong));
    }

    @Test
    public void removeToolTakesEveryUnrelatedLetterForSeventyCoins() {
        MainActivity game = playWithCoins(70);
        String word = GameState.imageSets.get(0).name;
        String unrelated = tiles(game).replaceAll("[" + word + "]", "");
        type(game, unrelated.substring(0, 1));
        answerYes(game, R.id.tool2);
        assertEquals(0, GameState.coins);
        assertEquals(word.replaceAll(".", "_"), slots(game));
        assertEquals(tiles(game), tiles(game).replaceAll("[^" + word + "]", "?"));
        assertEquals(12 - unrelated.length(), tiles(game).replace("?", "").length());
        assertTrue(GameState.readLines(game, "instance.txt").contains("chars_data=" + tiles(game)));
    }

    @Test
    public void toolsWithTooFewCoinsShowTheAlertAndChangeNothing() {
        MainActivity game = playWithCoins(79);
        String before = tiles(game);
        answerYes(game, R.id.tool1);
        assertEquals("You have not enough coins!", dialogText());
        GameState.coins = 69;
        answerYes(game, R.id.tool2);
        assertEquals("You have not enough coins!", dialogText());
        assertEquals(69, GameState.coins);
        assertEquals(before, tiles(game));
        assertEquals(GameState.imageSets.get(0).name.replaceAll(".", "_"), slots(game));
    }

    @Test
    public void shareSavesTheScreenshotAndStartsTheChooser() {
        MainActivity game = open(launch(), R.id.play);
        game.findViewById(R.id.share).performClick();
        File shot = new File(game.getExternalFilesDir(null), "screenshot/scr4p1w.png");
        assertTrue(shot.length() > 0);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void startingAgainRestoresTheGameAsItWasLeft() {
        MainActivity game = playWithCoins(100);
        game.findViewById(R.id.image3).performClick();
        answerYes(game, R.id.tool1);
        String revealed = slots(game);
        String tiles = tiles(game);
        game.finish();

        TestApp.freshProcess();
        pointAt(server);
        MainActivity again = open(launch(), R.id.play);
        assertEquals(1, GameState.level);
        assertEquals(20, GameState.coins);
        assertEquals(GameState.imageSets.get(0).name, GameState.word);
        assertEquals(revealed, slots(again));
        assertEquals(tiles, tiles(again));
        assertEquals(1, GameState.openedImages[2]);
    }

    @Test
    public void savedStateReadsBackAsWritten() {
        Application app = RuntimeEnvironment.getApplication();
        GameState.loadState(app);
        assertEquals("-1", GameState.charsRevealed);
        GameState.level = 7;
        GameState.word = "HOUSE";
        GameState.coins = 33;
        GameState.charsRevealed = "-1,2";
        GameState.openedImages[3] = 1;
        GameState.userId = 4;
        GameState.userName = "Ann Lee";
        GameState.score = 120;
        GameState.dailyLevel = 12;
        GameState.dailyCharsRevealed = "-1,0";
        GameState.dailyOpenedImages[1] = 1;
        GameState.startTime = 1234567890123L;
        GameState.dailyDone = 1;
        GameState.forceDownload = 1;
        GameState.charsData = "AB?CDEFGHIJK";
        GameState.saveState(app);
        String saved = String.join("\n", GameState.readLines(app, "instance.txt"));

        TestApp.freshProcess();
        GameState.loadState(app);
        GameState.saveState(app);
        assertEquals(saved, String.join("\n", GameState.readLines(app, "instance.txt")));
        assertEquals("AB?CDEFGHIJK", GameState.charsData);
        assertEquals(1234567890123L, GameState.startTime);
    }
}
