/*
 * Writes NDEF through NFCTypeNDEF and SIC431x to simulated SIC4310 boards, then reads each result
 * back as Android sees it on a new touch. Covers editing the record list, rewriting the record
 * list to a formatted tag, formatting a blank one, refusing read-only or oversized writes, and
 * SIC431x's application records.
 */
package com.welsaza.library.nfc.tech.optional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;

import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import board.NfcHost;
import board.Sic4310Board;

@RunWith(RobolectricTestRunner.class)
public class NFCTypeNDEFTest {

    private Activity activity;

    @Before
    public void switchOnNfc() {
        NfcHost.switchOn(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What the board's tag holds now, as Android reads it at a new touch. */
    private static NdefMessage touchAgain(Sic4310Board board) {
        // The board's current memory is read afresh from its tag, so it is independent of the
        // object that wrote it.
        return Ndef.get(board.tag()).getCachedNdefMessage();
    }

    @Test
    public void writesRecordsAndFormatsABlankTag() throws Exception {
        Sic4310Board board = new Sic4310Board();
        NFCTypeNDEF ndef = new NFCTypeNDEF(activity);
        assertTrue(ndef.onNewIntent(activity, NfcHost.tagIntent(board)));
        assertEquals(189, ndef.getMaxSize());
        assertEquals("org.nfcforum.ndef.type2", ndef.getType());
        assertTrue(ndef.isWritable());

        ndef.addRecords(NFCTypeNDEF.createTextRecord("hi"));
        ndef.addRecords(NFCTypeNDEF.createURIRecord("http://localhost/mole"));
        ndef.addRecords(NFCTypeNDEF.createAppRecord("com.welsaza.whac_a_mole"));
        // Removing index 1 drops the URI record, which leaves the text and application records.
        ndef.removeRecords(1);
        assertTrue(ndef.writeNDEF());
        NdefRecord[] records = touchAgain(board).getRecords();
        assertEquals(2, records.length);
        // The text payload starts with status byte 2, the length of the language code en, followed
        // by the text.
        assertArrayEquals(new byte[]{2, 'e', 'n', 'h', 'i'}, records[0].getPayload());
        assertEquals("com.welsaza.whac_a_mole", new String(records[1].getPayload(), StandardCharsets.US_ASCII));

        ndef.clearRecords();
        ndef.addRecords(NFCTypeNDEF.createDataRecord(records[0].toByteArray()));
        assertTrue(ndef.writeNDEF());
        // A data record made from the first record's bytes is expected to put exactly that record
        // back on the tag.
        assertEquals(new NdefMessage(records[0]), touchAgain(board));

        Sic4310Board blank = new Sic4310Board(false, true);
        assertTrue(ndef.onNewIntent(activity, NfcHost.tagIntent(blank)));
        // The blank board has no cached message, yet writeNDEF still succeeds with the record list
        // kept from above.
        assertNull(ndef.getCachedNdefMessage());
        assertTrue(ndef.writeNDEF());
        assertEquals(new NdefMessage(records[0]), touchAgain(blank));
        board.takeAway();
        blank.takeAway();
    }

    @Test
    public void refusesAReadOnlyOrTooSmallTag() throws Exception {
        Sic4310Board readOnly = new Sic4310Board(true, false);
        NFCTypeNDEF ndef = new NFCTypeNDEF(activity);
        ndef.onNewIntent(activity, NfcHost.tagIntent(readOnly));
        ndef.addRecords(NFCTypeNDEF.createTextRecord("hi"));
        assertFalse(ndef.writeNDEF());

        Sic4310Board board = new Sic4310Board();
        ndef.onNewIntent(activity, NfcHost.tagIntent(board));
        // Two hundred characters of text alone exceed the 189-byte maximum, so the write is
        // refused and the tag stays empty.
        ndef.addRecords(NFCTypeNDEF.createTextRecord(new String(new char[200]).replace('\0', 'x')));
        assertFalse(ndef.writeNDEF());
        assertEquals(null, touchAgain(board));
        readOnly.takeAway();
        board.takeAway();
    }

    @Test
    public void sic431xWritesItsApplication() throws Exception {
        Sic4310Board board = new Sic4310Board();
        SIC431x sic = new SIC431x(activity);
        assertTrue(sic.onNewIntent(activity, NfcHost.tagIntent(board)));
        assertEquals(189, sic.getNDEFSize());
        assertEquals("org.nfcforum.ndef.type2", sic.getNDEFFormat());
        assertTrue(sic.isNDEFWritable());

        assertTrue(sic.writeNDEFDemoApplication());
        NdefRecord[] records = touchAgain(board).getRecords();
        // The demo application is written as a MIME record followed by the application record.
        assertEquals("sic:app/whac_a_mole", records[0].toMimeType());
        assertEquals("com.welsaza.whac_a_mole", new String(records[1].getPayload(), StandardCharsets.US_ASCII));

        assertTrue(sic.writeSICApplication("sic:app/other", "com.welsaza.other"));
        sic.removeRecords(0);
        sic.addRecords(NFCTypeNDEF.createTextRecord("hi"));
        // The list written by writeSICApplication is kept, so after removing index 0 and adding
        // text, the tag holds the application record and then the text record.
        assertTrue(sic.writeNDEFRecords());
        // The touch is repeated because getCachedNdefMessage shows what the last touch read, not
        // the last write.
        sic.onNewIntent(activity, NfcHost.tagIntent(board));
        records = sic.getCachedNdefMessage().getRecords();
        assertEquals("com.welsaza.other", new String(records[0].getPayload(), StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{2, 'e', 'n', 'h', 'i'}, records[1].getPayload());
        board.takeAway();
    }
}
