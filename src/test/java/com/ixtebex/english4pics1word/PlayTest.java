package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
}
