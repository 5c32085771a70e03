/*
 * Plays MoleGameActivity under Robolectric against a simulated Sic4310Board whose tag reaches the
 * activity through NfcHost. Each test opens the activity, touches the tag, confirms the start
 * alert, then finds the grid cell showing the mole and holds the board button wired beside that
 * cell's LED. MainLooper runs the main looper in real time so that the app's own threads can
 * exchange frames with the board while dialogs and texts are checked. NFC must be switched on
 * before any activity is built, and every test ends by taking the tag away.
 */
package slt.lmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welsaza.whac_a_mole.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import board.NfcHost;
import board.Sic4310Board;
import testutil.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class MoleGameActivityTest {

    /**
     * JUnit builds a new test instance for each test, so each test starts with a fresh board; a
     * board taken away stays lost, so tests that play again after that replace this field.
     */
    private Sic4310Board board = new Sic4310Board();

    @Before
    public void switchOnNfc() {
        // This must run before an activity first asks for the NfcAdapter, so it sits in @Before
        // rather than in the tests.
        NfcHost.switchOn(RuntimeEnvironment.getApplication());
    }

    /** The tag taken away ends what still runs, so that no thread outlives its test. */
    @After
    public void takeTheTagAway() throws Exception {
        board.takeAway();
        MainLooper.runFor(1500);
    }

    private static ActivityController<MoleGameActivity> open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; the 50 ms of looper then
        // shows whatever it posted, such as the touch-the-tag dialog.
        ActivityController<MoleGameActivity> game = Robolectric.buildActivity(MoleGameActivity.class, intent).setup();
        MainLooper.runFor(50);
        return game;
    }

    private ActivityController<MoleGameActivity> play() throws Exception {
        ActivityController<MoleGameActivity> game = open(null);
        // The touch is delivered only while the activity is resumed with its foreground dispatch
        // on, so a false here means the activity never enabled dispatch.
        assertTrue(NfcHost.touch(game, board));
        MainLooper.runFor(50);
        alert("Ready to start ??").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.runFor(50);
        return game;
    }

    /**
     * ShadowDialog keeps every dialog ever shown, dismissed ones included, so the title must match
     * and the dialog must still be showing; the result is null when no such alert is up.
     */
    private static AlertDialog alert(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle()))
                return (AlertDialog) dialog;
        return null;
    }

    /**
     * The touch-the-tag prompt is taken to be the only dialog that is not an AlertDialog; each
     * opened activity adds another one, so the last in the list is kept, and the result is null
     * when none was shown.
     */
    private static Dialog touchTagDialog() {
        Dialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (!(dialog instanceof AlertDialog))
                latest = dialog;
        return latest;
    }

    private static String text(MoleGameActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static int contentVisibility(MoleGameActivity game) {
        return game.findViewById(android.R.id.content).getVisibility();
    }

    private static int moleCell(MoleGameActivity game) {
        GraphicsMole cells = (GraphicsMole) ((GridView) game.findViewById(R.id.gridview)).getAdapter();
        // The result is the index of the mole image among the adapter's image ids, or -1 while no
        // mole is shown.
        return Arrays.asList(cells.getmThumbIds()).indexOf(R.drawable.mole);
    }

    /** Waits until the LED of the mole's cell is lit and answers that cell. */
    private int litMoleCell(MoleGameActivity game) throws Exception {
        int[] cell = new int[1];
        assertTrue(MainLooper.runUntil(() -> {
            cell[0] = moleCell(game);
            // Cell c maps to LED bit 3 - c, so cell 0 needs litLeds() == 8 and cell 3 needs 1; any
            // other LED lit as well fails the check.
            return cell[0] >= 0 && board.litLeds() == 1 << (3 - cell[0]);
        }, 3000));
        return cell[0];
    }

    /** Holds the button beside the mole's LED until the score reaches the one given; answers the cell hit. */
    private int hit(MoleGameActivity game, int score) throws Exception {
        for (int tries = 0; tries < 10; tries++) {
            int cell = litMoleCell(game);
            // Button pins 4-7 sit beside LEDs 3-0, so cell 0 uses pin 7 and cell 3 uses pin 4.
            board.pressButton(7 - cell);
            // If the mole moves before the press is read, the score stays put; the button is then
            // released and the next of the ten tries waits for the new lit cell.
            boolean scored = MainLooper.runUntil(() -> text(game, R.id.Score).equals("Score: " + score), 300);
            board.releaseButton(7 - cell);
            if (scored)
                return cell;
        }
        throw new AssertionError("no hit");
    }

    @Test
    public void waitsForTheTag() throws Exception {
        MoleGameActivity game = open(null).get();
        Dialog dialog = touchTagDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, contentVisibility(game));

        View text = dialog.findViewById(R.id.txt_sub_view);
        // Four taps leave the prompt up and show no toast; only the fifth dismisses it and shows
        // the content.
        for (int tap = 0; tap < 4; tap++)
            text.performClick();
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        text.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, contentVisibility(game));
        assertEquals("Enter to application without NFC detection.", ShadowToast.getTextOfLatestToast());

        MoleGameActivity other = open(null).get();
        dialog = touchTagDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
        assertFalse(dialog.isShowing());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        open(null);
        assertTrue(touchTagDialog().isShowing());
        assertEquals("Your phone is not support a NFC Technology.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTouchedTagOpensTheStartDialog() throws Exception {
        ActivityController<MoleGameActivity> game = open(null);
        assertTrue(NfcHost.touch(game, board));
        MainLooper.runFor(50);
        assertFalse(touchTagDialog().isShowing());
        assertEquals(View.VISIBLE, contentVisibility(game.get()));
        assertNotNull(alert("Ready to start ??"));

        // Clearing the shown dialogs makes sure the next check sees only the second activity's
        // dialogs: launched with the tag intent, it shows the start alert and no touch prompt.
        ShadowDialog.reset();
        open(NfcHost.tagIntent(board));
        assertNull(touchTagDialog());
        assertNotNull(alert("Ready to start ??"));
    }

    @Test
    public void theButtonBesideTheLitLedScores() throws Exception {
        MoleGameActivity game = play().get();
        SoundPool soundPool = (SoundPool) field("soundPool").get(game);
        // Pressed right after the start, before any mole shows, the button scores nothing and no
        // LED is lit.
        board.pressButton(7);
        MainLooper.runFor(150);
        board.releaseButton(7);
        MainLooper.runFor(150);
        assertEquals("Score: 0", text(game, R.id.Score));
        assertEquals(-1, moleCell(game));
        assertEquals(0, board.litLeds());

        int cell = litMoleCell(game);
        // Adding 2 modulo 4 always gives a cell other than the mole's, e.g. mole in cell 1 gives
        // cell 3, whose button is pin 4.
        int other = (cell + 2) % 4;
        board.pressButton(7 - other);
        MainLooper.runFor(300);
        board.releaseButton(7 - other);
        assertEquals("Score: 0", text(game, R.id.Score));

        int hitCell = hit(game, 1);
        // No chime plays until the sound pool reports the resource loaded, which happens only just
        // before the second hit.
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.chimes));
        assertTrue(MainLooper.runUntil(() -> moleCell(game) != hitCell, 500));

        shadowOf(soundPool).notifyResourceLoaded(R.raw.chimes, true);
        hit(game, 2);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.chimes));

        String time = text(game, R.id.Life);
        assertTrue(MainLooper.runUntil(() -> !text(game, R.id.Life).equals(time), 1500));
        // The time text has ticked within 1.5 s and now shows a number in the fifties.
        assertTrue(text(game, R.id.Life).matches("Time: 5\\d"));
    }

    private static Field field(String name) throws Exception {
        Field field = MoleGameActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void timeUpEndsTheGameAndOkStartsAnother() throws Exception {
        MoleGameActivity game = play().get();
        hit(game, 1);
        // The game has to end on its own in real time, within 65 s of play.
        assertTrue(MainLooper.runUntil(() -> alert("Game Over") != null, 65000));
        assertEquals("Your score 1", shadowOf(alert("Game Over")).getMessage().toString());
        assertTrue(MainLooper.runUntil(() -> board.litLeds() == 0, 500));

        alert("Game Over").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.runFor(50);
        assertEquals("Score: 0", text(game, R.id.Score));
        alert("Ready to start ??").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        hit(game, 1);
    }

    @Test
    public void aLostTagEndsTheGame() throws Exception {
        ActivityController<MoleGameActivity> controller = open(NfcHost.tagIntent(board));
        MoleGameActivity game = controller.get();
        alert("Ready to start ??").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        hit(game, 1);
        board.takeAway();
        // Once taken away, the board answers every transceive as tag lost, so the game must end
        // within 2 s with the tag-lost message.
        assertTrue(MainLooper.runUntil(() -> alert("Game Over") != null, 2000));
        assertEquals("Tag was lost. Your score 1", shadowOf(alert("Game Over")).getMessage().toString());

        alert("Game Over").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.runFor(50);
        // The old board stays lost, so a new one is touched through the same controller to reach
        // the activity by onNewIntent.
        board = new Sic4310Board();
        assertTrue(NfcHost.touch(controller, board));
        MainLooper.runFor(50);
        alert("Ready to start ??").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        hit(game, 1);
    }

    @Test
    public void leavingReleasesTheGpio() throws Exception {
        ActivityController<MoleGameActivity> game = play();
        litMoleCell(game.get());
        // Pausing and resuming leaves the game running; only the stop that follows ends it.
        game.pause().resume();
        MainLooper.runFor(100);
        assertNull(alert("Game Over"));
        game.pause().stop();
        assertTrue(MainLooper.runUntil(() -> alert("Game Over") != null, 500));
        assertEquals("Your score 0", shadowOf(alert("Game Over")).getMessage().toString());
        assertTrue(MainLooper.runUntil(() -> board.litLeds() == 0, 500));
        // The first board is taken away so that the first activity's threads stop before a new
        // board is used.
        board.takeAway();

        board = new Sic4310Board();

        MoleGameActivity back = play().get();
        litMoleCell(back);
        // Both threads are read by reflection before leaving, so that the test can check that they
        // end after back is pressed.
        Thread mole = (Thread) field("mg").get(back), controller = (Thread) field("ec").get(back);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertNull(alert("Ready to start ??"));
        assertTrue(MainLooper.runUntil(() -> !mole.isAlive() && !controller.isAlive(), 500));
        assertEquals(0, board.litLeds());
    }
}
