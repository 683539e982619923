package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Play {

    @Test
    public void launcherShowsHomeAndPlayOpensLevelOne() {
        HomeActivity home = launch();
        assertEquals("0", ((TextView) home.findViewById(R.id.coinsCount)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.level)).getText().toString());

        MainActivity game = open(home, R.id.play);
        String word = GameState.imageSets.get(0).name;
        assertEquals(1, GameState.level);
        assertEquals("1", ((TextView) game.findViewById(R.id.orderlevel)).getText().toString());
        assertEquals(word.replaceAll(".", "_"), slots(game));
        int letters = 0;
        for (int row : new int[]{R.id.charsContainer1, R.id.charsContainer2}) {
            LinearLayout l = game.findViewById(row);
            for (int i = 0; i < l.getChildCount(); i++)
                if (!((Button) l.getChildAt(i)).getText().toString().isEmpty()) letters++;
        }
        assertEquals(12, letters);
        assertTrue(GameState.openedImages[0] == 1 && GameState.openedImages[1] == 0);
    }
}
