/*
 * Stand-in for Android's NFC service under Robolectric: the device has NFC, switched on, and a touch of
 * the board's tag reaches the activity that enabled foreground dispatch, as Android delivers it.
 */
package board;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;

public final class NfcHost {

    /**
     * Robolectric's own shadow of BasicTagTechnology fakes connect and breaks transceive; this empty
     * one, named in robolectric.properties, lets the framework's NfcA and Ndef run through the tag's
     * service.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class FrameworkTagTechnology {
    }

    /** Gives the device NFC and switches it on; call before the app first asks for the adapter. */
    public static void switchOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /**
     * Touches the board's tag to the phone. The activity gets it through onNewIntent if it is resumed
     * and has enabled foreground dispatch.
     *
     * @return whether the tag was delivered
     */
    public static boolean touch(ActivityController<? extends Activity> controller, Sic4310Board board) {
        Activity activity = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (!activity.isResumed() || shadowOf(adapter).getEnabledActivity() != activity)
            return false;
        controller.newIntent(tagIntent(board));
        return true;
    }

    /** The intent that carries the board's tag, as Android sends it. */
    public static Intent tagIntent(Sic4310Board board) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, board.tag());
    }
}
