/*
 * Runs the title page on the main looper: its layout fades out from full alpha, then fades back
 * in. The page then finishes and starts MoleGameActivity. While waiting, the test also measures
 * whether starting the fade-in holds up the main thread.
 */
package com.welsaza.whac_a_mole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import slt.lmb.MoleGameActivity;
import testutil.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class TitlePageTest {

    /**
     * Samples the view's current animation at its own time 0, which tells the fade-out, starting
     * at 1, from the fade-in, starting at 0.
     */
    private static float startAlpha(View view) {
        Transformation transformation = new Transformation();
        view.getAnimation().getTransformation(0, transformation);
        return transformation.getAlpha();
    }

    @Test
    public void fadesOutThenInAndOpensTheGame() throws Exception {
        TitlePage title = Robolectric.buildActivity(TitlePage.class).setup().get();
        View layout = title.findViewById(R.id.lay_relative);
        assertEquals(1f, startAlpha(layout), 0f);

        // Starting the fade-in doesn't hold up the main thread between two of these checks.
        long[] lastCheck = {System.currentTimeMillis()}, longestGap = {0};
        assertTrue(MainLooper.runUntil(() -> {
            // Each poll records the gap since the previous one, and the polls go on for up to 3500
            // ms until the fade-in's animation is attached.
            longestGap[0] = Math.max(longestGap[0], System.currentTimeMillis() - lastCheck[0]);
            lastCheck[0] = System.currentTimeMillis();
            return startAlpha(layout) == 0f;
        }, 3500));
        // A gap of 400 ms or more would mean the main thread was blocked while the fade-in
        // started.
        assertTrue(longestGap[0] < 400);
        assertFalse(title.isFinishing());

        // Within a further 3000 ms the page must finish, and the next activity it started must be
        // MoleGameActivity.
        assertTrue(MainLooper.runUntil(title::isFinishing, 3000));
        Intent started = shadowOf(title).getNextStartedActivity();
        assertEquals(MoleGameActivity.class.getName(), started.getComponent().getClassName());
    }
}
