/*
 * Checks that the download, leaderboard and name screens show a visible banner ad. Every fourth
 * solved level shows the game's interstitial, and closing it advances exactly one level. The
 * fourth solve still advances when there is no interstitial. Every screen's back key and back
 * button reopen home in a fresh task. The interstitial check swaps in a counting subclass through
 * reflection on the game's private fields.
 */
package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsBackTest extends Play {

    /**
     * Opens the download screen directly, as play does when a download is forced.
     */
    private static Activity download() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
        return start(intent.putExtra("normalPlaying", true));
    }

    @Test
    public void bannersShowOnDownloadLeaderboardAndName() {
        // Only the container's last child is checked, so the banner must be appended after any
        // other children.
        for (Activity a : new Activity[]{download(), open(launch(), R.id.leaderboard), open(launch(), R.id.playerName)}) {
            LinearLayout box = a.findViewById(R.id.adViewContainer);
            View ad = box.getChildAt(box.getChildCount() - 1);
            assertTrue(a.toString(), ad instanceof AdView && ad.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void fourthSolveShowsTheInterstitialAndItsCloseLoadsOneLevel() {
        MainActivity game = open(launch(), R.id.play);
        // Counts the shows of the game's interstitial, keeping the game's own listener on it
        InterstitialAd ad = ReflectionHelpers.getField(game, "interstitialAd");
        int[] shown = {0};
        // show is overridden to count calls while still showing the ad.
        InterstitialAd counted = new InterstitialAd(game) {
            @Override
            public void show() {
                shown[0]++;
                super.show();
            }
        };
        // Copying the game's listener means closing the counted ad runs the game's handler, which
        // loads the next level.
        counted.setAdListener((AdListener) ReflectionHelpers.getField(ad, "listener"));
        counted.loadAd(new AdRequest.Builder().build());
        // The counted ad must replace the field before the first solve, because the game reads the
        // field when it decides to show an ad.
        ReflectionHelpers.setField(game, "interstitialAd", counted);
        for (int n = 0; n < 4; n++) {
            // The count is checked before each solve, so no ad was shown during the first three.
            assertEquals(0, shown[0]);
            solve(game, GameState.imageSets.get(n).name);
            game.findViewById(R.id.nextWord).performClick();
            pass(5000);
            // Each solve moves exactly one level: 2 after the first, 5 after the fourth.
            assertEquals(n + 2, GameState.level);
        }
        // One show in total, during the fourth solve.
        assertEquals(1, shown[0]);
        // One underscore per letter of the fifth word shows that level 5 is on screen with an
        // empty answer, not a skipped level.
        assertEquals(GameState.imageSets.get(4).name.replaceAll(".", "_"), slots(game));
    }

    @Test
    public void withoutAnInterstitialTheFourthSolveStillLoadsTheNextLevel() {
        MainActivity game = open(launch(), R.id.play);
        // As when creating the ad failed at start, three levels after the last ad
        ReflectionHelpers.setField(game, "interstitialAd", null);
        // One below levelsPerInterstitial makes this solve the one that would show an ad.
        ReflectionHelpers.setField(game, "adCounter", GameState.levelsPerInterstitial - 1);
        solve(game, GameState.imageSets.get(0).name);
        game.findViewById(R.id.nextWord).performClick();
        pass(5000);
        assertEquals(2, GameState.level);
    }

    @Test
    public void backOnEveryScreenStartsHomeWithTheTaskCleared() {
        for (Activity a : new Activity[]{open(launch(), R.id.play), download(),
                open(launch(), R.id.leaderboard), open(launch(), R.id.playerName)}) {
            // The back key is tried first, then the screen's back button if it has one. Both must
            // start home with the task cleared.
            a.onBackPressed();
            goesHome(a);
            View back = a.findViewById(R.id.backButton);
            if (back == null) continue;
            back.performClick();
            goesHome(a);
        }
    }
}
