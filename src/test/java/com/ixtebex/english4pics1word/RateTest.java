package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateTest extends Play {

    /** Launches six times without a dialog; the seventh shows it. */
    private static Dialog seventh() {
        for (int i = 1; i <= 6; i++) {
            launch();
            assertNull("launch " + i, ShadowDialog.getLatestDialog());
        }
        launch();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void laterAsksAgainAndRateOpensTheMarketOnce() {
        seventh().findViewById(R.id.btnLater).performClick();
        HomeActivity home = launch();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.findViewById(R.id.btnRate).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
        launch();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noThanksStopsIt() {
        Dialog d = seventh();
        d.findViewById(R.id.btnNo).performClick();
        assertFalse(d.isShowing());
        launch();
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateWithoutAnAppForTheMarketLinkClosesTheDialog() {
        Dialog d = seventh();
        // As on a device with no store app: starting the link throws
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        d.findViewById(R.id.btnRate).performClick();
        assertFalse(d.isShowing());
        launch();
        assertSame(d, ShadowDialog.getLatestDialog());
    }
}
