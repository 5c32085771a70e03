/*
 * Exercises NFCTypeA against a simulated SIC4310 board touched before each test: raw frames,
 * commands with and without exceptions, and the response flag each outcome leaves. The flags and
 * their strings show how the code marks a 4-bit ACK or NAK, a failed transceive and a lost tag. A
 * threaded case sends from two threads at once to show that answers don't cross.
 */
package com.welsaza.library.nfc.tech.mandatory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.tech.chip.protocol.MFCLCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import board.NfcHost;
import board.Sic4310Board;

@RunWith(RobolectricTestRunner.class)
public class NFCTypeATest {

    private final Sic4310Board board = new Sic4310Board();
    private NFCTypeA typeA;

    @Before
    public void touch() {
        NfcHost.switchOn(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        typeA = new NFCTypeA(activity);
        // Each test starts from this touch, which must be accepted.
        assertTrue(typeA.onNewIntent(activity, NfcHost.tagIntent(board)));
    }

    @After
    public void takeAway() {
        board.takeAway();
    }

    @Test
    public void exchangesFramesAndCommands() throws Exception {
        typeA.setTimeout(200);
        typeA.connect();
        // The timeout set before connect() is still in force after it.
        assertEquals(200, typeA.getTimeout());
        assertArrayEquals(new byte[]{0x44, 0x00}, typeA.getAtqa());
        assertEquals(0, typeA.getSak());
        assertEquals(253, typeA.getMaxTransceiveLength());

        byte[] capability = {(byte) 0xE1, 0x10, 0x18, 0x00};
        assertArrayEquals(capability, Arrays.copyOf(typeA.transceive(new byte[]{0x30, 0x03}), 4));
        // autoTransceive answers the same page as transceive, and its varargs form returns one
        // answer per frame in order, so the second answer, for page 4, starts with 0x03.
        assertArrayEquals(capability, Arrays.copyOf(typeA.autoTransceive(new byte[]{0x30, 0x03}), 4));
        byte[][] pages = typeA.autoTransceive(new byte[]{0x30, 0x03}, new byte[]{0x30, 0x04});
        assertEquals(0x03, pages[1][0]);

        assertArrayEquals(new byte[]{0x0A}, typeA.commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{0x05, 1, 2, 3, 4}));
        // WRITE_EEPROM answers only a 4-bit ACK, 0x0A, which the code marks with flag 0x7F.
        assertEquals(0x7F, typeA.getResponseFlags());
        assertEquals("4 bit response was ACK or NAK flag. (Programmable)", NFCTypeA.getFlagString(typeA.getResponseFlags()));
        // Each frame of the varargs form gets its own answer: page 5 holds the bytes just written,
        // and page 4 comes second.
        byte[][] read = typeA.commandsTransceiveWithException(MFCLCommand.READ_EEPROM, new byte[]{0x05}, new byte[]{0x04});
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOf(read[0], 4));
        assertEquals(0x03, read[1][0]);
        assertArrayEquals(new byte[]{1, 2, 3, 4},
                Arrays.copyOf(typeA.commandsTransceiveWithException(MFCLCommand.READ_EEPROM, new byte[]{0x05}), 4));

        typeA.close();
        typeA.cleanFlags();
        assertEquals("CLEAN", NFCTypeA.getShortFlag(typeA.getResponseFlags()));
        // After close() and cleanFlags() the flag reads CLEAN and the tag still counts as alive.
        assertTrue(typeA.isTagAlive());
    }

    @Test
    public void twoThreadsEachGetTheirOwnAnswer() throws Exception {
        // Page 5 is written first so the main loop has a known value; page 3 starts with 0xE1.
        typeA.commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{0x05, 1, 2, 3, 4});
        boolean[] mixed = new boolean[1];
        Thread other = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                byte[] page = typeA.autoTransceive(new byte[]{0x30, 0x03});
                // Any null answer, or an answer meant for the other thread's page, sets mixed.
                mixed[0] |= page == null || page[0] != (byte) 0xE1;
            }
        });
        other.start();
        for (int i = 0; i < 300; i++) {
            byte[] page = typeA.autoTransceive(new byte[]{0x30, 0x05});
            mixed[0] |= page == null || page[0] != 1;
        }
        other.join(5000);
        // The other thread must finish within five seconds, and neither loop may have seen a wrong
        // answer.
        assertFalse(other.isAlive() || mixed[0]);
    }

    @Test
    public void aFailedTransceiveReads7E() {
        // An empty frame fails, returns null, sets flag 0x7E and marks the tag as not alive.
        assertNull(typeA.autoTransceive(new byte[]{}));
        assertEquals(0x7E, typeA.getResponseFlags());
        assertEquals("Exception", NFCTypeA.getShortFlag(0x7E));
        assertFalse(typeA.isTagAlive());
    }

    @Test
    public void aLostTagBlocksCommands() throws Exception {
        board.takeAway();
        typeA.autoTransceive(new byte[]{0x30, 0x04});
        // A send to a removed board sets 0x7D. Afterwards commandsTransceive returns null and the
        // exception form throws TagLostException.
        assertEquals(0x7D, typeA.getResponseFlags());
        assertEquals("Tag was lost flag. (Programmable)", NFCTypeA.getFlagString(0x7D));
        assertFalse(typeA.isTagAlive());
        assertNull(typeA.commandsTransceive(MFCLCommand.READ_EEPROM, new byte[]{0x04}));
        try {
            typeA.commandsTransceiveWithException(MFCLCommand.READ_EEPROM, new byte[]{0x04});
            fail();
        } catch (TagLostException expected) {
        }
    }
}
