/*
 * Checks Nfc under Robolectric against a simulated SIC4310 board. Foreground dispatch follows
 * onResume and onPause, and a tag intent is read into its UID, tech list and RF technology. An
 * activity opened by a tag reads that tag in onCreate. Two more cases cover NFC declared but
 * switched off, which shows a toast and opens the NFC settings, and no NFC at all, where each call
 * still returns quietly.
 */
package com.welsaza.library.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import board.NfcHost;
import board.Sic4310Board;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheTouchedTagWhileResumed() {
        // NFC is switched on first so that NfcAdapter.getDefaultAdapter below returns an adapter
        // to shadow; noNfcHardwareBreaksNothing skips this step and gets null.
        NfcHost.switchOn(application);
        Sic4310Board board = new Sic4310Board();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Nfc nfc = new Nfc(activity);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));

        nfc.onResume(activity);
        // onResume must enable foreground dispatch for this very activity, and onPause further
        // down must disable it for the same one.
        assertSame(activity, adapter.getEnabledActivity());
        Intent intent = NfcHost.tagIntent(board);
        assertTrue(nfc.onNewIntent(activity, intent));
        assertTrue(nfc.isNfcTag());
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        assertArrayEquals(tag.getId(), nfc.getUID());
        // The tech list keeps the order NfcA then Ndef, and the RF technology script is the Ndef
        // description.
        assertArrayEquals(new String[]{NfcA.class.getName(), Ndef.class.getName()}, nfc.getTechList());
        assertEquals(0x28, nfc.getRFTechnology());
        assertEquals("Provides access to NDEF content and operations on a Tag.", nfc.getRFTechnologyScript());
        nfc.onPause(activity);
        assertSame(activity, adapter.getDisabledActivity());

        Sic4310Board blank = new Sic4310Board(false, true);
        // This activity is started by the tag intent itself, so onCreate reads the tag without any
        // onNewIntent call; the blank board reports a different RF technology with the NDEF-format
        // script.
        Activity opened = Robolectric.buildActivity(Activity.class, NfcHost.tagIntent(blank)).setup().get();
        Nfc other = new Nfc(opened);
        other.onCreate(opened);
        assertTrue(other.isNfcTag());
        assertEquals(0x30, other.getRFTechnology());
        assertEquals("Provide access to NDEF format operations on a Tag.", other.getRFTechnologyScript());
        board.takeAway();
        blank.takeAway();
    }

    @Test
    public void nfcSwitchedOffOpensItsSettings() {
        // The NFC feature is declared but the adapter is never switched on, so constructing Nfc
        // alone shows the toast and starts the NFC settings screen.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        new Nfc(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("Please activate NFC and press Back to return to the application!", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
    }

    @Test
    public void noNfcHardwareBreaksNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Nfc nfc = new Nfc(activity);
        assertNull(nfc.getNfcAdapter());
        nfc.onResume(activity);
        // With no adapter, onCreate still returns true, no tag is seen, and no settings screen is
        // started.
        assertTrue(nfc.onCreate(activity));
        assertFalse(nfc.isNfcTag());
        nfc.onPause(activity);
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
