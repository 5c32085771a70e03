/*
 * The start of the app with the stand-in board, not a test: `mvn -B test -Dtest=StartGame` runs the app
 * under Robolectric from TitlePage, touches the board's tag, presses OK and plays one game by holding the
 * button beside the lit LED, printing what the screens show until Game Over.
 */
package board;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.welsaza.whac_a_mole.R;
import com.welsaza.whac_a_mole.TitlePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import slt.lmb.MoleGameActivity;
import testutil.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

    private final Set<String> shown = new HashSet<>();
    private String lastScore = "";
    private String lastTime = "";

    @Test
    public void play() throws Exception {
        NfcHost.switchOn(RuntimeEnvironment.getApplication());
        Sic4310Board board = new Sic4310Board();

        TitlePage title = Robolectric.buildActivity(TitlePage.class).setup().get();
        System.out.println("Title screen");
        while (!title.isFinishing())
            MainLooper.runFor(20);
        Intent next = shadowOf(title).getNextStartedActivity();
        ActivityController<MoleGameActivity> game = Robolectric.buildActivity(MoleGameActivity.class, next).setup();
        MainLooper.runFor(20);
        printDialogs(game.get());

        System.out.println("The board's tag is touched.");
        NfcHost.touch(game, board);
        MainLooper.runFor(20);
        printDialogs(game.get());

        AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("OK is pressed.");
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        int held = -1;
        long heldSince = 0;
        while (!printDialogs(game.get()).contains("Game Over")) {
            MainLooper.runFor(20);
            printTexts(game.get());
            int lit = board.litLeds();
            if (held < 0 && Integer.bitCount(lit) == 1) {
                held = Integer.numberOfTrailingZeros(lit) + 4;
                heldSince = System.currentTimeMillis();
                board.pressButton(held);
            } else if (held >= 0 && System.currentTimeMillis() - heldSince > 100) {
                board.releaseButton(held);
                held = -1;
            }
        }
        game.pause().stop().destroy();
        MainLooper.runFor(20);
    }

    /** Prints the dialogs that have newly come up; answers the titles of those showing. */
    private Set<String> printDialogs(MoleGameActivity game) {
        Set<String> titles = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            String text;
            if (dialog instanceof AlertDialog) {
                text = shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
                titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
            } else {
                text = ((TextView) dialog.findViewById(R.id.txt_sub_view)).getText().toString();
            }
            if (shown.add(System.identityHashCode(dialog) + text))
                System.out.println("Dialog: " + text);
        }
        return titles;
    }

    private void printTexts(MoleGameActivity game) {
        String score = ((TextView) game.findViewById(R.id.Score)).getText().toString();
        String time = ((TextView) game.findViewById(R.id.Life)).getText().toString();
        if (!score.equals(lastScore) || !time.equals(lastTime))
            System.out.println(score + "   " + time);
        lastScore = score;
        lastTime = time;
    }
}
