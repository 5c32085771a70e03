/*
 * Stand-in for Android's NFC service under Robolectric: the device has NFC, switched on, and a touch of
 * the board's tag reaches the activity whose foreground dispatch is on, as Android delivers it.
 */
package board;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;

public final class NfcHost {

    /**
     * Robolectric's own shadow of BasicTagTechnology fakes connect and breaks transceive; this empty
     * one, named in robolectric.properties, lets the framework's NfcA and Ndef run through the tag's
     * service.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class FrameworkTagTechnology {
    }

    /**
     * Robolectric's ShadowNfcAdapter keeps the last enabled and the last disabled activity apart; this
     * one, named in robolectric.properties, also keeps the activity whose last call was an enable.
     */
    @Implements(NfcAdapter.class)
    public static class ForegroundDispatch extends ShadowNfcAdapter {
        private Activity dispatching;

        @Implementation
        @Override
        protected void enableForegroundDispatch(Activity activity, PendingIntent intent,
                IntentFilter[] filters, String[][] techLists) {
            super.enableForegroundDispatch(activity, intent, filters, techLists);
            dispatching = activity;
        }

        @Implementation
        @Override
        protected void disableForegroundDispatch(Activity activity) {
            super.disableForegroundDispatch(activity);
            if (dispatching == activity)
                dispatching = null;
        }
    }

    /** Gives the device NFC and switches it on; call before the app first asks for the adapter. */
    public static void switchOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /**
     * Touches the board's tag to the phone. The activity gets it through onNewIntent if it is resumed
     * and its foreground dispatch is on.
     *
     * @return whether the tag was delivered
     */
    public static boolean touch(ActivityController<? extends Activity> controller, Sic4310Board board) {
        Activity activity = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (!activity.isResumed() || ((ForegroundDispatch) Shadow.extract(adapter)).dispatching != activity)
            return false;
        controller.newIntent(tagIntent(board));
        return true;
    }

    /** The intent that carries the board's tag, as Android sends it. */
    public static Intent tagIntent(Sic4310Board board) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, board.tag());
    }
}
